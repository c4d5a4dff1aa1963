/*
 * Shows the logged-in member's coupons in a list, using a retained fragment so that one network
 * request survives rotation. The fragment's onCreate shows a loading dialog the user cannot cancel
 * and builds a main-thread Handler. It then starts a worker thread that posts the member's id and
 * password and hands the reply string back through that Handler. The handler closes the dialog and
 * does one of three things: shows a timeout toast, shows a "no coupons" alert, or feeds the parsed
 * JSON array to AdaCouponList and attaches it to the RecyclerView. onDestroy drops pending
 * messages and nulls the Handler, so a late reply is logged instead of delivered.
 */
package other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import customview.CreateDialogContent;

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
import org.json.JSONArray;
import org.json.JSONException;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActCouponList extends ActSuper {

    private final static String LOG_TAG = ActCouponList.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the retained one and adding again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }


    /**
     * Holds the loading dialog, the reply Handler and the adapter; view setup repeats on each
     * activity recreation while this state is created once.
     */
    public static class HolderFragment extends Fragment {
        private Dialog mDialog = null;
        private Handler mHandler;
        private RecyclerView recyclerView;
        private AdaCouponList mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance makes onCreate and onDestroy run once across rotations, so
            // the dialog, the Handler, the request and the adapter are created only once; only
            // onCreateView and onActivityCreated repeat.
            setRetainInstance(true);
            // The order matters: the dialog must exist before sendRequestToServer, which dismisses
            // it when offline, and the Handler must exist before the worker thread posts to it.
            popupLoadingDialog();
            initHandler();
            sendRequestToServer();
            // Although this runs after the thread starts, replies are handled on the main thread
            // only after onCreate returns, so mAdapter is assigned by then.
            mAdapter = new AdaCouponList();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.act_couponlist, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // init recyclerview; after a rotation the new one gets the coupons the old one showed
            RecyclerView.Adapter shown = recyclerView == null ? null : recyclerView.getAdapter();
            recyclerView = (RecyclerView) getActivity().findViewById(R.id.act_coupon_recyclerview);
            recyclerView.setHasFixedSize(false);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // On the first pass shown is null, so the list has no adapter until handleResult
            // attaches mAdapter; getItemCount is therefore never called before setDataSet.
            recyclerView.setAdapter(shown);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHandler != null) {
                // Passing null removes every pending callback and message, and nulling the field
                // makes the worker's check skip sending a reply that arrives later.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }
            mHandler = null;
            // A reply may never come before destruction, so the dialog is closed here too.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        private void popupLoadingDialog() {
            LinearLayout dialogContent = new CreateDialogContent().createContent(getActivity(), "正在登录...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            // Back cannot close it; it closes only through the handler or the offline branch.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        private void initHandler() {
            // The no-argument Handler binds to the looper of the creating thread, which is the
            // main thread here, so handleMessage may touch views and show toasts.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        case HandlerMsgType.GET_COUPON_LIST:
                            handleResult((String) msg.obj);
                            break;
                    }
                    // 关闭加载框
                    if (mDialog != null) {
                        // This is reached for every message, matched type or not, so any message
                        // the worker sends closes the dialog.
                        mDialog.dismiss();
                    }
                }
            };
        }

        private void handleResult(String result) {
            // The empty answer is compared with its quotes included, so the body is a JSON string
            // literal rather than an array. For example, a body of "NORESULT" in quotes shows the
            // alert, while a body of [{...}] fills the list.
            if (result.equals("\"NORESULT\"")) {
                showAlertDialog();
            } else {
                 try {
                    // A body that is neither raises JSONException; it is logged, the list stays as
                    // it was, and the dialog is still dismissed by the handler.
                    JSONArray couponList = new JSONArray(result);
                     mAdapter.setDataSet(couponList);
                     mAdapter.notifyDataSetChanged();
                     // Attaching here, after setDataSet, is what first lets the RecyclerView ask
                     // the adapter for its count.
                     recyclerView.setAdapter(mAdapter);
                 } catch (JSONException e) {
                     e.printStackTrace();
                     CustomLog.error(LOG_TAG, "JsonException ***");
                 }
            }
        }

        private void showAlertDialog() {
            Activity activity = getActivity();
            // The fragment can be detached between sending and the reply, in which case no alert
            // is shown.
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("您没有优惠券");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Cancelling only closes the alert; nothing else happens.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
                builder.create().show();
            }
        }

        private void sendRequestToServer() {
            // 判断是否连接网络
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                // No thread is started on this path, so the dialog must be closed here or it would
                // stay up.
                mDialog.dismiss();
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    try {
                        // 创建http连接
                        HttpParams httpParams = new BasicHttpParams();
                        // Timeouts are 1000 ms to get a pooled connection, 3000 ms to connect and
                        // 20000 ms of silence while reading.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        HttpClient httpClient = new DefaultHttpClient(httpParams);

                        // 发送登陆信息
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        // The credentials come from the LoginInfo singleton at the moment the
                        // thread runs.
                        params.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                        params.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));

                        String serverUrl = "https://www.rental.example/app.php/Member/doGetAllCoupon";
                        HttpPost httpPost = new HttpPost(serverUrl);
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                        httpPost.setEntity(entity);
                        httpPost.setEntity(new UrlEncodedFormEntity(params));
                        // execute blocks until the response arrives, which is why this runs off
                        // the main thread; Android rejects network calls on the main thread.
                        HttpResponse t_response = httpClient.execute(httpPost);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(t_response.getEntity().getContent())
                        );
                        // The whole body is read into one string before it crosses to the main
                        // thread.
                        String result = CustomHandleJson.getStringFromBufferReader(reader).toString();

                        message.what = HandlerMsgType.GET_COUPON_LIST;
                        message.obj = result;
                    } catch (SocketTimeoutException e) {
                        // The toast text for this case travels in obj, and the handler shows it.
                        message.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        message.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        // Other failures are only printed; the message is still sent with whatever
                        // fields it has, and the handler still closes the dialog.
                        e.printStackTrace();
                    }
                    // This check pairs with onDestroy, which nulls mHandler.
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null");
                    }
                }
            });
            thread.start();
        }
    }


}
