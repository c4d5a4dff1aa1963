/*
 * Shows one rental order to the car owner as a four-step progress page and lets the owner accept
 * or refuse the order and confirm the car's return. Order data comes from a JSON object handed
 * over through IntentHelper under "order_info", and its "flag" value picks which step sections,
 * buttons, status texts and checkmark images are shown. Network calls run on plain background
 * threads that post form-encoded requests carrying the login id and password, then pass the raw
 * response body to a main-thread Handler as a Message. The Handler maps each Message type to a
 * toast and a view update. For flag 5, or after a confirmed return, it queries the pick-up status
 * and redraws the steps from the reply.
 */
package order.owner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import constants.HandlerMsgType;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONObject;

import superclass.ActSuper;

import util.BitmapLruCache;
import util.CalendarUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * The view fields are bound once in initOtherItem and afterwards changed only by the status
 * methods, setStatu5View and the Handler, all of which run on the main thread.
 */
public class ActOrderOwnerModel extends ActSuper
{
    /**
     * Tag for CustomLog and for CustomHandleJson lookups; getName gives the fully qualified class
     * name.
     */
    private final String LOG_TAG = ActOrderOwnerModel.class.getName();

    /**
     * Step 1 accept button. Its clicks and those of mCon1BtnRefuse go to postMessageToServer, and
     * most status views hide both once the order is decided.
     */
    private FButton mCon1BtnAccept;
    private FButton mCon1BtnRefuse;
    /**
     * Step 1 text shown in place of the two buttons once the order is accepted, refused or
     * cancelled.
     */
    private TextView mCon1Status;
    /**
     * Step 2 section; status4 shows it only when its flag argument is true.
     */
    private RelativeLayout mCon2Content;
    private TextView mCon2Status;

    /**
     * Step 3 section holding the owner's confirm-return button, made visible by the
     * MEMBER_RETURNED and OWNER_RETURNED replies.
     */
    private RelativeLayout mCon3Content;
    private FButton mCon3BtnConRet;
    private TextView mCon3Status;
    private RelativeLayout mCon4Content;
    /**
     * State icons of the four steps; a step is marked done by swapping in the checkmark mipmap.
     */
    private ImageView mStep1Img, mStep2Img, mStep3Img, mStep4Img;

    /**
     * Main-thread Handler that receives every background result. onDestroy sets it to null so that
     * late threads log instead of posting.
     */
    private Handler mHandler;
    /**
     * Volley queue used only by mImageLoader to fetch the car thumbnail, with images cached
     * through BitmapLruCache.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Order JSON read in initTopItemAndStep1. The background threads read "id" and "order_sn" from
     * it when building requests, so it must be set before any button click or status query.
     */
    private JSONObject mJsonObject;
    /**
     * Local action codes passed to postMessageToServer to pick the endpoint. They are not Handler
     * message types, which come from HandlerMsgType.
     */
    private final static int MSG_ACCEPT_ORDER = 0;
    private final static int MSG_REFUSE_ORDER = 1;

    private final static int MSG_CONRET_CAR = 2;
    /**
     * Raw reply from the pick-up status query, quotes included, stored by the Handler just before
     * setStatu5View reads it.
     */
    private String mStep5ResultStr;

    // see jsonobject parameter "flag"
    private int mOrderStatusFlag;

