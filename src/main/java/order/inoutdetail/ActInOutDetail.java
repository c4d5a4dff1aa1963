/*
 * Shows the logged-in member's account movement records and a balance summary. The activity hosts
 * a retained HolderFragment, whose onCreate starts a worker thread that POSTs the member id and
 * password as form fields. The thread sends either the reply body or a timeout text as one Message
 * to a main-thread Handler. The handler parses the body as a JSON array, appends its objects to
 * the kept list, refreshes the AdaInoutList adapter and closes the loading dialog. Balances come
 * from LoginInfo strings and are formatted in initAll each time the view is built.
 */
package order.inoutdetail;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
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
import util.LoginInfo;
import util.NetWorkInfo;

public class ActInOutDetail extends ActSuper {
    private static final String LOG_TAG = ActInOutDetail.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        // Only on first creation: after a recreation the fragment manager restores the retained
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }

    /**
     * Retained fragment that owns the request, the handler, the dialog and the loaded records, so
     * all of them survive configuration changes.
     */
    public static class HolderFragment extends Fragment{
        /**
         * Shadows the outer LOG_TAG with the outer class's fully qualified name.
         */
        private final String LOG_TAG = ActInOutDetail.class.getName();
        private ListView mListView;
        private AdaInoutList mAdaInoutList;
        private Handler mHandler;
        private Dialog mDialog = null;
        /**
         * Appended to by the handler and never cleared, and it outlives each view because the
         * fragment is retained.
         */
        private ArrayList<JSONObject> mJsonObjectList;
        private JSONArray mJsonArray;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the instance is retained, onCreate and therefore sendMsgToServer run once
            // per fragment rather than once per activity recreation.
            setRetainInstance(true);
            // Built here, on the main thread, and before the request starts, so the Handler is
            // bound to the main looper when the worker posts to it.
            initHandler();
            // Runs before onCreateView, so the loading dialog appears while the view is still
            // being built; getActivity() is already attached at this point.
            sendMsgToServer();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView =  inflater.inflate(R.layout.act_inout_detail,container,false);

            initAll(rootView);
            // After a configuration change the request may still be running: its dialog follows
            // the new activity.
            if(null!=mDialog && !mDialog.isShowing()){
                // Builds a fresh dialog bound to the new activity and overwrites mDialog with it.
                popupLoadingDialog();
            }
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The dialog belongs to the activity that is going away.
            if(null!=mDialog){
                mDialog.dismiss();
            }
        }

        private void initAll(View rootView){
            // The retained fragment keeps the loaded records; a new view shows them again.
            if(null==mJsonObjectList){
                mJsonObjectList = new ArrayList<>();
            }
            mListView = (ListView)rootView.findViewById(R.id.inout_detail_list);
            // A new adapter is made for every view because it takes the current activity as its
            // context.
            mAdaInoutList = new AdaInoutList(getActivity());
            mListView.setAdapter(mAdaInoutList);
            // Fills the new adapter from the kept records, which are empty until the first reply
            // has been handled.
            refreshListView();

            TextView allBalanceText = (TextView) rootView.findViewById(R.id.inout_detail_allbalance);
            TextView awardText = (TextView) rootView.findViewById(R.id.inout_detail_award);
            TextView enBalanceText = (TextView) rootView.findViewById(R.id.inout_detail_enablebalance);
            TextView unBalanceText = (TextView) rootView.findViewById(R.id.inout_detail_unenbalance);

            // Each LoginInfo value must parse as a float, or initAll throws. The total is the sum
            // of the available amount, the violation deposit and the award.
            String str_award = LoginInfo.getInstance().getAward();
            float award_float = Float.parseFloat(str_award);
            float enable_deposit = Float.parseFloat(LoginInfo.getInstance().getEnable_deposid());
            float unenable_deposit = Float.parseFloat(LoginInfo.getInstance().getUnenable_deposid());
            float all_balance = enable_deposit+unenable_deposit+award_float;

            // Example: 12.5 formats as "12.50" and 0.5 as ".50", which the branches below turn
            // into "0.50".
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            String all_balance_str,enable_deposit_str,unenable_deposit_str;

            // ".00" drops the leading zero for amounts below 1, so it is prefixed here
            if(0f == all_balance){
                all_balance_str = "0.0";
            }else if(all_balance < 1){
                all_balance_str = "0"+decimalFormat.format(all_balance);
            }else{
                all_balance_str = decimalFormat.format(all_balance);
            }

            if(0f == enable_deposit){
                enable_deposit_str = "0.0";
            }else if(enable_deposit < 1){
                enable_deposit_str = "0"+decimalFormat.format(enable_deposit);
            }else{
                enable_deposit_str = decimalFormat.format(enable_deposit);
            }

            if(0f == unenable_deposit){
                unenable_deposit_str = "0.0";
            }else if(unenable_deposit < 1){
                unenable_deposit_str = "0"+decimalFormat.format(unenable_deposit);
            }else{
                unenable_deposit_str = decimalFormat.format(unenable_deposit);
            }
            str_award = decimalFormat.format(award_float);


            allBalanceText.setText("总金额："+all_balance_str+"元");
            awardText.setText("奖金："+str_award+"元");
            enBalanceText.setText("可用金额："+enable_deposit_str+"元");
            unBalanceText.setText("违章押金："+unenable_deposit_str+"元");
        }

        private void initHandler(){
            // Created with no looper argument on the main thread, so handleMessage runs there and
            // can show toasts and touch views.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        // ORDER_INOUT_DETAIL carries the response body from the worker thread;
                        // CONNECT_NETWORK_TIMEOUT_1 carries a timeout text to show.
                        case HandlerMsgType.ORDER_INOUT_DETAIL:
                        {
                            // The worker always sets a String here, so this cast and the equals
                            // call below get a non-null value.
                            String result_str = (String) msg.obj;
                            CustomLog.debug(LOG_TAG,"result_str = "+result_str);

                            // A body of exactly "NORESULT", quotes included, means there are no
                            // records: a toast is shown and the list stays as it was.
                            if(result_str.equals("\"NORESULT\"")){
                                Toast.makeText(getActivity(),"没有相关记录",Toast.LENGTH_SHORT).show();
                            }else{
                                try {
                                    // Example: a body holding two objects adds two rows and
                                    // redraws the list. A body that is not an array is only
                                    // logged, and if a later element is not an object, the
                                    // elements before it stay added but no refresh happens.
                                    mJsonArray = new JSONArray(result_str);
                                    for(int i=0;i<mJsonArray.length();i++){
                                        mJsonObjectList.add(mJsonArray.getJSONObject(i));
                                    }

                                    refreshListView();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    CustomLog.error(LOG_TAG,"Json Resolve error 222");
                                }
                            }


                            break;
                        }
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            Toast.makeText(getActivity(),(String) msg.obj,Toast.LENGTH_SHORT).show();
                            break;
                        default: break;
                    }

                    // Runs for every message, so the loading dialog closes whatever the outcome;
                    // cleared, so a later view does not show it again.
                    if(null!=mDialog){
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            };
        }

        /**
         * Without a network only a toast is shown: no dialog opens, no thread starts and the
         * handler gets no message.
         */
        private void sendMsgToServer(){
            if(!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())){
                Toast.makeText(getActivity(),"网络连接已断开，请先连接网络！",Toast.LENGTH_SHORT).show();
            }else{
                // Shown before the thread starts, so the handler's dismissal always finds a dialog
                // to close.
                popupLoadingDialog();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every path through the try below sets both what and obj before this one
                        // message is sent.
                        Message t_msg = new Message();
                        try{
                            HttpParams httpParams = new BasicHttpParams();
                            // Times are in milliseconds: 1 s to get a pooled connection, 3 s to
                            // connect and 20 s of silence allowed between reads.
                            ConnManagerParams.setTimeout(httpParams, 1000);
                            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            HttpConnectionParams.setSoTimeout(httpParams, 20000); //读取超时
                            HttpClient t_client = new DefaultHttpClient(httpParams);
                            ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                            // The member id and stored password travel as the form fields id and
                            // epw in the POST body.
                            t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                            t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));

                            HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doGetMemberAccountDetail/");
                            t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                            // This is a blocking network call, which is why all of this runs off
                            // the main thread.
                            HttpResponse t_response = t_client.execute(t_httppost);

                            //服务器返回的JSON字符串
                            BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                            // The body is read fully on this thread, so the handler only receives
                            // a plain string.
                            String result_str =  CustomHandleJson.getStringFromBufferReader(t_reader).toString();

                            t_msg.what = HandlerMsgType.ORDER_INOUT_DETAIL;
                            t_msg.obj = result_str;
                        }catch(SocketTimeoutException e) {
                            // CONNECT_NETWORK_TIMEOUT_1 makes the handler show this text as a toast.
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "网络连接超时，无法加载相关数据，请稍后重试";
                        } catch (Exception e) {
                            e.printStackTrace();
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "网络连接超时，无法加载相关数据，请稍后重试";
                        }

                        // onDestroy sets mHandler to null, so a reply that finishes after the
                        // fragment is destroyed is dropped here.
                        if(null!=mHandler){
                            mHandler.sendMessage(t_msg);
                        }else{
                            CustomLog.error(LOG_TAG,"mHandler is null");
                        }
                    }
                });

                // The thread is not tied to the fragment's lifecycle: it keeps running after
                // destruction, and its result is then discarded by the check above.
                thread.start();
            }
        }

        /**
         * Each call builds a new dialog on the current activity and replaces mDialog, so there is
         * only one dialog reference to dismiss.
         */
        private void popupLoadingDialog(){
            CreateDialogContent createDialog = new CreateDialogContent();
            LinearLayout dialogContent = createDialog.createContent(getActivity(), "正在加载数据...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            // Not cancelable, so it only closes through the handler, onDestroyView or onDestroy.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        /**
         * Clearing first matters because the whole kept list is added again on every refresh, and
         * without it the rows would double.
         */
        private void refreshListView(){
            mAdaInoutList.removeAllItem();
            mAdaInoutList.addAll(mJsonObjectList);
            mAdaInoutList.notifyDataSetChanged();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if(null!=mHandler){
                // A null token removes every queued message, including a reply already posted but
                // not yet handled. Nulling mHandler below then stops the worker from posting
                // later.
                mHandler.removeCallbacksAndMessages(null);
            }else{
                CustomLog.error(LOG_TAG,"warning, mHandler is null");
            }
            mHandler = null;

            // Closes the dialog if the fragment ends while the request is still running.
            if(null!=mDialog){
                mDialog.dismiss();
            }
        }
    }
}
