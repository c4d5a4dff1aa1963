/*
 * Runs the rental screen for one car. The user picks a pick-up and a return time, queries the
 * price by placing an order, can choose a coupon, and pays from their platform balance. The
 * activity only hosts a retained fragment, and that fragment holds all of the logic. Each server
 * call runs on its own worker thread, which posts the reply to a main-thread Handler that updates
 * the views. A simple status field decides whether the confirm button queries the price, pays, or
 * refuses to pay twice. Values shown on screen are mirrored into the mRember* fields so a
 * recreated view can show them again.
 */
package beltevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import order.OrderParcel;
import order.renter.ActRenterOrderList;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renttime.ActSetRentTime;
import renttime.SelectedDateEntity;

import superclass.ActSuper;

import util.CalendarUtil;
import util.CompareUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * Plain host activity whose layout supplies the frg_main_container slot that the fragment is
 * placed into.
 */
public class ActRentalPage extends ActSuper {
    private static final String LOG_TAG = ActRentalPage.class.getName();


    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.setContentView(R.layout.act_common_model);


        /**
         * Fragment进行Activity状态恢复时，不需要进行重建操作，保证数据完整和状态一致性
         * */
        if (saveInstanceState == null) {
            // On recreation the fragment manager reattaches the existing retained fragment, so
            // adding here would stack a second copy.
            getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new HolderFragment()).commit();
        }
    }






    //////////////////////////////////////////////////////////////////////////
    public static class HolderFragment extends Fragment {

        /**
         * These values pick which POST sendMsgToServer builds; each one maps to the HANDLER_MSG_*
         * value that tags the reply.
         */
        private static final int MSG_TYPE_PLACE_ORDER = 0;
        private static final int MSG_TYPE_PAY_ORDER = 1;
        private static final int MSG_TYPE_REFRESH_USERINFO = 2;
        private static final int MSG_TYPE_RECHARGE_OK = 3;
        private static final int MSG_TYPE_GET_AVAILABLECOUPON = 4;

        /**
         * Confirm-button state: QUERY becomes CANPAY after an order reply parses, CANPAY becomes
         * HAVEPAY after a paid reply, and picking a new time returns it to QUERY.
         */
        private static final int STATUS_QUERY = 0;
        private static final int STATUS_CANPAY = 1;
        private static final int STATUS_HAVEPAY = 2;

        /**
         * Handler message types for server responses
         */
        private static final int HANDLER_MSG_PLACEORDER = 21;
        private static final int HANDLER_MSG_PAYALIPAY = 22;
        private static final int HANDLER_MSG_REFRESH_USERINFO = 23;
        private static final int HANDLER_MSG_RECHARGE_OK = 24;
        private static final int HANDLER_MSG_GET_AVAILABLECOUPON = 25;

        /**
         * Activity request codes
         */
        private static final int REQUEST_CODE_SETRENTTIME = 21;
        private static final int REQUEST_CODE_PAYBACK = 23;
        private static final int REQUEST_CODE_RECHARGE = 24;

        /**
         * Car record handed over through IntentHelper; its brand, price_day and car_id fields are
         * read for display and for placing the order.
         */
        private JSONObject mJsonObject;
        /**
         * Unavailable days for this car, passed on to the time picker and checked in
         * checkRentTime; when the first entry is the marker string the check is skipped.
         */
        private ArrayList<String> mUnRentDays;

        /**
         * Created once in onCreate and cleared in onDestroy; worker threads check it for null
         * before posting, so replies that arrive after destruction are logged and dropped.
         */
        private Handler mHandler;
        /**
         * Seconds-level copies of the button texts, written by checkRentTime and sent as
         * start_time and stop_time; getAvailableCoupon also reads them.
         */
        private String mStartTime = "";
        private String mEndTime = "";
        /**
         * Survives view recreation because the fragment is retained, and tryToRecoveryViewData
         * uses it to relabel the confirm button.
         */
        private int mCurrentStatus = STATUS_QUERY;

        /**
         * Views
         */
        private Button mBtnStartTime;
        private Button mBtnEndTime;
        private FButton mBtnConfirm;
        private FButton mBtnUseCoupon;


        /**
         * Current time in the yyyy-MM-dd HH:mm form, captured when the view is built; its date and
         * hour parts serve as fallbacks when the picker returns an empty field.
         */
        private String mCurrentDateString;

        private String mCurrentDateStr;
        private String mCurrentHourStr;

        private TextView mTotalTime;
        private TextView mRentPrice;
        private TextView mInsurePrice;
        private TextView mDiscountDescribe;
        private TextView mDiscountPrice;
        private TextView mTotalPrice;
        private RelativeLayout mRelativeDiscount;

        /**
         * Snapshots of the texts shown in the views; an empty string means nothing has been set
         * yet, so the layout default is kept on restore.
         */
        private String mRemberStartTime = "";
        private String mRemberEndTime = "";
        private String mRemberTotalTime = "";
        private String mRemberRentPrice = "";
        private String mRemberInsurePrice = "";
        private String mRemberTotalPrice = "";
        private String mRemberDisText = "";
        private String mRemberDisPrice = "";

        /**
         * Last successful order reply; the pay step reads unit_price, insure and order_sn from it,
         * so it must be set before the status becomes CANPAY.
         */
        private JSONObject mOrderJsonObject;
        /**
         * mCouponList holds the titles of the entries in mCouponArray in the same order, so a list
         * position indexes both; mCouponObject is the chosen coupon whose cid goes with the
         * payment.
         */
        private List<String> mCouponList = null;
        private JSONArray mCouponArray = null;
        private JSONObject mCouponObject = null;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, with its Handler and all fields, across activity recreation;
            // onCreate and onDestroy then skip configuration changes and only the view is rebuilt.
            this.setRetainInstance(true);

            // These objects come from a shared key store instead of Intent extras, so they must be
            // stored before this screen starts.
            mJsonObject = (JSONObject) IntentHelper.getObjectForKey("intent_car_info_json");
            mUnRentDays = (ArrayList<String>) IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");


            // onCreate runs on the main thread, so the Handler binds to the main looper and its
            // handleMessage may touch views.
            initHandler();
        }




        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.act_rental_page, container, false);

            mCurrentDateString = CalendarUtil.getCurrentTimeStr(); //yyyy-MM-dd HH:mm
            // Splitting on the single space yields the date part at index 0 and the HH:mm part at
            // index 1.
            String[] dateAndHour = mCurrentDateString.split(" ");
            mCurrentDateStr = dateAndHour[0];
            mCurrentHourStr = dateAndHour[1];



            View.OnClickListener btnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rental_set_start_time:
                            // A new time changes the rental length that the coupons were fetched
                            // for, so any loaded or chosen coupon is discarded first.
                            resetCouponData();
                            // The picker learns which end it sets from this key, and
                            // setSelectedTimeToTextView later reads the same key back as the
                            // result.
                            IntentHelper.addObjectForKey("select_time", "type_set_start_time");
                            IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", mUnRentDays);
                            startActivityForResult(new Intent(getActivity(), ActSetRentTime.class), REQUEST_CODE_SETRENTTIME);
                            break;

                        case R.id.rental_set_end_time:
                            resetCouponData();
                            IntentHelper.addObjectForKey("select_time", "type_set_end_time");
                            IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", mUnRentDays);
                            startActivityForResult(new Intent(getActivity(), ActSetRentTime.class), REQUEST_CODE_SETRENTTIME);
                            break;

                        case R.id.rental_btn_confirm:
                            // The same button queries, pays or refuses depending on
                            // mCurrentStatus.
                            queryPriceOrPay(mCurrentStatus);
                            break;

                        case R.id.rental_btn_usecoupon:
                            // The list is only filled by a parsed coupon reply, so a tap before
                            // that does nothing.
                            if (mCouponList != null) showCouponList();
                            break;

                        default:
                            break;

                    }
                }
            };



            /**
             * Bind views
             */
            mBtnStartTime = (Button) rootView.findViewById(R.id.rental_set_start_time);
            // Both buttons start with the same text, so checkRentTime rejects a query until at
            // least one time has been picked.
            mBtnStartTime.setText(CalendarUtil.getCurrentTimeStr());

            mBtnEndTime = (Button) rootView.findViewById(R.id.rental_set_end_time);
            mBtnEndTime.setText(CalendarUtil.getCurrentTimeStr());

            mBtnStartTime.setOnClickListener(btnClickListener);
            mBtnEndTime.setOnClickListener(btnClickListener);

            mBtnConfirm = (FButton) rootView.findViewById(R.id.rental_btn_confirm);
            mBtnConfirm.setOnClickListener(btnClickListener);

            mBtnUseCoupon = (FButton) rootView.findViewById(R.id.rental_btn_usecoupon);
            mBtnUseCoupon.setOnClickListener(btnClickListener);

            TextView tv_brand = (TextView) rootView.findViewById(R.id.retail_car_brand);
            tv_brand.setText("品牌:" + CustomHandleJson.getJsonString(mJsonObject, "brand", LOG_TAG));

            TextView tv_price_day = (TextView) rootView.findViewById(R.id.retail_car_price);
            tv_price_day.setText(CustomHandleJson.getJsonString(mJsonObject, "price_day", LOG_TAG) + "元/天");

            mTotalTime = (TextView) rootView.findViewById(R.id.rental_total_rent_time);

            mRentPrice = (TextView) rootView.findViewById(R.id.rental_total_rent_price);
            mInsurePrice = (TextView) rootView.findViewById(R.id.rental_total_rent_ensure);
            mDiscountPrice = (TextView) rootView.findViewById(R.id.rental_total_rent_discount);
            mTotalPrice = (TextView) rootView.findViewById(R.id.rental_total_rent_allprice);
            mDiscountDescribe = (TextView) rootView.findViewById(R.id.rental_total_rent_disdes);
            mRelativeDiscount = (RelativeLayout) rootView.findViewById(R.id.rental_total_rent_disrelative);

            // On a retained fragment this runs on every view rebuild and puts back the texts saved
            // from earlier replies and picks.
            tryToRecoveryViewData();

            return rootView;
        } //onCreateView


        private void tryToRecoveryViewData() {

            // CANPAY and HAVEPAY both show the pay label; queryPriceOrPay then tells them apart.
            if (mCurrentStatus == STATUS_QUERY) {
                mBtnConfirm.setText("查询租价");
            } else {
                mBtnConfirm.setText("立即付款");
            }

            if (!mRemberStartTime.equals("")) mBtnStartTime.setText(mRemberStartTime);
            if (!mRemberEndTime.equals("")) mBtnEndTime.setText(mRemberEndTime);
            if (!mRemberTotalTime.equals("")) mTotalTime.setText(mRemberTotalTime);
            if (!mRemberRentPrice.equals("")) mRentPrice.setText(mRemberRentPrice);
            if (!mRemberInsurePrice.equals("")) mInsurePrice.setText(mRemberInsurePrice);
            if (!mRemberTotalPrice.equals("")) mTotalPrice.setText(mRemberTotalPrice);

            // The discount row is shown only when a discount price was saved, since it is hidden
            // by default.
            if (!mRemberDisPrice.equals("")) {
                mDiscountDescribe.setText(mRemberDisText);
                mDiscountPrice.setText(mRemberDisPrice);
                mRelativeDiscount.setVisibility(View.VISIBLE);
            }
        }



        private void initHandler() {
            // Each reply arrives as the raw response string in msg.obj, tagged with a
            // HANDLER_MSG_* value set by the worker thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case HANDLER_MSG_PLACEORDER:
                            // The place-order and coupon replies are separate requests started
                            // together, so they can arrive in either order.
                            handlePlaceOrderResult(msg.obj.toString());
                            break;

                        case HANDLER_MSG_PAYALIPAY:
                            handlePayAlipayResult(msg.obj.toString());
                            break;

                        // The member record replaces the cached login data, so the next deposit
                        // check in queryPriceOrPay uses the refreshed balances.
                        case HANDLER_MSG_REFRESH_USERINFO:
                            try {
                                JSONObject infoObject = new JSONObject(msg.obj.toString());
                                LoginInfo.getInstance().setIsLogin(true);
                                LoginInfo.getInstance().setDataToUserInfoEntity(infoObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;

                        case HANDLER_MSG_RECHARGE_OK:
                            // A confirmed recharge triggers a member refresh, which chains a
                            // second request so the local balance matches the server.
                            sendMsgToServer(MSG_TYPE_REFRESH_USERINFO, "", "", "");
                            break;

                        case HANDLER_MSG_GET_AVAILABLECOUPON:
                            handleGetCouponResult((String) msg.obj);
                            break;


                        default:
                            break;
                    }
                }
            };
        }


        public void showCouponList() {

            // Each adapter row is a coupon title, so the row position equals the index into
            // mCouponArray.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            arrayAdapter.addAll(mCouponList);

            final MaterialDialog materialDialog = new MaterialDialog(getActivity());

            ListView listView = new ListView(getActivity());
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels with rounding, for example density 2.0 gives 8 * 2.0 + 0.5 =
            // 16.5, truncated to 16.
            int dpAsPixels = (int) (8 * scale + 0.5f);
            listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
            listView.setDividerHeight(1);
            listView.setAdapter(arrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Because the list was built from this array in order, the tapped position
                        // picks the matching coupon object; its title then labels the button.
                        mCouponObject = (JSONObject) mCouponArray.get(position);
                        mBtnUseCoupon.setText(CustomHandleJson.getJsonString(mCouponObject, "title", LOG_TAG));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        CustomLog.error(LOG_TAG, "Json error");
                    }


                    materialDialog.dismiss();
                }
            });

            materialDialog.setTitle("请选择操作方式");
            materialDialog.setContentView(listView);
            materialDialog.show();

        }


        private void handleGetCouponResult(String resulText) {

            // The server answers with a JSON string, so the quotes are part of the compared text;
            // with no coupons the button stays hidden.
            if (resulText.equals("\"NORESULT\"")) return;

            // The button is shown before parsing; if parsing fails, mCouponList may stay null, and
            // the click handler checks for that.
            mBtnUseCoupon.setVisibility(View.VISIBLE);

            try {
                // Both the array and the title list are rebuilt from scratch, replacing any
                // earlier reply.
                mCouponArray = new JSONArray(resulText);
                mCouponList = new ArrayList<String>();
                for (int i = 0; i < mCouponArray.length(); i++) {
                    JSONObject object = (JSONObject) mCouponArray.get(i);
                    mCouponList.add(CustomHandleJson.getJsonString(object, "title", LOG_TAG));
                }


            } catch (JSONException e) {
                e.printStackTrace();
                CustomLog.error(LOG_TAG, "result string is not a correct json string");
            }


        }


        /**
         * Clears the loaded and chosen coupon so that no stale cid is sent with the next payment.
         */
        private void resetCouponData() {
            mCouponList = null;
            mCouponArray = null;
            mCouponObject = null;

            mBtnUseCoupon.setVisibility(View.INVISIBLE);
            mBtnUseCoupon.setText("使用优惠券");

        }




        private void sendMsgToServer(final int msg_type, final String amount, final String order_sn, final String amount_time) {

            // This check runs on the calling thread so the toast can be shown; when offline no
            // thread is started and no reply ever reaches the Handler.
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }

            // Every request gets its own thread and its own client, so the place-order and coupon
            // requests started together run in parallel.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String result_str = null;
                    Message t_msg = new Message();

                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        // Apache HttpClient timeouts: 1000 ms to get a pooled connection, 3000 ms
                        // to connect, and 20000 ms waiting for data.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);

                        HttpPost t_httppost = null;
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

                        // Only the PAY and RECHARGE branches use amount and order_sn, and only the
                        // coupon branch uses amount_time; the other callers pass empty strings.
                        switch (msg_type) {
                            case MSG_TYPE_PLACE_ORDER:
                                t_msg.what = HANDLER_MSG_PLACEORDER;
                                t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
                                t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                                t_nameValuePair.add(new BasicNameValuePair("car_id", CustomHandleJson.getJsonString(mJsonObject, "car_id", LOG_TAG)));
                                t_nameValuePair.add(new BasicNameValuePair("start_time", mStartTime));
                                t_nameValuePair.add(new BasicNameValuePair("stop_time", mEndTime));
                                t_httppost = new HttpPost("https://www.rental-service.example/app.php/Order/doPlaceOrder");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                break;

                            case MSG_TYPE_PAY_ORDER:
                                t_msg.what = HANDLER_MSG_PAYALIPAY;
                                t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
                                t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                                t_nameValuePair.add(new BasicNameValuePair("amount", amount));
                                t_nameValuePair.add(new BasicNameValuePair("pay_way", "Alipay"));
                                t_nameValuePair.add(new BasicNameValuePair("order_sn", order_sn));
                                // The coupon id is sent only when one was picked from the list
                                // after the last time change.
                                if (mCouponObject != null)
                                    t_nameValuePair.add(new BasicNameValuePair("cid", CustomHandleJson.getJsonString(mCouponObject, "cid", LOG_TAG)));

                                t_httppost = new HttpPost("https://www.rental-service.example/app.php/Pay/doPayRental");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                break;

                            case MSG_TYPE_REFRESH_USERINFO:
                                t_msg.what = HANDLER_MSG_REFRESH_USERINFO;
                                t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
                                t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                                t_httppost = new HttpPost("https://www.rental-service.example/app.php/Member/doGetMember");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                break;

                            case MSG_TYPE_RECHARGE_OK:
                                t_msg.what = HANDLER_MSG_RECHARGE_OK;
                                t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
                                t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                                t_nameValuePair.add(new BasicNameValuePair("amount", amount));
                                t_nameValuePair.add(new BasicNameValuePair("pay_way", "Alipay"));
                                t_nameValuePair.add(new BasicNameValuePair("order_sn", order_sn));
                                t_httppost = new HttpPost("https://www.rental-service.example/app.php/Pay/doRechargeReturn");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                break;

                            case MSG_TYPE_GET_AVAILABLECOUPON:
                                t_msg.what = HANDLER_MSG_GET_AVAILABLECOUPON;
                                t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                                t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                                t_nameValuePair.add(new BasicNameValuePair("amount_time", amount_time));
                                t_httppost = new HttpPost("https://www.rental-service.example/app.php/Member/doGetAvailableCoupon/");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                break;

                            default:

                                break;

                        }

                        // The whole body is read into one string, which the Handler then compares
                        // against the quoted status words or parses as JSON.
                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                        result_str = CustomHandleJson.getStringFromBufferReader(reader).toString();

                        t_msg.obj = result_str;

                    } catch (SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";

                    } catch (Exception e) {
                        e.printStackTrace();
                        // no result to handle, so the handler must not parse the empty message
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    }


                    // mHandler is nulled in onDestroy, so this check decides whether a late reply
                    // is delivered or only logged.
                    if (mHandler != null) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null");
                    }

                } //run
            });

            thread.start();
        }









        private void handlePlaceOrderResult(String result) {

            // Status replies are JSON strings compared with their quote characters; anything else
            // is treated as an order object.
            if (result.equals("\"T_FAIL\"") || result.equals("\"NORESULT\"")) {

                Toast.makeText(getActivity(), "对不起，服务器正忙，请稍后重试", Toast.LENGTH_SHORT).show();

            } else {
                // The server rejects the period because it overlaps a booked one; the status stays
                // at QUERY.
                if (result.equals("\"DATETIME_DISABLE_ERROR\"")) {
                    Toast.makeText(getActivity(), "该时间段已被租掉", Toast.LENGTH_SHORT).show();


                } else {
                    try {
                        mOrderJsonObject = new JSONObject(result);
                        // payable only once the answer is an order
                        mCurrentStatus = STATUS_CANPAY;
                        mBtnConfirm.setText("立即付款");
                        // Start and stop come back as numbers that CalendarUtil turns into the
                        // shown duration text.
                        long starttime = Long.parseLong(CustomHandleJson.getJsonString(mOrderJsonObject, "start_time", LOG_TAG));
                        long endtime = Long.parseLong(CustomHandleJson.getJsonString(mOrderJsonObject, "stop_time", LOG_TAG));

                        String diff_time = CalendarUtil.getDiffTimeString(starttime, endtime);
                        mTotalTime.setText(diff_time);

                        float unit_price = Float.parseFloat(CustomHandleJson.getJsonString(mOrderJsonObject, "unit_price", LOG_TAG));
                        float discount = Float.parseFloat(CustomHandleJson.getJsonString(mOrderJsonObject, "discount", LOG_TAG));
                        float insure = Float.parseFloat(CustomHandleJson.getJsonString(mOrderJsonObject, "insure", LOG_TAG));


                        // Rent shown is unit_price plus discount, for example 300 + 50 gives
                        // "350.0" and the label "350.0元".
                        String rent_price = "" + (unit_price + discount); //租金
                        mRentPrice.setText(rent_price + "元");
                        mInsurePrice.setText(insure + "元");


                        // The addition runs left to right before the text is joined, so 300.0 +
                        // 20.0 shows "320.0元" as the amount to pay.
                        mTotalPrice.setText(unit_price + insure + "元");//总共 及需要付款
                        String discountDesc = CustomHandleJson.getJsonString(mOrderJsonObject, "discountDesc", LOG_TAG);

                        // The literal text "null" is treated like an empty description and hides
                        // the discount row.
                        if (discountDesc.equals("") || discountDesc.equals("null")) {
                            mRelativeDiscount.setVisibility(View.GONE);
                        } else {
                            mDiscountDescribe.setText(discountDesc);
                            mDiscountPrice.setText("-" + discount + "元");
                            mRelativeDiscount.setVisibility(View.VISIBLE);
                        }

                        // Saved so that tryToRecoveryViewData can show the same figures after the
                        // view is rebuilt.
                        mRemberTotalTime = diff_time;
                        mRemberRentPrice = rent_price + "元";
                        mRemberInsurePrice = insure + "元";
                        mRemberDisText = discountDesc;
                        mRemberDisPrice = "-" + discount + "元";
                        mRemberTotalPrice = unit_price + insure + "元";

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "对不起，服务器正忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }


        private void setSelectedTimeToTextView() {
            // By the time the picker returns, this key is expected to hold the picked date entity;
            // a null result is logged and ignored.
            SelectedDateEntity dateEntity = (SelectedDateEntity) IntentHelper.getObjectForKey("select_time");

            if (dateEntity == null) {
                CustomLog.error(LOG_TAG, "setSelectedTimeToTextView, error ------------");
                return;
            }


            String t_string = "";

            // An empty date or hour falls back to the current date or hour captured in
            // onCreateView, so the text always has the yyyy-MM-dd HH:mm form.
            if (!dateEntity.getSelectedDate().equals("")) {
                t_string += dateEntity.getSelectedDate();
            } else {
                t_string += mCurrentDateStr;
            }

            if (!dateEntity.getSelectedHour().equals("")) {
                t_string += " " + dateEntity.getSelectedHour();
            } else {
                t_string += " " + mCurrentHourStr;
            }

            // The entity type decides which button and which remembered field get the text; any
            // other type changes neither.
            if (dateEntity.getEntityType().equals("type_set_start_time")) {
                mRemberStartTime = t_string;
                mBtnStartTime.setText(t_string);
            } else if (dateEntity.getEntityType().equals("type_set_end_time")) {
                mRemberEndTime = t_string;
                mBtnEndTime.setText(t_string);
            }
        }





        private void queryPriceOrPay(int currentStatus) {

            // checkRentTime also fills mStartTime and mEndTime, which the order request and
            // getAvailableCoupon depend on, so it must run first.
            if (!checkRentTime()) return;

            switch (currentStatus) {
                case STATUS_QUERY: //查询租价
                    // The order and coupon requests go out together; their replies come back
                    // separately through the Handler.
                    sendMsgToServer(MSG_TYPE_PLACE_ORDER, "", "", "");
                    getAvailableCoupon();
                    break;
                case STATUS_CANPAY: //立即付款

                    double unit_price = Double.parseDouble(CustomHandleJson.getJsonString(mOrderJsonObject, "unit_price", LOG_TAG));
                    double insure = Double.parseDouble(CustomHandleJson.getJsonString(mOrderJsonObject, "insure", LOG_TAG));
                    double enable_deposid = Double.parseDouble(LoginInfo.getInstance().getEnable_deposid());
                    double unenable_deposid = Double.parseDouble(LoginInfo.getInstance().getUnenable_deposid());


                    // Payment needs unit_price + insure within the usable balance and a frozen
                    // deposit of at least 2000; for example 300 + 20 against a balance of 250
                    // opens the recharge dialog.
                    if ((unit_price + insure) > enable_deposid || unenable_deposid < 2000) {
                        //抛出充值对话框

                        String msg_str = "";
                        // When both limits fail, the deposit message wins.
                        if (unenable_deposid < 2000) {
                            msg_str = "您的违章押金不足 2000 元，请先到平台进行充值";
                        } else {
                            msg_str = "您的可用余额不足，请先到平台进行充值";
                        }
                        rechargeDialog(msg_str);

                    } else {
                        // Only after both balance checks pass does the user see the confirmation
                        // dialog that sends the payment.
                        buildConfirmDialogThenShow(CustomHandleJson.getJsonString(mOrderJsonObject, "order_sn", LOG_TAG), unit_price, insure);
                    }

                    break;
                case STATUS_HAVEPAY:
                    Toast.makeText(getActivity(), "您已付款，不能重复付款", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }


        }



        private void getAvailableCoupon() {
            CustomLog.debug(LOG_TAG, "mStartTime = " + mStartTime + ", mEndTime = " + mEndTime);
            // The sent amount_time is the difference of the two CalendarUtil timestamps, written
            // as a decimal string.
            long startTime = CalendarUtil.getTimeStamp(mStartTime);
            long endTime = CalendarUtil.getTimeStamp(mEndTime);


            sendMsgToServer(MSG_TYPE_GET_AVAILABLECOUPON, "", "", "" + (endTime - startTime));
        }



        private void rechargeDialog(String msg_str) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg_str);
            builder.setTitle("提示");
            builder.setPositiveButton("现在去充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The recharge gets a fresh order number built from the member id and an
                    // amount of zero, handed to the payment screen under the pay_parcel key.
                    String order_str = BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId());
                    OrderParcel orderParcel = new OrderParcel("平台充值", order_str, 0d);
                    IntentHelper.addObjectForKey("pay_parcel", orderParcel);
                    // The result returns to onActivityResult with REQUEST_CODE_RECHARGE, which
                    // reports the recharge to the server.
                    startActivityForResult(new Intent(getActivity(), ActBelteVia.class), REQUEST_CODE_RECHARGE);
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



        public void buildConfirmDialogThenShow(final String order_sn, final double unit_price, final double insure) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("确认付款，系统将从平台上扣除相关费用，请小心操作，确认支付？");
            builder.setTitle("安全提示");
            builder.setPositiveButton("确认付款", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The amount sent is unit_price + insure as a double string, for example
                    // "320.0", with the order number from the order reply.
                    sendMsgToServer(MSG_TYPE_PAY_ORDER, "" + (unit_price + insure), order_sn, "");
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("取消操作", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getActivity(), "已取消付款", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }



        private Boolean checkRentTime() {
            // The button texts are the single source for the chosen times, in the yyyy-MM-dd HH:mm
            // form set by setSelectedTimeToTextView.
            String startTime = (String) mBtnStartTime.getText();
            String endTime = (String) mBtnEndTime.getText();

            String[] t_start = startTime.split(" ");
            String[] t_end = endTime.split(" ");

            // Equal texts mean a zero-length rental and are rejected before any date parsing.
            if (startTime.equals(endTime)) {
                Toast.makeText(getActivity(), "取车时间和还车时间不能相同", Toast.LENGTH_LONG).show();
                return false;
            } else {
                // These fields are written before the order check, so they hold the last checked
                // times even when validation then fails.
                mStartTime = startTime + ":00"; // yyyy-MM-dd HH:mm:ss
                mEndTime = endTime + ":00";
                // compare two dataime type date
                Date startDate = CalendarUtil.getDateFromHourLevelString(startTime);
                Date endDate = CalendarUtil.getDateFromHourLevelString(endTime);
                // The comparison works at hour level on the minute-form strings; a return time
                // before the pick-up time stops the query.
                if (!CompareUtil.isDate1BeforeDate2(startDate, endDate)) {
                    Toast.makeText(getActivity(), "还车时间不能早于取车时间", Toast.LENGTH_LONG).show();
                    return false;
                } else {

                    // The marker string in the first entry means the car has no blocked days, so
                    // the day scan is skipped.
                    if (!mUnRentDays.get(0).equals("******")) {

                        ArrayList<String> unRentalDayArr = new ArrayList<String>();
                        for (String str_item : mUnRentDays) {
                            // Entries with the text "null" are skipped, and the rest are
                            // reformatted by CalendarUtil so they compare with the day strings
                            // below.
                            if (!"null".equals(str_item))
                                unRentalDayArr.add(CalendarUtil.getFormatDayStrArrFromSrcDayStrArr(str_item));
                        }

                        // Builds the day strings spanned by the date parts of the two times, which
                        // are then matched against the blocked days.
                        ArrayList<String> selected_day_arr = CalendarUtil.getDayLevelStringArrayFromDate(t_start[0], t_end[0]);


                        // Any blocked day inside the chosen span rejects the whole period.
                        for (String day_str : selected_day_arr) {
                            if (unRentalDayArr.contains(day_str)) {
                                Toast.makeText(getActivity(), "取车时间和还车时间之间不能包括不可租时间", Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                    }

                }
            }

            return true;
        }



        private void handlePayAlipayResult(String result) {

            // Only T_OK marks the order paid; any other reply leaves the status at CANPAY so the
            // user can try to pay again.
            if (result.equals("\"T_OK\"")) {

                mCurrentStatus = STATUS_HAVEPAY;

                checkOrderListDialog();
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();

            } else if (result.equals("\"AMOUNT_NOT_ENOUGH\"")) {
                // The two shortage replies match the two limits that queryPriceOrPay checks
                // locally before paying.
                Toast.makeText(getActivity(), "余额不足，请先到平台上充值", Toast.LENGTH_SHORT).show();

            } else if (result.equals("\"FROZEN_AMOUNT_NOT_ENOUGH\"")) {
                Toast.makeText(getActivity(), "押金不足，请先到平台上充值", Toast.LENGTH_SHORT).show();
            }


        }



        private void checkOrderListDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("您已成功支付相关费用，前往订单列表查看订单状态？");
            builder.setTitle("提示");
            builder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This key tells the order list which screen the user came from.
                    IntentHelper.addObjectForKey("actrental_to_renter", "getcarpage");
                    Intent intent = new Intent(getActivity(), ActRenterOrderList.class);
                    startActivity(intent);
                }
            });

            builder.setNegativeButton("暂不查看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();

        }


        private void resetStatus() {
            // Any new time choice forces a fresh price query before payment, because the saved
            // order no longer matches the times.
            mCurrentStatus = STATUS_QUERY;
            mBtnConfirm.setText("查询租价");
        }










        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CODE_SETRENTTIME:
                    // The status is reset before the new time is shown, so the confirm button
                    // reads query again.
                    if (Activity.RESULT_OK == resultCode) {
                        resetStatus();
                        setSelectedTimeToTextView();
                    }
                    break;

                case REQUEST_CODE_RECHARGE: //from recharge dialog return
                    if (Activity.RESULT_OK == resultCode) {
                        Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
                        // The payment screen returns the paid amount and order number as extras,
                        // and these are passed on to the server.
                        sendMsgToServer(MSG_TYPE_RECHARGE_OK, data.getStringExtra("alipay_pay_price"), data.getStringExtra("alipay_order_num"), "");
                    }
                    break;

                case REQUEST_CODE_PAYBACK:
                    if (Activity.RESULT_OK == resultCode) {
                        // The order is marked paid before the request is sent, so a repeat confirm
                        // tap shows the already-paid toast.
                        mCurrentStatus = STATUS_HAVEPAY;
                        sendMsgToServer(MSG_TYPE_PAY_ORDER, "", "", "");
                    }
                    break;

                default:
                    break;
            }
        }





        @Override
        public void onDestroy() {
            super.onDestroy();

            if (mHandler != null) {
                // Passing null removes every pending message and callback, so no reply is handled
                // after destruction.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }

            // Nulling the field makes the worker threads' null check drop replies that finish
            // later.
            mHandler = null;
        }
    }
}
