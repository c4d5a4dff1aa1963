/*
 * Shows a rent order or a recharge form, and starts a payment for it from one of five channel
 * buttons. onActivityCreated takes the OrderParcel from the hosting ActBelteVia, builds the shared
 * click listener, then fills the views and attaches that listener to the buttons. A click works
 * out the amount in hundredths with getAmount, creates an order number and runs PaymentTask.
 * PaymentTask unhooks the buttons, posts the request as JSON off the main thread, and hands the
 * returned charge to a payment activity. onActivityResult reattaches the listener and reports the
 * outcome through showMsg, which on success updates the deposit values held by LoginInfo.
 */
package beltevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import info.hoang8f.widget.FButton;

import java.io.IOException;
import java.text.DecimalFormat;

import order.OrderParcel;

import util.ActRequestCode;
import util.CompareUtil;
import util.LoginInfo;

public class FrgBelteVia extends Fragment {

    public static final String LOG_TAG = FrgBelteVia.class.getName();
    /**
     * Channel codes sent as PaymentRequest.channel, one per button in the click listener's switch.
     */
    private static final String CHANNEL_ALIPAY = "alipay";
    private static final String CHANNEL_WECHAT = "wx";
    private static final String CHANNEL_BFB = "bfb";
    private static final String CHANNEL_UPMP = "upmp";
    private static final String CHANNEL_JDPAY_WAP = "jdpay_wap";
    /**
     * Supplied by the hosting activity. Order type 0 takes the rent path and 1 the recharge path
     * in both getAmount and initAll.
     */
    private OrderParcel mOrderParcel;
    private FButton btn_alipay, btn_weixin, btn_yinlian, btn_baidu, btn_jingdong;
    private EditText recharge;
    /**
     * Total label, set by initAll and set again by refreshDeposid after a successful payment.
     */
    TextView mRentTotal;
    /**
     * One listener is shared by all five buttons; onClick tells them apart by view id.
     */
    private View.OnClickListener onClickListener;
    /**
     * Amount of the last click, in hundredths; refreshDeposid reads it once the payment screen
     * returns.
     */
    private double mAmount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alipay_frg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be ActBelteVia; any other host throws ClassCastException
        // here.
        mOrderParcel = ((ActBelteVia) getActivity()).getOrderParcel();

        // Must run before initAll, which attaches this listener; in the other order the buttons
        // would get null.
        initOnClickListener();

