/*
 * Activity that lists the renter's orders under five radio tabs, one per order stage. Choosing a
 * tab stores its index in mSelectedType and starts loadOrderInfo, which posts the member's
 * credentials and a status code to the server on a new thread. The thread then hands the response
 * string to mHandler, tagged with that tab's message code. On the main thread, handleResult drops
 * replies for tabs no longer selected, clears the list and refills AdaRenterOrderList from the
 * JSON array. onResume reloads the current tab, and tapping a row opens the order detail screen
 * for that order.
 */
package order.renter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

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

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;

public class ActRenterOrderList extends ActSuper {
    private final String LOG_TAG = ActRenterOrderList.class.getName();

    private AdaRenterOrderList mAdaRenterOrderList; //租客订单适配器
    private ListView mListView;
    private ArrayList<JSONObject> mOrderList; //列表里的数据
    private JSONArray mJsonArray;   //返回的订单数据
    private Handler mHandler;

    RadioButton mRbtnWaitPay; //待付款
    RadioButton mRbtnWaitGet; //待取车
    RadioButton mRbtnWaitRet; //待消订
    RadioButton mRbtnWaitFinish; //已完成消订
    RadioButton mRbtnWaitCancel; //已取消
    /**
     * Tab indices. handleResult compares them with message codes offset from
     * GET_ORDER_RENTER_WAITPAY, so their order must match the order of those five codes.
     */
    private final int TYPE_WAITPAY = 0;
    private final int TYPE_GETCAR = 1;
    private final int TYPE_RETURNED = 2;
    private final int TYPE_FINISHED = 3;
    private final int TYPE_CANCELED = 4;
    /**
     * Kept across pause and resume, so coming back to the screen reloads the tab last chosen;
     * starts at the wait-pay tab.
     */
    private int mSelectedType = 0; //选择了哪一个

    /**
     * Values for the status form field, matched one to one with the tab indices in loadOrderInfo.
     */
    private final String PROC1 = "PROC1"; //等待支付
    private final String PROC2 = "PROC2"; //支付成功，等待取车
    private final String PROC3 = "PROC3"; //已取车，等待消订
    private final String PROC4 = "PROC4"; //交易成功
    private final String PROC5 = "PROC5"; //交易失败

