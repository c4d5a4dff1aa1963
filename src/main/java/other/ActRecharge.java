/*
 * Shows a recharge page: a retained fragment fetches a page address from the server on a worker
 * thread, shows it in a WebView, and offers a button that starts payment or login. The thread
 * posts the reply string to a main-thread Handler with what set to 256. The handler reads the
 * "url" field of the first array element into mUrl and loads it. Because mUrl lives in the
 * retained fragment, onActivityCreated reloads it into each new WebView after rotation, while
 * onDetach destroys the old one.
 */
package other;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltevia.ActBelteVia;
import beltevia.BelteViaUtil;

import registerlogin.ActLogin;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActRecharge extends ActSuper{

    private final static String LOG_TAG = ActRecharge.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);
        // The fragment is added only on a fresh start; after recreation the retained one is
        // restored by the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }


    public static class HolderFragment extends Fragment {
        private Handler mHandler;
        private WebView mWebView;
        private String mUrl;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps onCreate, and with it the single request, from repeating on
            // rotation.
            setRetainInstance(true);
            // The Handler must exist before the worker thread can post the reply.
            initHandler();
            sendRequestToServer();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.act_recharge_alertpage, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // init button
            FButton alertPageButton = (FButton) getActivity().findViewById(R.id.act_recharge_alertpage_chargenow);
            alertPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-in user gets an order number built from their id and a parcel with
                    // a label, that number and an amount of 0.00. The parcel is stored under the
                    // key "pay_parcel" through IntentHelper rather than in the Intent extras, so
                    // the started activity must read that key; other users are sent to login.
                    if (LoginInfo.getInstance().getIsLogin()) {
                        String order_str = BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId());
                        OrderParcel orderParcel = new OrderParcel("平台充值", order_str, 0.00);
                        IntentHelper.addObjectForKey("pay_parcel", orderParcel);
                        startActivity(new Intent(getActivity(), ActBelteVia.class));
                    } else {
                        startActivity(new Intent(getActivity(), ActLogin.class));
                    }
                }
            });
            // init webview
            mWebView = (WebView) getActivity().findViewById(R.id.act_recharge_alertpage_webview);
            // The page is shown with scripts turned off.
            mWebView.getSettings().setJavaScriptEnabled(false);
            // after a rotation the new web view shows the page the retained fragment already has
            if (mUrl != null) {
                mWebView.loadUrl(mUrl);
            }
        }

        private void initHandler() {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // This value matches the what the worker sets when a reply arrives; the
                        // two must stay equal.
                        case 256:
                            try {
                                JSONArray jsonArray = new JSONArray((String) msg.obj);
                                // Only the first element is read; an empty array makes get throw
                                // JSONException, which is printed and leaves no page shown.
                                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                mUrl = CustomHandleJson.getJsonString(jsonObject, "url", LOG_TAG);
                                // mUrl is stored before loading so that a later onActivityCreated
                                // can reload it.
                                mWebView.loadUrl(mUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            // The worker puts the toast text in obj for this case.
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        }

        private void sendRequestToServer() {
            // 判断是否连接网络
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        HttpClient httpClient = new DefaultHttpClient(httpParams);

                        // The form body is empty, so this request carries no credentials.
                        List<NameValuePair> params = new ArrayList<>();
                        HttpPost httpPost = new HttpPost("https://www.rental.example/app.php/Util/doGetRecharge");
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                        httpPost.setEntity(entity);
                        // execute blocks, which is why this runs on a separate thread; the
                        // timeouts are 1000 ms for a pooled connection, 3000 ms to connect and
                        // 20000 ms while reading.
                        HttpResponse response = httpClient.execute(httpPost);

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent())
                        );
                        String result = CustomHandleJson.getStringFromBufferReader(reader).toString();
                        msg.what = 256;
                        msg.obj = result;
                    } catch (SocketTimeoutException e) {
                        msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This check pairs with onDestroy, which nulls mHandler.
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 111");
                    }
                }
            });
            thread.start();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHandler != null) {
                // Passing null clears every pending message, and nulling the field stops the
                // worker from sending later.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }
            mHandler = null;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // A retained fragment is detached from the old activity on each rotation, so the
            // WebView is destroyed here and a new one is found in onActivityCreated.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