    /**
     * The call order matters: the Handler must exist before any thread can post, and the views
     * must be bound and the flag parsed before resetOtherItem draws the state.
     */
    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);

        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.act_ownerorder_model);
        initHandler();

        initOtherItem();
        initTopItemAndStep1();
        resetOtherItem(mOrderStatusFlag);
    }

    /**
     * Clears queued messages and drops the Handler so that results arriving after the page closes
     * are not handled.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Passing null to removeCallbacksAndMessages removes every pending callback and message,
        // whatever its token.
        if ( mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        else  CustomLog.error(LOG_TAG, "warning, mHandler is null");
        // Threads that are still running see null here and log through CustomLog.error instead of
        // sending.
        mHandler = null;
    }

    /**
     * Fills the header and the step 1 details from the order JSON and sets mOrderStatusFlag; it
     * runs once, from onCreate.
     */
    private void initTopItemAndStep1()
    {
        // Every later order field read in this class goes through this object.
        mJsonObject = (JSONObject) IntentHelper.getObjectForKey("order_info");

        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());

        // "flag" is delivered as a string and parsed to int, so a non-numeric value throws
        // NumberFormatException from onCreate.
        mOrderStatusFlag = Integer.parseInt(CustomHandleJson.getJsonString(mJsonObject, "flag", LOG_TAG));

        // top
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.order_owner_detail_carthumb);
        JSONObject object = CustomHandleJson.getJsonObject(mJsonObject, "cover", LOG_TAG);
        // The thumbnail address is a fixed host followed by the "list_pic" path taken from the
        // "cover" object.
        String img_url = "http://www.rental.example" + CustomHandleJson.getJsonString(object, "list_pic", LOG_TAG);
        imageView.setImageUrl(img_url, mImageLoader);
        // NetworkImageView shows this resource while no loaded image is available.
        imageView.setDefaultImageResId(R.mipmap.car_owner_defaultcar);

        TextView carBrand = (TextView) findViewById(R.id.order_owner_detail_carbrand);
        TextView orderCode = (TextView)findViewById(R.id.order_owner_detail_ordercode);
        TextView orderTime = (TextView)findViewById(R.id.order_owner_detail_ordertime);
        TextView totalTime = (TextView)findViewById(R.id.order_owner_detail_totaltime);

        // Shows the brand followed by the renter's phone number in parentheses.
        carBrand.setText(CustomHandleJson.getJsonString(mJsonObject, "brand", LOG_TAG) + "(租客手机号 : " + CustomHandleJson.getJsonString(mJsonObject, "member_phone", LOG_TAG) + ")");
        orderCode.setText("订单号:" + CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG));

        // Integer.parseInt bounds create_time to the int range before it is widened to long.
        // start_time and stop_time use Long.parseLong and have no such bound.
        long order_time = Integer.parseInt(CustomHandleJson.getJsonString(mJsonObject, "create_time", LOG_TAG));
        orderTime.setText("下单时间:" + CalendarUtil.getTimeStrFromTimestamp(order_time));
        long starttime = Long.parseLong(CustomHandleJson.getJsonString(mJsonObject, "start_time", LOG_TAG));
        long endtime = Long.parseLong(CustomHandleJson.getJsonString(mJsonObject, "stop_time", LOG_TAG));
        // The duration text is computed once and reused for both the header and step 1.
        String diff_time = CalendarUtil.getDiffTimeString(starttime, endtime);
        totalTime.setText("租用总时长:" + diff_time);

        // step 1
        TextView start_time = (TextView) findViewById(R.id.orderowner_step1_detail_starttime);
        TextView end_time = (TextView) findViewById(R.id.orderowner_step1_detail_returntime);
        TextView total_time = (TextView) findViewById(R.id.orderowner_step1_detail_totaltime);
        TextView rent_price = (TextView) findViewById(R.id.orderowner_step1_detail_rentprice);
        TextView oil_type = (TextView) findViewById(R.id.orderowner_step1_detail_oiltype);
        TextView total_price = (TextView) findViewById(R.id.orderowner_step1_detail_allprice);

        start_time.setText(CalendarUtil.getTimeStrFromTimestamp(starttime));
        end_time.setText(CalendarUtil.getTimeStrFromTimestamp(endtime));
        total_time.setText(diff_time);
        // unit_price is shown as received with a currency suffix; it is never parsed as a number.
        String rent_price_str = CustomHandleJson.getJsonString(mJsonObject, "unit_price", LOG_TAG);
        rent_price.setText(rent_price_str + "元");

        // Only the exact string "1" selects the first oil text; any other value, including "0",
        // selects the mileage text.
        if (CustomHandleJson.getJsonString(mJsonObject, "oil_pay", LOG_TAG).equals("1"))
            oil_type.setText("按原油位还车");
        else
            oil_type.setText("按里程计算");

        // No arithmetic is done here: unit_price "300" and insure "50" yield the text "300+50元".
        String total_price_str = rent_price_str + "+" + CustomHandleJson.getJsonString(mJsonObject, "insure", LOG_TAG) + "元";
        total_price.setText(total_price_str);
    }

    /**
     * Binds the step views and wires one shared click listener. It must run before resetOtherItem,
     * because every status method writes to these fields.
     */
    private void initOtherItem()
    {
        mStep1Img = (ImageView) findViewById(R.id.orderowner_step1_stateimg);
        mStep2Img = (ImageView) findViewById(R.id.orderowner_step2_stateimg);
        mStep3Img = (ImageView) findViewById(R.id.orderowner_step3_stateimg);
        mStep4Img = (ImageView) findViewById(R.id.orderowner_step4_stateimg);

        // Steps 2 to 4 are toggled as whole containers. Step 1 has no container field, so this
        // class never hides it.
        mCon2Content = (RelativeLayout) findViewById(R.id.orderowner_step2_content);
        mCon3Content = (RelativeLayout) findViewById(R.id.orderowner_step3_content);
        mCon4Content = (RelativeLayout) findViewById(R.id.orderowner_step4_content);

        // step 1
        mCon1BtnAccept = (FButton) findViewById(R.id.orderowner_step1_accept);
        mCon1BtnRefuse = (FButton)findViewById(R.id.orderowner_step1_refuse);
        mCon1Status = (TextView)findViewById(R.id.orderowner_step1_status);

        // step 2
        mCon2Status = (TextView)findViewById(R.id.orderowner_step2_status);

        // step 3
        mCon3BtnConRet = (FButton)findViewById(R.id.orderowner_step3_conret);
        mCon3Status = (TextView)findViewById(R.id.orderowner_step3_status);

        // One listener serves all three buttons and dispatches on the view id.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The buttons stay enabled while a request runs, so each tap starts its own thread
                // and request.
                switch (v.getId())
                {
                    case R.id.orderowner_step1_accept:
                        postMessageToServer(MSG_ACCEPT_ORDER);
                        break;
                    case R.id.orderowner_step1_refuse:
                        postMessageToServer(MSG_REFUSE_ORDER);
                        break;
                    case R.id.orderowner_step3_conret:
                        postMessageToServer(MSG_CONRET_CAR);
                        break;
                }
            }
        };

        mCon1BtnAccept.setOnClickListener(onClickListener);
        mCon1BtnRefuse.setOnClickListener(onClickListener);
        mCon3BtnConRet.setOnClickListener(onClickListener);

    }

    /**
     * Draws the step sections for the order flag. Flag 5 is the only case that needs the server,
     * and its view is drawn later, when the reply arrives.
     */
    private void resetOtherItem(int statusFlag)
    {
        // For example, flag 4 calls status4 with true: step 1 is marked done, step 2 says the
        // renter has not picked up yet, and steps 3 and 4 are hidden.
        switch (statusFlag)
        {
            case 2:
                status2();
                break;
            case 4:
                status4("您已接受订单", true);
                break;
            case 5:
                loadStatus5Info();
                break;
            case 7:
                status7();
                break;
            case 8:
                status8();
                break;
            case 9:
                status9();
                break;
            case 10:
                status10();
                break;
            // Any other flag leaves the layout as inflated.
            default:
                break;
        }
    }


    /**
     * Flag 2 keeps the step 1 buttons active and hides steps 2 to 4, so the owner can only accept
     * or refuse.
     */
    private void status2()
    {
        mCon2Content.setVisibility(View.GONE);
        mCon3Content.setVisibility(View.GONE);
        mCon4Content.setVisibility(View.GONE);
    }

    /**
     * Shared by flag 4 and by the accept and refuse replies. status is the step 1 text, and flag
     * decides whether step 2 is shown.
     */
    private void status4(String status, Boolean flag)
    {
        mCon1Status.setVisibility(View.VISIBLE);
        mCon1Status.setText(status);
        mCon1BtnAccept.setVisibility(View.GONE);
        mCon1BtnRefuse.setVisibility(View.GONE);
        mStep1Img.setImageResource(R.mipmap.order_checkmark);

        // true, after an accept, shows step 2 waiting for the renter; false, after a refusal,
        // hides it.
        if ( flag)
        {
            mCon2Content.setVisibility(View.VISIBLE);
            mCon2Status.setText("租客还没确认取车");
        }
        else  mCon2Content.setVisibility(View.GONE);

        mCon3Content.setVisibility(View.GONE);
        mCon4Content.setVisibility(View.GONE);
    }

    /**
     * Asks the server whether the renter has picked up or returned the car, then lets the Handler
     * redraw the steps through setStatu5View. It is called for flag 5 and after a successful owner
     * return.
     */
    private void loadStatus5Info()
    {
        // Without a connection only a toast is shown, and the steps stay as they were.
        if ( !NetWorkInfo.getInstance().isNetWorkConnected(this))
        {
            Toast.makeText(ActOrderOwnerModel.this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            return;
        }

        // start to get car status
        new Thread(new Runnable(){
            @Override
            public void run() {
                HttpParams httpParams;
                // The Message is built before the try so that it is sent on every path. After an
                // exception other than a timeout, its what stays 0 and its obj stays null.
                Message t_msg = new Message();
                try {
                    httpParams = new BasicHttpParams();
                    // Allows 1 s to get a pooled connection and 3 s to connect; after 20 s without
                    // data a read raises SocketTimeoutException.
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);

                    List<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    // Credentials travel as form fields with every request. "oid" is the order's
                    // "id", not its "order_sn".
                    t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                    t_nameValuePair.add(new BasicNameValuePair("oid", CustomHandleJson.getJsonString(mJsonObject, "id", LOG_TAG)));
                    HttpPost t_httppost = new HttpPost("https://www.rental.example/app.php/Order/doGetCollectCarStatus");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                    // This runs on the worker thread because a blocking network call is not
                    // allowed on Android's main thread.
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    // The whole body is kept as one string, so a JSON string reply keeps its
                    // surrounding quotes, which the comparisons in setStatu5View expect.
                    String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                    t_msg.what = HandlerMsgType.ORDER_LOAD_STEP5_INFO;
                    t_msg.obj = result_str;
                }
                catch (SocketTimeoutException e) {
                    // A timeout replaces the message type, so the Handler only shows this text as
                    // a toast.
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // mHandler may have been cleared by onDestroy while the request was running.
                if ( mHandler != null)
                    mHandler.sendMessage(t_msg);
                else  CustomLog.error(LOG_TAG, "mHandler is null 111");
            }
        }).start();
    }


    /**
     * Redraws steps 1 to 4 from the status reply. Each known reply sets its own combination, and
     * an unmatched reply changes nothing.
     */
    private void setStatu5View()
    {
        CustomLog.debug(LOG_TAG, "setStatu5View, mStep5ResultStr = " + mStep5ResultStr);
        // Replies are compared as JSON string literals, quotes included: the quoted body
        // "CAR_COLLECTED" matches, while the bare word would not.
        if ( mStep5ResultStr.equals("\"CAR_COLLECTED\""))
        {
            // Picked up: steps 1 and 2 are checked, step 2 keeps its current visibility, and steps
            // 3 and 4 are hidden.
            mCon1BtnAccept.setVisibility(View.GONE);
            mCon1BtnRefuse.setVisibility(View.GONE);
            mCon1Status.setVisibility(View.VISIBLE);
            mCon1Status.setText("您已接受订单");
            mStep1Img.setImageResource(R.mipmap.order_checkmark);

            mCon2Status.setText("租客已确认取车");
            mStep2Img.setImageResource(R.mipmap.order_checkmark);
            mCon3Content.setVisibility(View.GONE);

            mCon4Content.setVisibility(View.GONE);
        }
        else if ( mStep5ResultStr.equals("\"CAR_NOT_COLLECTED\""))
        {
            // Not picked up yet: step 1 gets the same state as above, and the step 2 text changes
            // but its icon is left unchecked.
            mCon1BtnAccept.setVisibility(View.GONE);
            mCon1BtnRefuse.setVisibility(View.GONE);
            mCon1Status.setVisibility(View.VISIBLE);
            mCon1Status.setText("您已接受订单");
            mStep1Img.setImageResource(R.mipmap.order_checkmark);

            mCon2Status.setText("租客还没确认取车");
            mCon3Content.setVisibility(View.GONE);
            mCon4Content.setVisibility(View.GONE);
        }
        else if ( mStep5ResultStr.equals("\"MEMBER_RETURNED\""))
        {
            // Renter returned: step 3 appears with its confirm-return button so the owner can
            // finish.
            mCon1BtnAccept.setVisibility(View.GONE);
            mCon1BtnRefuse.setVisibility(View.GONE);
            mCon1Status.setVisibility(View.VISIBLE);
            mCon1Status.setText("您已接受订单");
            mStep1Img.setImageResource(R.mipmap.order_checkmark);

            mCon2Status.setText("租客已确认还车");
            mStep2Img.setImageResource(R.mipmap.order_checkmark);
            mCon3Content.setVisibility(View.VISIBLE);
            mCon4Content.setVisibility(View.GONE);
        }
        else if ( mStep5ResultStr.equals("\"OWNER_RETURNED\""))
        {
            // Owner already confirmed: step 3 swaps its button for a status text and gets a
            // checkmark, while step 4 is left as it was.
            mCon1BtnAccept.setVisibility(View.GONE);
            mCon1BtnRefuse.setVisibility(View.GONE);
            mCon1Status.setVisibility(View.VISIBLE);
            mCon1Status.setText("您已接受订单");
            mStep1Img.setImageResource(R.mipmap.order_checkmark);

            mCon2Status.setText("租客已确认还车");
            mStep2Img.setImageResource(R.mipmap.order_checkmark);
            mCon3Content.setVisibility(View.VISIBLE);

            mCon3BtnConRet.setVisibility(View.GONE);
            mCon3Status.setVisibility(View.VISIBLE);
            mCon3Status.setText("您已确认还车");
            mStep3Img.setImageResource(R.mipmap.order_checkmark);
        }
        else if ( mStep5ResultStr.equals("\"UNKNOWN_STATUS\""))
        {
            // Error replies hide steps 2 to 4 and only log; the step 1 buttons are left untouched.
            mCon2Content.setVisibility(View.GONE);
            mCon3Content.setVisibility(View.GONE);
            mCon4Content.setVisibility(View.GONE);

            CustomLog.error(LOG_TAG, "+++ UNKNOWN_STATUS");
        }
        else if ( mStep5ResultStr.equals("\"AUTHENICATION_ERROR\""))
        {
            mCon2Content.setVisibility(View.GONE);
            mCon3Content.setVisibility(View.GONE);
            mCon4Content.setVisibility(View.GONE);

            CustomLog.error(LOG_TAG, "+++ AUTHENICATION_ERROR");
        }
    }

    /**
     * Flag 7 puts checkmarks on all four steps. Section visibility is left as inflated, and
     * mCon1Status is not changed.
     */
    private void status7()
    {
        mCon1BtnAccept.setVisibility(View.GONE);
        mCon1BtnRefuse.setVisibility(View.GONE);
        mStep1Img.setImageResource(R.mipmap.order_checkmark);
        mCon2Status.setText("租客已确认还车");
        mStep2Img.setImageResource(R.mipmap.order_checkmark);
        mCon3BtnConRet.setVisibility(View.GONE);
        mCon3Status.setVisibility(View.VISIBLE);
        mCon3Status.setText("您已确认还车");
        mStep3Img.setImageResource(R.mipmap.order_checkmark);
        mStep4Img.setImageResource(R.mipmap.order_checkmark);
    }

    /**
     * Flag 8 is a refused order: only step 1 remains, showing its status text.
     */
    private void status8()
    {
        mCon1Status.setVisibility(View.VISIBLE);
        mCon1Status.setText("您已拒绝订单");
        mCon1BtnAccept.setVisibility(View.GONE);
        mCon1BtnRefuse.setVisibility(View.GONE);
        mCon2Content.setVisibility(View.GONE);
        mCon3Content.setVisibility(View.GONE);
        mCon4Content.setVisibility(View.GONE);
    }

    /**
     * Flag 9 uses the same layout as flag 8, with the automatic cancellation text.
     */
    private void status9()
    {
        mCon1Status.setVisibility(View.VISIBLE);
        mCon1Status.setText("由于您超过半小时没有处理订单，系统已自动取消订单");
        mCon1BtnAccept.setVisibility(View.GONE);
        mCon1BtnRefuse.setVisibility(View.GONE);
        mCon2Content.setVisibility(View.GONE);
        mCon3Content.setVisibility(View.GONE);
        mCon4Content.setVisibility(View.GONE);
    }

    /**
     * Flag 10 matches the OWNER_RETURNED view but explicitly hides step 4, whose icon stays
     * unchecked.
     */
    private void status10()
    {
        mCon1Status.setVisibility(View.VISIBLE);
        mCon1Status.setText("您已接受订单");
        mCon1BtnAccept.setVisibility(View.GONE);
        mCon1BtnRefuse.setVisibility(View.GONE);
        mStep1Img.setImageResource(R.mipmap.order_checkmark);

        mCon2Status.setText("租客已确认还车");
        mStep2Img.setImageResource(R.mipmap.order_checkmark);
        mCon3BtnConRet.setVisibility(View.GONE);
        mCon3Status.setVisibility(View.VISIBLE);
        mCon3Status.setText("您已确认还车");
        mStep3Img.setImageResource(R.mipmap.order_checkmark);
        mCon4Content.setVisibility(View.GONE);
    }

    // 拒绝订单、接受订单 或 确认还车
    private void postMessageToServer(int msg_type)
    {
        // One worker thread is started per click. msg_type selects both the endpoint and the
        // Handler message type the reply is tagged with.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpParams httpParams;
                // Created before the try so that a reply, a timeout or a failure each still
                // produces exactly one Message.
                Message t_msg = new Message();
                try {
                    httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);

                    HttpPost t_httppost = null;

                    List<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    // Accept and refuse identify the order by "order_sn", while the return
                    // endpoint sends "oid" taken from "id".
                    switch(msg_type)
                    {
                        case MSG_ACCEPT_ORDER:
                            t_msg.what = HandlerMsgType.ORDER_OWNER_ACCEPT_ORDER;
                            t_httppost = new HttpPost("https://www.rental.example/app.php/Order/doOwnerAcceptOrder");
                            t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
                            t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                            t_nameValuePair.add(new BasicNameValuePair("order_sn", CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));

                            break;
                        case MSG_REFUSE_ORDER:
                            t_msg.what = HandlerMsgType.ORDER_OWNER_REFUSE_ORDER;
                            t_httppost = new HttpPost("https://www.rental.example/app.php/Order/doOwnerRejectOrder");
                            t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
                            t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                            t_nameValuePair.add(new BasicNameValuePair("order_sn", CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));

                            break;
                        case MSG_CONRET_CAR:
                            t_msg.what = HandlerMsgType.ORDER_OWNER_RETURNCAR;
                            t_httppost = new HttpPost("https://www.rental.example/app.php/Order/doOwnerReturnCar");
                            t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
                            t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                            t_nameValuePair.add(new BasicNameValuePair("oid", CustomHandleJson.getJsonString(mJsonObject, "id", LOG_TAG)));
                            break;
                    }
                    // Form-encodes the collected fields as the request body.
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                    // Raw body with its quotes included; the Handler compares it with "\"T_OK\"".
                    t_msg.obj = result_str;
                }
                catch (SocketTimeoutException e) {
                    // A timeout overrides the action type set in the switch, so the Handler shows
                    // a toast instead of treating the reply as a failed action.
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Same null check as in loadStatus5Info, for threads that outlive the page.
                if ( mHandler != null)
                    mHandler.sendMessage(t_msg);
                else CustomLog.error(LOG_TAG, "mHandler is null 222");
            }
        });

        thread.start();
    }

    /**
     * Creates the Handler through which every background result comes back.
     */
    private void initHandler()
    {
        // The no-argument constructor binds to the looper of the calling thread, here the main
        // thread running onCreate, so handleMessage may touch views.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Logs every message body, including timeout texts.
                CustomLog.debug(LOG_TAG, "+++++++++ result_str = " + msg.obj);
                switch (msg.what)
                {
                    // Any reply other than the quoted T_OK, including null after a failure, counts
                    // as a failure and shows the retry toast.
                    case HandlerMsgType.ORDER_OWNER_RETURNCAR:  // 车主确认还车
                        if ("\"T_OK\"".equals(msg.obj)) {
                            Toast.makeText(ActOrderOwnerModel.this, "还车成功", Toast.LENGTH_SHORT).show();
                            // After a successful return the page re-queries the pick-up status, so
                            // step 3 is redrawn from the server's answer.
                            loadStatus5Info();
                        } else {
                            Toast.makeText(ActOrderOwnerModel.this, "还车失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case HandlerMsgType.ORDER_OWNER_ACCEPT_ORDER:  // 车主确认接受订单
                        if ("\"T_OK\"".equals(msg.obj)) {
                            Toast.makeText(ActOrderOwnerModel.this, "成功接受订单", Toast.LENGTH_SHORT).show();
                            // Accepted: draws the same layout as flag 4 locally, without asking
                            // the server again.
                            status4("您已接受订单", true);
                        } else {
                            Toast.makeText(ActOrderOwnerModel.this, "接受订单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case HandlerMsgType.ORDER_OWNER_REFUSE_ORDER:  // 车主确认拒绝订单
                        if ("\"T_OK\"".equals(msg.obj)) {
                            Toast.makeText(ActOrderOwnerModel.this, "成功拒绝订单", Toast.LENGTH_SHORT).show();
                            // Refused: step 1 shows the refusal text, and passing false hides step
                            // 2.
                            status4("您已拒绝订单", false);
                        } else {
                            Toast.makeText(ActOrderOwnerModel.this, "拒绝订单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // Only a successful status query reaches this case; its body is stored for
                    // setStatu5View.
                    case HandlerMsgType.ORDER_LOAD_STEP5_INFO:
                        mStep5ResultStr = (String)(msg.obj);
                        setStatu5View();
                        break;

                    // The timeout text prepared by the worker thread is shown as is.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(ActOrderOwnerModel.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

}