    @Override
    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_renterorder_list);
        // The handler is created before initAll, so that loads already started while the tabs are
        // set up find it in place.
        initHandler();
        initAll();
    }

    public void onDestroy(){
        super.onDestroy();
        if(mHandler != null) {
            // Passing null drops every pending message and callback, so replies already queued are
            // not handled after destroy. Nulling the field makes load threads that are still
            // running log instead of posting.
            mHandler.removeCallbacksAndMessages(null);
        }
        else{
            CustomLog.error(LOG_TAG,"warning, mHandler is null");
        }
        mHandler = null;
    }

    protected void onResume(){
        super.onResume();
        // Reloads on every return to the screen, so the list reflects the server's current state
        // each time it comes back into view.
        refreshOrderList();
    }

    /**
     * 刷新列表
     */
    private void refreshOrderList(){
        // Each case loads the tab and also checks its button. If that check changes the group's
        // selection, the group listener fires as well and starts a second load for the same tab;
        // handleResult accepts both replies, and whichever arrives last fills the list.
        switch(mSelectedType){
            case TYPE_WAITPAY:
                loadOrderInfo(TYPE_WAITPAY);
                mRbtnWaitPay.setChecked(true);
                break;
            case TYPE_GETCAR:
                loadOrderInfo(TYPE_GETCAR);
                mRbtnWaitGet.setChecked(true);
                break;
            case TYPE_RETURNED:
                loadOrderInfo(TYPE_RETURNED);
                mRbtnWaitRet.setChecked(true);
                break;
            case TYPE_FINISHED:
                loadOrderInfo(TYPE_FINISHED);
                mRbtnWaitFinish.setChecked(true);
                break;
            case TYPE_CANCELED:
                loadOrderInfo(TYPE_CANCELED);
                mRbtnWaitCancel.setChecked(true);
                break;
        }
    }

    private void initAll(){
        mRbtnWaitPay = (RadioButton)findViewById(R.id.order_renter_waitpay);
        mRbtnWaitGet = (RadioButton)findViewById(R.id.order_renter_waitgetcar);
        mRbtnWaitRet = (RadioButton)findViewById(R.id.order_renter_waitreturn);
        mRbtnWaitFinish = (RadioButton)findViewById(R.id.order_renter_finished);
        mRbtnWaitCancel = (RadioButton)findViewById(R.id.order_renter_canceled);

        //租车界面跳转过来的
        String comefromRentalPage = (String) IntentHelper.getObjectForKey("actrental_to_renter");
        mOrderList = new ArrayList<JSONObject>();

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.order_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unmatched ids leave mSelectedType and the list unchanged.
                switch (checkedId){
                    case R.id.order_renter_waitpay:
                        mSelectedType = TYPE_WAITPAY;
                        loadOrderInfo(TYPE_WAITPAY);
                        break;
                    case R.id.order_renter_waitgetcar:
                        mSelectedType = TYPE_GETCAR;
                        loadOrderInfo(TYPE_GETCAR);
                        break;
                    case R.id.order_renter_waitreturn:
                        mSelectedType = TYPE_RETURNED;
                        loadOrderInfo(TYPE_RETURNED);
                        break;
                    case R.id.order_renter_finished:
                        mSelectedType = TYPE_FINISHED;
                        loadOrderInfo(TYPE_FINISHED);
                        break;
                    case R.id.order_renter_canceled:
                        mSelectedType = TYPE_CANCELED;
                        loadOrderInfo(TYPE_CANCELED);
                        break;
                }
            }
        });

        // Checking this button fires the listener registered above, which sets mSelectedType to
        // TYPE_GETCAR and loads that tab. onResume then reloads the same tab. The listener has to
        // be registered before this line for the check to load anything.
        if(comefromRentalPage!= null && !comefromRentalPage.equals("")){
            mRbtnWaitGet.setChecked(true);
        }

        mListView = (ListView)findViewById(R.id.order_renter_listview);
        mAdaRenterOrderList = new AdaRenterOrderList(this);

        mListView.setAdapter(mAdaRenterOrderList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped order's object reaches ActOrderRenterModel through IntentHelper under
                // the order_info key, not through intent extras.
                IntentHelper.addObjectForKey("order_info",mAdaRenterOrderList.getItem(position));
                Intent intent = new Intent(ActRenterOrderList.this, ActOrderRenterModel.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 从网络读取订单信息
     */
    private void loadOrderInfo(final int orderType){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The switch sets what before any network call. If a later step throws anything
                // other than SocketTimeoutException, the message still carries the tab's code with
                // a null obj, and handleResult just empties the list.
                Message t_msg = new Message();
                try{
                    // An orderType outside the five tabs leaves status_flag empty and what at 0,
                    // which the handler ignores.
                    String status_flag = "";
                    switch(orderType){
                        case TYPE_WAITPAY:
                            t_msg.what = HandlerMsgType.GET_ORDER_RENTER_WAITPAY;
                            status_flag = PROC1;
                            break;
                        case TYPE_GETCAR:
                            t_msg.what = HandlerMsgType.GET_ORDER_RENTER_WAITGETCAR;
                            status_flag = PROC2;
                            break;
                        case TYPE_RETURNED:
                            t_msg.what = HandlerMsgType.GET_ORDER_RENTER_WAITRETURNED;
                            status_flag = PROC3;
                            break;
                        case TYPE_FINISHED:
                            t_msg.what = HandlerMsgType.GET_ORDER_RENTER_FINISHED;
                            status_flag = PROC4;
                            break;
                        case TYPE_CANCELED:
                            t_msg.what = HandlerMsgType.GET_ORDER_RENTER_CANCELED;
                            status_flag = PROC5;
                            break;
                    }
                    //连接超时设置
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams,1000); //设置从连接池获取连接的超时时间
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);//设置连接超时
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);//设置请求超时

                    //设置http网络对象
                    HttpClient t_client = new DefaultHttpClient(httpParams);
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    // The member id and password are read from LoginInfo each time a load runs,
                    // and are sent with the tab's status as a URL-encoded form.
                    t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("epw",LoginInfo.getInstance().getPassword()));
                    t_nameValuePair.add(new BasicNameValuePair("status", status_flag));

                    HttpPost t_httppost = new HttpPost("https://www.rental-service.example/app.php/Order/doGetMemberOrderList");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));

                    // The whole response body becomes one string without being checked here;
                    // handleResult decides whether it is a JSON array, the quoted NORESULT marker
                    // or unparseable text.
                    String result_str =
                            CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                    t_msg.obj = result_str;
                }
                catch (SocketTimeoutException ste){
                    // A timeout replaces the tab's code, so the handler only shows a toast and the
                    // list keeps what it already held.
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                // mHandler is nulled in onDestroy, so a thread that finishes after the activity is
                // gone logs instead of posting.
                if(mHandler != null) {
                    mHandler.sendMessage(t_msg);
                }
                else{
                    CustomLog.error(LOG_TAG,"mHandler is null 111");
                }
            }
        });
        thread.start();
    }

    private void initHandler(){
        mHandler = new Handler(){
            public void handleMessage(Message msg){
                // obj is null after a failed request and a string otherwise; the cast accepts
                // both.
                String t_result_str = (String) msg.obj;
                // Codes not listed here, such as 0 from an unknown tab, are ignored.
                switch(msg.what){
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(ActRenterOrderList.this,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case HandlerMsgType.GET_ORDER_RENTER_WAITPAY:
                        handleResult(t_result_str,HandlerMsgType.GET_ORDER_RENTER_WAITPAY);
                        break;
                    case HandlerMsgType.GET_ORDER_RENTER_WAITGETCAR:
                        handleResult(t_result_str,HandlerMsgType.GET_ORDER_RENTER_WAITGETCAR);
                        break;
                    case HandlerMsgType.GET_ORDER_RENTER_WAITRETURNED:
                        handleResult(t_result_str,HandlerMsgType.GET_ORDER_RENTER_WAITRETURNED);
                        break;
                    case HandlerMsgType.GET_ORDER_RENTER_FINISHED:
                        handleResult(t_result_str,HandlerMsgType.GET_ORDER_RENTER_FINISHED);
                        break;
                    case HandlerMsgType.GET_ORDER_RENTER_CANCELED:
                        handleResult(t_result_str,HandlerMsgType.GET_ORDER_RENTER_CANCELED);
                        break;
                }
            }
        };
    }

    /**
     * 处理返回结果
     * @param result, 返回结果
     * @param type, 返回结果对应的消息类型
     */
    private void handleResult(String result, int type){
        //已切换到其他标签，之前标签的结果不再显示
        if(type - HandlerMsgType.GET_ORDER_RENTER_WAITPAY != mSelectedType){
            return;
        }
        // Clearing happens before the null and NORESULT checks. A failed or empty reply for the
        // current tab therefore leaves an empty, non-clickable list rather than the previous
        // orders.
        refreshListView();
        //请求失败时没有返回结果
        if(result == null){
            return;
        }
        if(result.equals("\"NORESULT\"")){
            Toast.makeText(this,"没有相关订单",Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            // mOrderList is reused for every response: it is cleared and refilled with each array
            // element in server order, then handed to the adapter. A JSONException from a
            // non-array reply or a non-object element skips the handoff, so the list stays empty
            // and non-clickable.
            mJsonArray = new JSONArray(result);
            mOrderList.clear();
            for(int index = 0; index < mJsonArray.length(); index++){
                mOrderList.add(mJsonArray.getJSONObject(index));
            }
            mAdaRenterOrderList.addDataListToLast(mOrderList);
            mAdaRenterOrderList.notifyDataSetChanged();
            // Clickability comes back only after a successful parse.
            mListView.setClickable(true);
        }
        catch (JSONException je){
            je.printStackTrace();
        }
    }

    /**
     * 清空列表
     */
    private void refreshListView(){
        // The list is marked non-clickable while it is empty; only a successful parse in
        // handleResult turns clicks back on.
        mListView.setClickable(false);
        mAdaRenterOrderList.removeAllItems();
        mAdaRenterOrderList.notifyDataSetChanged();
    }
}
