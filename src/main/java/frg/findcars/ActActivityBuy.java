/*
 * Shows a web page for a package and lets a logged-in user buy it for a fixed price from their
 * platform balance. The activity reads the title and address into static fields, and a retained
 * HolderFragment shows them in a WebView. A purchase passes a login check, balance checks that
 * offer recharge, a confirmation dialog, and then an HTTP POST on a worker thread. Its result
 * comes back through mHandler on the main thread. On success the price is deducted from the
 * balance cached in LoginInfo, and an alert reports the outcome. Being retained, the fragment
 * keeps the handler and loading dialog through rotation.
 */
package frg.findcars;

import selvimex.HtmlBody;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import customview.CreateDialogContent;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import order.OrderParcel;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import beltevia.ActBelteVia;
import beltevia.BelteViaUtil;

import registerlogin.ActLogin;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/*
* FileName: ActActivityBuy
* Description: 活动套餐购买页面，显示网页内容并从平台余额中扣费购买
*/
public class ActActivityBuy extends ActSuper {

    private static final String LOG_TAG = ActActivityBuy.class.getSimpleName();
    /**
     * Static, so the fragment's onCreateView can read them after the activity is recreated.
     */
    private static String mTitle;
    private static String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        // After recreation the FragmentManager restores the retained fragment, so adding it again
        // here would make a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new HolderFragment()).commit();
        }

        // The page data arrives through IntentHelper under web_page_url, not through the Intent.
        // It must be present, or reading the title fails. It is taken once: after a rotation the
        // page keeps the title and address it has.
        if (savedInstanceState == null) {
            HtmlBody body = (HtmlBody) IntentHelper.getObjectForKey("web_page_url");
            mTitle = body.getTitle();
            mUrl = body.getUrl();
        }

    }

    public static class HolderFragment extends Fragment {

        private WebView mWebView;
        /**
         * After onDestroyView this is non-null only when the loading dialog was showing at that
         * moment.
         */
        private Dialog mDialog = null;
        /**
         * Used by the balance check and the local deduction. The dialog texts write the amount out
         * literally, so a new price needs those strings changed too.
         */
        private static final int PRICE = 3000;
        /**
         * Created once in onCreate on the main thread. Because the fragment is retained, a request
         * started before a rotation still reaches it.
         */
        private Handler mHandler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retention keeps these fields, and skips onCreate and onDestroy, across activity
            // recreation.
            setRetainInstance(true);
            initHandler();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.act_activity_buy, container, false);
            // The loading dialog that onDestroyView took down with the old activity is shown again
            // in this one while the purchase runs.
            if (mDialog != null && !mDialog.isShowing()) {
                popupLoadingDialog();
            }
            TextView titleView = (TextView) rootView.findViewById(R.id.web_page_title);
            mWebView = (WebView) rootView.findViewById(R.id.web_page_content);

            // Reads the static title set by the activity on its first creation.
            titleView.setText(mTitle);
            ////////////////////////////////////////////////////////////////////////////
            final WebSettings webSettings = mWebView.getSettings();
            // Scripts on the loaded page do not run.
            webSettings.setJavaScriptEnabled(false);
            mWebView.loadUrl(mUrl);

            FButton tBuyButton = (FButton) rootView.findViewById(R.id.act_activitybuy_btn1);
            tBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The balance fields in LoginInfo are parsed only after this login check
                    // passes.
                    boolean tIsLogin = LoginInfo.getInstance().getIsLogin();
                    if (!tIsLogin) {
                        Toast.makeText(getActivity(), "您还没登录，请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getActivity(), ActLogin.class));
                    } else {
                        tryToBuy();
                    }
                }
            });

            return rootView;

        }

        private void initHandler() {

            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // TRAVEL_BUY carries the server reply body and CONNECT_NETWORK_TIMEOUT_1 the
                    // failure text of a timeout or any other exception in the worker. Any other
                    // value only closes the loading dialog.
                    switch (msg.what) {
                        case HandlerMsgType.TRAVEL_BUY:
                            handleBuyResult(msg);
                            break;
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Runs for every message, so the loading dialog closes on failure as well as
                    // on success.
                    if (mDialog != null) mDialog.dismiss();

                }

            };

        }

        /**
         * For example, with a cached available balance of 5000, success stores the text of 2000.0.
         */
        private void handleBuyResult(Message message) {

            String tStr = (String) message.obj;

            // The body must equal T_OK wrapped in double quotes exactly, and any other text counts
            // as failure.
            if (tStr.equals("\"T_OK\"")) {

                double enable_deposid = Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()) - PRICE;
                LoginInfo.getInstance().setEnable_deposid("" + enable_deposid);

            }

            // Shown for both outcomes, and a failure shows the server's whole body as the reason.
            showAlertDialog(tStr);

        }

        private void showAlertDialog(String str) {

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (str.equals("\"T_OK\"")) builder.setMessage("付款成功，购买成功");
            else builder.setMessage("付款失败，购买失败，失败原因：" + str);

            builder.setTitle("提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The alert can only be closed with its button.
            builder.setCancelable(false);
            builder.create().show();

        }

        /**
         * Both values are parsed from text in LoginInfo, so a non-numeric value throws here.
         */
        private void tryToBuy() {
            double unenable_deposid = Double.parseDouble(LoginInfo.getInstance().getUnenable_deposid());
            double enable_deposid = Double.parseDouble(LoginInfo.getInstance().getEnable_deposid());

            String msg_str;
            // The deposit check takes precedence. For example, an available balance of 2500 with a
            // deposit of 3000 gives the available-balance message, while 5000 with 1500 gives the
            // deposit message.
            if (enable_deposid < PRICE || unenable_deposid < 2000) {
                if (unenable_deposid < 2000) {
                    msg_str = "您的违章押金不足 2000 元，请先到平台进行充值";
                } else {
                    msg_str = "您的可用余额不足3000 元，请先到平台进行充值";
                }
                //余额不足，弹框提示充值，进入app充值界面
                rechargeDialog(msg_str);
            } else {
                //余额充足，确认后购买
                buildConfirmDialogThenShow();
            }
        }

        private void rechargeDialog(String msg_str) {

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(msg_str);
            builder.setTitle("提示");
            builder.setPositiveButton("现在去充值", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A new order number is built from the user's id, and a recharge parcel of 0.0
                    // is stored in IntentHelper under pay_parcel before ActBelteVia starts.
                    String order_str = BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId());
                    OrderParcel orderParcel = new OrderParcel("平台充值", order_str, 0.0);
                    IntentHelper.addObjectForKey("pay_parcel", orderParcel);
                    startActivity(new Intent(getActivity(), ActBelteVia.class));
                }

            });
            builder.setNegativeButton("暂不充值", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }

        public void buildConfirmDialogThenShow() {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("确认付款，系统将从平台上扣除相关费用共3000 元，请小心操作，确认支付？");
            builder.setTitle("安全提示");
            builder.setPositiveButton("确认付款", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent only from this button, after the user confirms.
                    sendRequestToServer();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消操作", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getActivity(), "已取消付款", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        private void sendRequestToServer() {

            // Checked before the loading dialog, so nothing is left showing when the device is
            // offline.
            boolean netWorkConnected = NetWorkInfo.getInstance().isNetWorkConnected(getActivity());
            if (!netWorkConnected) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog stays up until mHandler handles the worker's message.
            popupLoadingDialog();

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    // A single message carries either the reply body or the failure text.
                    Message msg = new Message();

                    try {

                        HttpParams hParams = new BasicHttpParams();
                        //从连接池取Connection的超时时间为1000ms
                        ConnManagerParams.setTimeout(hParams, 1000);
                        //设置连接超时时间为3s
                        HttpConnectionParams.setConnectionTimeout(hParams, 3000);
                        //设置socket超时时间为20s
                        HttpConnectionParams.setSoTimeout(hParams, 20000);

                        HttpClient client = new DefaultHttpClient(hParams);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        // The form sends the member id, the stored password and product 1.
                        params.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
                        params.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                        params.add(new BasicNameValuePair("product", "1"));

                        HttpPost post = new HttpPost("https://www.shop.example/app.php/Order/doBuyPackage");

                        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                        HttpResponse response = client.execute(post);

                        // The status code is not examined, so the body of any response goes to
                        // handleBuyResult.
                        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String tStr = CustomHandleJson.getStringFromBufferReader(br).toString();

                        msg.what = HandlerMsgType.TRAVEL_BUY;
                        msg.obj = tStr;

                    } catch (SocketTimeoutException e) {
                        //读写超时
                        msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        msg.obj = "网络连接超时，无法购买VIP，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        msg.obj = "网络连接超时，无法购买VIP，请稍后重试";
                    }

                    // After onDestroy mHandler is null, so a late reply is logged and dropped.
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null");
                    }
                }
            });

            t.start();

        }

        private void popupLoadingDialog() {

            // Builds a new dialog tied to the current activity and replaces mDialog.
            LinearLayout dialogContent = new CreateDialogContent().createContent(getActivity(), "正在向服务器发送购买请求...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            mDialog.setCancelable(false);
            mDialog.show();

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A dialog that was showing survives here, and onCreateView then shows a freshly built
            // one.
            mDialog = CreateDialogContent.keepForRecreation(mDialog);
        }

        @Override
        public void onDestroy() {

            super.onDestroy();

            // Drops any queued reply so it does not run after destruction. Clearing the handler
            // makes a still-running worker log instead of posting.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }

            mHandler = null;

            if (mDialog != null) {
                mDialog.dismiss();
            }

        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Releases the WebView of the current view, and onCreateView makes a new one if the
            // fragment is attached again.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

    }

}
