/*
 * Shows a screen for changing one car's daily rental price and sends the new price to a server.
 * onCreate picks the car from the shared ActOwnerCarsList.mAllCarsItemList by position, fills the
 * views and derives hour, week and month prices from the daily price. The hour, week and month
 * prices are recalculated on every edit. On submit, the input is checked against the system price,
 * then posted on a worker thread. The reply comes back to a main-thread Handler, which closes the
 * screen with RESULT_OK on success.
 */
package dranorio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Pattern;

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

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActSetRentPrice extends ActSuper {

    private final String LOG_TAG = ActSetRentPrice.class.getName();

    private ItemOwnerCar mItemOwnerCar;
    private EditText mEditText;
    private Handler mHandler;
    TextView mTvhour, mTvweek, mTvmonth;

    /**
     * Index into ActOwnerCarsList.mAllCarsItemList for the car being edited; it stays 0 if neither
     * the IntentHelper key nor a saved state supplies it.
     */
    private int mPosition;

    private static final String POSITION = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.act_set_rentprice);

        // The position arrives through IntentHelper under "car_owner_specific_info" rather than as
        // an Intent extra, and is cast to Integer when present.
        Object positionObject = IntentHelper
                .getObjectForKey("car_owner_specific_info");
        if( null != positionObject ){
            mPosition = (Integer)positionObject;
        }
        // Must run before the list lookup below so that a restored index, which overrides the
        // IntentHelper value, selects the car.
        tryToRecoverData(savedInstanceState);


        // The item is the same object held in the shared list, so the successful submit can update
        // it in place.
        mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);
        initHandler();
        initAll();
    }

    private void tryToRecoverData(Bundle savedInstanceState) {
        if( null != savedInstanceState ){
            mPosition = savedInstanceState.getInt(POSITION);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, mPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops any queued reply so handleMessage does not call finish or show a toast for a
            // screen that is already gone.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        // Nulling the field makes the worker thread's null check skip sending a reply that arrives
        // after destruction.
        mHandler = null;
    }

    private void initAll() {

        String price_str = mItemOwnerCar.getPrice_sys();
        String price_day = mItemOwnerCar.getPrice_day();

        // Both prices are stored as strings on the item and parsed as ints. The other rates are
        // derived from the daily price: hour = day/8 truncated, week = day×6, month = day×30×0.7
        // truncated. For example, 100 gives 12, 600 and 2100.
        final int sys_price = Integer.parseInt(price_str);
        final int user_price_day = Integer.parseInt(price_day);
        final int user_price_hour = (int) (user_price_day / 8.0f);
        final int user_price_week = user_price_day * 6;
        final int user_price_month = (int) (user_price_day * 30 * 0.7);

        TextView tv_sys_price = (TextView) findViewById(R.id.set_rentprice_sysprice);
        mEditText = (EditText) findViewById(R.id.set_rentprice_setprice);

        mTvhour = (TextView) findViewById(R.id.set_rentprice_hour);
        mTvweek = (TextView) findViewById(R.id.set_rentprice_week);
        mTvmonth = (TextView) findViewById(R.id.set_rentprice_month);

        FButton btn_submit = (FButton) findViewById(R.id.set_rentprice_submit);

        tv_sys_price.setText(sys_price + "元/天");

        // The text is set before setEditTextListener attaches the watcher, so this initial fill
        // does not trigger recalculation or a toast.
        mEditText.setText("" + user_price_day);

        mTvhour.setText("时租价格：" + user_price_hour
                + "元/小时 = 日租价格/8");
        mTvweek.setText("周租价格：" + user_price_week+ "元/周 = 日租价格×6");
        mTvmonth.setText("月租价格：" + user_price_month
                + "元/月 = 日租价格×30×0.7");


        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String inputstr = mEditText.getText().toString();
                // getUserInput returns -1 for non-digit, empty or out-of-range input, so only a
                // positive in-range value reaches submitPrice.
                final int value = getUserInput(inputstr);
                if (value > 0) {
                    submitPrice("" + value);
                } else {
                    Log.e(LOG_TAG, "value < 0 -----------------");
                    Toast.makeText(ActSetRentPrice.this, "请输入合理的价格，否则无法提交", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 监听输入框
        setEditTextListener();

    }

    private void setEditTextListener() {
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable textstr) {
                String day_str = textstr.toString();
                // "[0-9]*" also matches the empty string, hence the separate empty check. Clearing
                // the field or typing a non-digit shows the toast and leaves the derived prices at
                // their last values.
                Pattern pattern = Pattern.compile("[0-9]*");
                if (pattern.matcher(day_str).matches() && !day_str.equals("")) {
                    int day_price = Integer.parseInt(day_str);
                    // Integer division truncates the same way as the float division in initAll for
                    // non-negative prices, so both paths show identical hour prices.
                    int hour_price = day_price / 8;
                    int week_price = day_price * 6;
                    int month_price = (int) (day_price * 30 * 0.7);
                    mTvhour.setText("时租价格：" + hour_price
                            + "元/小时 = 日租价格/8");
                    mTvweek.setText("周租价格：" + week_price
                            + "元/周 = 日租价格×6");
                    mTvmonth.setText("月租价格：" + month_price
                            + "元/月 = 日租价格×30×0.7");
                } else {
                    Toast.makeText(ActSetRentPrice.this, "请输入合理的价格，否则无法提交", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rereads the system price from the shared list on each call rather than caching it. The
     * accepted range is inclusive from half to one and a half times the system price. With a
     * system price of 200, inputs 100 through 300 pass and 99 or 301 return -1.
     */
    public int getUserInput(String input) {
        int price = -1;
        Pattern pattern = Pattern.compile("[0-9]*");
        if (pattern.matcher(input).matches() && !input.equals("")) {
            price = Integer.parseInt(input);
            int sys_price = Integer.parseInt(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getPrice_sys());
            if (price < 0.5 * sys_price || price > 1.5 * sys_price) {
                price = -1;
            }
        }
        return price;
    }

    private void submitPrice(final String price_day) {

        if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // The message is sent even when a non-timeout exception is caught. In that
                    // case its what stays 0 and obj stays null, and the handler's default branch
                    // ignores it.
                    Message t_msg = new Message();
                    try {
                        // set the http request parameter
                        HttpParams httpParams = new BasicHttpParams();
                        // These settings give 1000 ms to obtain a pooled connection, 3000 ms to
                        // connect and 20000 ms to wait for data. A read that exceeds the last
                        // limit raises the SocketTimeoutException handled below.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams,
                                3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);

                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("memberId",
                                mItemOwnerCar.getMember_id()));
                        // The "epw" field carries the value of LoginInfo's getPassword, alongside
                        // the member id and car id taken from the item.
                        t_nameValuePair.add(new BasicNameValuePair("epw",
                                LoginInfo.getInstance().getPassword()));

                        t_nameValuePair.add(new BasicNameValuePair("price_day",
                                price_day));
                        t_nameValuePair.add(new BasicNameValuePair("carId",
                                mItemOwnerCar.getCar_id()));

                        HttpPost t_httppost = new HttpPost(
                                "https://www.carrental.example/app.php/"
                                        + "CarRegistration/doUpdateCarPrice");
                        t_httppost
                                .setEntity(new UrlEncodedFormEntity(
                                        t_nameValuePair));

                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader t_reader = new BufferedReader(
                                new InputStreamReader(t_response.getEntity()
                                        .getContent()));

                        String result_str = CustomHandleJson
                                .getStringFromBufferReader(t_reader).toString();

                        // The body is compared as text, including the surrounding double quotes of
                        // a JSON string, so any other reply is treated as not successful.
                        if (result_str.equals("\"T_OK\"")) {
                            // Updates the shared list entry on success, so the list screen sees
                            // the new daily price without reloading.
                            ActOwnerCarsList.mAllCarsItemList.get(mPosition)
                                    .setPrice_day(price_day);
                        }
                        t_msg.what = HandlerMsgType.SET_SETRENT_PRICE;
                        t_msg.obj = result_str;

                    } catch (SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The handler field can be null once onDestroy has run, because the request
                    // outlives the activity.
                    if (ActSetRentPrice.this.mHandler != null) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 111");
                    }
                }
            });
            thread.start();
        }

    }

    private void initHandler() {
        // Created in onCreate on the main thread, so handleMessage runs on the UI thread and may
        // show toasts and call finish.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                String result_str = (String) msg.obj;
                // Only SET_SETRENT_PRICE with the exact success reply closes the screen. Any other code or
                // reply leaves it open with no message.
                switch (msg.what) {
                    case HandlerMsgType.SET_SETRENT_PRICE:
                        if (result_str.equals("\"T_OK\"")) {
                            Toast.makeText(ActSetRentPrice.this, "设置出租价格成功",
                                    Toast.LENGTH_SHORT).show();
                            ActSetRentPrice.this.setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * set result ok. when back pressed
     */
    @Override
    public void onBackPressed() {
        // Back also reports RESULT_OK, so the caller gets the same result code whether or not a
        // price was submitted.
        this.setResult(RESULT_OK);
        finish();
    }

}