        initAll();
    }

    private void initOnClickListener() {
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative value means the typed amount failed the check or the order type is
                // neither 0 nor 1.
                int amount = getAmount();
                if (amount < 0) {
                    Toast.makeText(getActivity(), "请输入合法的金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                mAmount = amount;
                // A fresh order number is made on every click, so a retried payment is sent as a
                // new order.
                String orderNum = BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId());
                switch (v.getId()) {
                    case R.id.alipay_confirm_alipay:
                        // A new task is made on each click, because an AsyncTask instance can be
                        // executed only once.
                        new PaymentTask().execute(new PaymentRequest(orderNum, CHANNEL_ALIPAY, amount));
                        break;
                    case R.id.alipay_confirm_weixin:
                        new PaymentTask().execute(new PaymentRequest(orderNum, CHANNEL_WECHAT, amount));
                        break;
                    case R.id.alipay_confirm_yinlian:
                        new PaymentTask().execute(new PaymentRequest(orderNum, CHANNEL_UPMP, amount));
                        break;
                    case R.id.alipay_confirm_baidu:
                        new PaymentTask().execute(new PaymentRequest(orderNum, CHANNEL_BFB, amount));
                        break;
                    case R.id.alipay_confirm_jingdong:
                        new PaymentTask().execute(new PaymentRequest(orderNum, CHANNEL_JDPAY_WAP, amount));
                        break;
                }
            }
        };
    }

    /**
     * Converts the amount to integer hundredths. For type 0 the sum is scaled and truncated by the
     * cast, e.g. rent 120.5 plus insure 10 gives 13050. For type 1 the typed text must pass
     * isPositiveNumeric, then "50" gives 5000. Any other type keeps -1.
     */
    private int getAmount() {
        int amount = -1;
        switch (mOrderParcel.getOrder_type()) {
            case 0:
                amount = (int)((mOrderParcel.getRent_price() + mOrderParcel.getInsure())*100);//分
                break;
            case 1:
                String value = recharge.getText().toString();
                if (CompareUtil.isPositiveNumeric(value)) {
                    amount = Integer.valueOf(value) * 100;//分
                }
                break;
        }
        return amount;
    }


    /**
     * Views are found through the activity, so the layout must already be attached; that is why
     * this runs from onActivityCreated and not onCreateView.
     */
    private void initAll() {
        LinearLayout payrent_linear = (LinearLayout) getActivity().findViewById(R.id.alipay_linear_payrent);
        LinearLayout recharge_linear = (LinearLayout) getActivity().findViewById(R.id.alipay_linear_recharge);
        TextView order_title = (TextView) getActivity().findViewById(R.id.alipay_rent_title);
        TextView order_num = (TextView) getActivity().findViewById(R.id.alipay_rent_ordernum);
        TextView rent_price = (TextView) getActivity().findViewById(R.id.alipay_rent_price);
        TextView rent_insure = (TextView) getActivity().findViewById(R.id.alipay_rent_insure);
        mRentTotal = (TextView) getActivity().findViewById(R.id.alipay_rent_total);
        recharge = (EditText) getActivity().findViewById(R.id.alipay_recharge);

        order_title.setText(mOrderParcel.getTitle());
        // The ".00" pattern always shows two decimals and drops a zero integer part: 12 formats as
        // "12.00" and 0.5 as ".50".
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        switch (mOrderParcel.getOrder_type()) {
            case 0:
                // A rent order hides the recharge input; a recharge order (case 1) hides the rent
                // breakdown instead.
                recharge_linear.setVisibility(View.GONE);
                order_num.setText(mOrderParcel.getOrder_num());
                rent_price.setText(decimalFormat.format(mOrderParcel.getRent_price()) + "元");
                rent_insure.setText(decimalFormat.format(mOrderParcel.getInsure()) + "元");

                double temp_total = mOrderParcel.getRent_price() + mOrderParcel.getInsure();
                mRentTotal.setText(decimalFormat.format(temp_total) + "元");
                break;
            case 1:
                payrent_linear.setVisibility(View.GONE);
                order_num.setText(mOrderParcel.getOrder_num());
                break;
        }

        btn_alipay = (FButton) getActivity().findViewById(R.id.alipay_confirm_alipay);
        btn_weixin = (FButton) getActivity().findViewById(R.id.alipay_confirm_weixin);
        btn_yinlian = (FButton) getActivity().findViewById(R.id.alipay_confirm_yinlian);
        btn_baidu = (FButton) getActivity().findViewById(R.id.alipay_confirm_baidu);
        btn_jingdong = (FButton) getActivity().findViewById(R.id.alipay_confirm_jingdong);
        btn_alipay.setOnClickListener(onClickListener);
        btn_weixin.setOnClickListener(onClickListener);
        btn_yinlian.setOnClickListener(onClickListener);
        btn_baidu.setOnClickListener(onClickListener);
        btn_jingdong.setOnClickListener(onClickListener);
    }


    /**
     * Blocking network call, so it must stay off the main thread; here it is called only from
     * doInBackground. It throws IOException when the call fails and returns the body text.
     */
    private static String postJson(String url, String json) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

        @Override
        protected void onPreExecute() {
            // Detaching the listeners blocks a second request while one is running;
            // onActivityResult attaches them again.
            btn_alipay.setOnClickListener(null);
            btn_weixin.setOnClickListener(null);
            btn_yinlian.setOnClickListener(null);
            btn_baidu.setOnClickListener(null);
            btn_jingdong.setOnClickListener(null);
        }

        @Override
        protected String doInBackground(PaymentRequest... pr) {
            // Only the first request passed to execute is used.
            PaymentRequest paymentRequest = pr[0];
            String data_str = null;
            String json = new Gson().toJson(paymentRequest);

            // Any exception is swallowed and leaves data_str null, which onPostExecute reports as
            // a request error.
            try {
                data_str = postJson("https://www.shop.example/pingpp/work/pay.php", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data_str;
        }

        @Override
        protected void onPostExecute(String data_str) {
            // the user has left the screen while the charge was requested
            if (!isAdded()) {
                return;
            }
            if (data_str == null) {
                String error = "请求出错";
                String error_msg = "请检查URL";
                String extra_msg = "URL无法获取charge";
                showMsg(error, error_msg, extra_msg);
            } else {
                // 调用Ping++ app 的 Activity
                Intent intent = new Intent();
                String packageName = getActivity().getPackageName();
                // The target activity class is built from this app's own package name, and the
                // charge text goes in the extra key the payment library reads. The result comes
                // back to onActivityResult under REQUEST_CODE_PAYMENT.
                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                intent.setComponent(componentName);
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data_str);
                startActivityForResult(intent, ActRequestCode.REQUEST_CODE_PAYMENT);
            }
        }
    }

    /**
     * Gson uses these field names as JSON keys, e.g. {"orderid":"…","channel":"wx","amount":5000},
     * so renaming a field changes the request body.
     */
    class PaymentRequest {
        String orderid;
        String channel;
        int amount;

        public PaymentRequest(String orderNum, String channel, int amount) {
            this.orderid = orderNum;
            this.channel = channel;
            this.amount = amount;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listeners are reattached for every request code, so the buttons work again after any
        // returned activity.
        btn_alipay.setOnClickListener(onClickListener);
        btn_weixin.setOnClickListener(onClickListener);
        btn_yinlian.setOnClickListener(onClickListener);
        btn_baidu.setOnClickListener(onClickListener);
        btn_jingdong.setOnClickListener(onClickListener);

        //支付页面返回处理
        if (requestCode == ActRequestCode.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A pay_result of "success" with empty messages is the only input that takes the
                // success branch in showMsg.
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg");
                showMsg(result, errorMsg, extraMsg);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Empty messages leave the title alone; it is not "success", so the failure dialog
                // is shown.
                showMsg("User canceled", "", "");
            }
        }
    }

    /**
     * Joins the title with the non-empty messages by newlines and compares the joined text to
     * "success" exactly, so a success result that carries any error or extra text is shown as a
     * failure. On success the deposits are updated and finish is requested on the activity before
     * the dialog is built and shown.
     */
    public void showMsg(String title, String msg1, String msg2) {
        String str = title;
        if (msg1.length() != 0) {
            str += "\n" + msg1;
        }
        if (msg2.length() != 0) {
            str += "\n" + msg2;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (str.equals("success")) {
            builder.setMessage("支付成功");
            refreshDeposid();
            getActivity().finish();
        }else {
            builder.setMessage("支付失败");
        }
        builder.setTitle("提示");
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Splits mAmount (hundredths) between the two LoginInfo deposit strings, which are kept in
     * whole units. While the unenabled value is below 200000 hundredths, the amount first fills it
     * up to that mark and the remainder goes to the enabled value. Example: unenabled "1500" is
     * 150000; mAmount 80000 gives surplus 30000, so unenabled becomes "2000" and enabled grows by
     * 300. With mAmount 30000 the surplus is -20000 and unenabled becomes "1800.0".
     */
    private void refreshDeposid() {
        double deposid = Double.valueOf(LoginInfo.getInstance().getEnable_deposid()) * 100;//分
        double undeposid = Double.valueOf(LoginInfo.getInstance().getUnenable_deposid()) * 100;
        if (undeposid < 200000) {
            double surplus = mAmount - (200000 - undeposid);
            if (surplus <= 0.0) {
                undeposid += mAmount;
                undeposid = undeposid / 100;
                LoginInfo.getInstance().setUnenable_deposid(undeposid + "");
            }else {
                // "2000" is the 200000-hundredths mark in whole units.
                LoginInfo.getInstance().setUnenable_deposid("2000");
                deposid += surplus;
                deposid = deposid / 100;
                LoginInfo.getInstance().setEnable_deposid(deposid + "");
            }
        }else {
            deposid += mAmount;
            deposid = deposid / 100;
            LoginInfo.getInstance().setEnable_deposid(deposid + "");
        }

        // The label is set back to the order total, not to a deposit value.
        double temp_total = mOrderParcel.getRent_price() + mOrderParcel.getInsure();
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        mRentTotal.setText(decimalFormat.format(temp_total) + "元");
    }
}
