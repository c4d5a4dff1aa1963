/*
 * Shows the user's wallet: amounts already held in LoginInfo are formatted and shown at once,
 * while coins and points are fetched from the server. ActWallet only hosts HolderFragment, a
 * retained fragment whose onCreate starts one background POST and whose Handler, created on the
 * main thread, receives the result message and fills two text views. Because the fragment outlives
 * activity recreation, its fields (the loading dialog and the fetched values) survive rotation,
 * and onCreateView rebuilds the views from them. The loading dialog is opened before the request
 * and is closed by whichever comes first: the handler, onDestroyView or onDestroy.
 */
package mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import order.owner.ActGetDeposit;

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
import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * Host activity: its layout supplies frg_main_container, the slot that the fragment is placed in.
 */
public class ActWallet extends ActSuper {
    private static final String LOG_TAG = ActWallet.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_common_model);
        // Only on a first start: after recreation the fragment manager restores the existing
        // retained fragment, so adding it again would stack a second copy and send a second
        // request.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }


    /**
     * Holds the wallet state across configuration changes; the fields below are read by both the
     * view code and the handler, and both run on the main thread.
     */
    public static class HolderFragment extends Fragment {
        private Dialog mDialog = null;
        private Handler mHandler;

        private TextView mCoinsText, mPointText;
        private JSONObject mJsonObject;
        private FButton mApply;
        /**
         * Empty until the response arrives, so a view built before then shows the labels without a
         * number.
         */
        private String mCoins = "";
        private String mPoint = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this onCreate from running again on rotation, so the
            // request is sent once per screen visit.
            this.setRetainInstance(true);

            // The handler must exist before the request thread starts, because the thread posts to
            // it when it finishes.
            initHandler();
            sendRequestToServer();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.act_wallet, container, false);

            mCoinsText = (TextView) rootView.findViewById(R.id.act_wallet_coins);
            mPointText = (TextView) rootView.findViewById(R.id.act_wallet_point);

            TextView award = (TextView) rootView.findViewById(R.id.act_wallet_award);

            TextView allBalanceText = (TextView) rootView.findViewById(R.id.act_wallet_total);
            TextView enBalanceText = (TextView) rootView.findViewById(R.id.act_wallet_enable);
            TextView unBalanceText = (TextView) rootView.findViewById(R.id.act_wallet_unenable);

            mApply = (FButton) rootView.findViewById(R.id.act_wallet_apply);
            mApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ActGetDeposit.class));
                }
            });

            // These amounts come from LoginInfo, not from the request, so they are available at
            // once. Each string must parse as a float; otherwise parseFloat throws
            // NumberFormatException, and nothing in this method catches it.
            String str_award = LoginInfo.getInstance().getAward();
            float award_float = Float.parseFloat( str_award );

            float enable_deposit = Float.parseFloat( LoginInfo.getInstance().getEnable_deposid() );
            float unenable_deposit = Float.parseFloat( LoginInfo.getInstance().getUnenable_deposid() );

            // The total shown is the sum of the two deposit values and the award.
            float all_balance = enable_deposit + unenable_deposit + award_float;

            // The pattern ".00" has no digit before the point, so 0.5 formats as ".50" and the
            // branches below prefix "0" for values under 1 to give "0.50"; 12.3 formats as "12.30"
            // unchanged. Exactly zero is written as the literal "0.0".
            DecimalFormat decimalFormat = new DecimalFormat(".00");

            String all_balance_str;
            if( 0 == all_balance ) {
                all_balance_str = "0.0";
            } else if (all_balance < 1 ) {
                all_balance_str = "0"+decimalFormat.format(all_balance);
            } else {
                all_balance_str = decimalFormat.format(all_balance);    // 总余额
            }

            String enable_deposit_str;
            if( 0 == enable_deposit ) {
                enable_deposit_str = "0.0";
            } else if (enable_deposit < 1 ) {
                enable_deposit_str = "0"+decimalFormat.format(enable_deposit);
            } else {
                enable_deposit_str = decimalFormat.format(enable_deposit);    // 可用余额
            }

            String unenable_deposit_str;
            if( 0 == unenable_deposit ) {
                unenable_deposit_str = "0.0";
            } else if (unenable_deposit < 1 ) {
                unenable_deposit_str = "0"+decimalFormat.format(unenable_deposit);
            } else {
                unenable_deposit_str = decimalFormat.format(unenable_deposit);    // 违章押金
            }

            // 总余额/可用余额/违章押金
            allBalanceText.setText("总金额 : "+all_balance_str+"元");
            enBalanceText.setText("可用金额 : "+enable_deposit_str+"元");
            unBalanceText.setText("违章押金 : "+unenable_deposit_str+"元");

            // mCoins and mPoint hold the last values set by the handler, so after a rotation the
            // new views show them without a new request.
            mCoinsText.setText("我的金币：" + mCoins + " 个");
            mPointText.setText("我的积分：" + mPoint + " 分");
            award.setText("我的奖金：" + str_award + " 元");

            // After a rotation the request may still be running: its dialog follows the new
            // activity.
            if (mDialog != null && !mDialog.isShowing())
                popupLoadingDialog();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The dialog belongs to the activity that is going away.
            if (mDialog != null)
                mDialog.dismiss();
        }

        /**
         * Handler() binds to the Looper of the calling thread; because it is called from onCreate,
         * messages are handled on the main thread, where views can be touched.
         */
        private void initHandler() {

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // CONNECT_NETWORK_TIMEOUT_1 carries a message string for the user in obj.
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;

                        // GET_COIN_POINT carries the raw response body. Only "coin" and "point" are
                        // read from it.
                        case HandlerMsgType.GET_COIN_POINT:
                            try {
                                // A body that is not valid JSON throws JSONException; its stack
                                // trace is printed and the text views keep their previous values.
                                mJsonObject = new JSONObject((String) msg.obj);

                                mCoins = CustomHandleJson.getJsonString(mJsonObject, "coin", LOG_TAG);
                                mPoint = CustomHandleJson.getJsonString(mJsonObject, "point", LOG_TAG);

                                mCoinsText.setText("我的金币：" + mCoins + " 个");
                                mPointText.setText("我的积分：" + mPoint + " 分");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }
                    // Any message from the request thread ends the loading dialog, whatever its
                    // code; cleared, so a later view does not show it again.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            };
        }

        /**
         * Sends id, epw and phone as a form-encoded POST and hands the outcome to mHandler as one
         * Message. With no network, a toast is shown and neither a dialog nor a thread is started.
         */
        private void sendRequestToServer() {
            if( !NetWorkInfo.getInstance().isNetWorkConnected(getActivity()) ) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is not cancelable. It is closed only by the handler, onDestroyView or
            // onDestroy.
            popupLoadingDialog();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // One Message is filled by whichever branch runs. On an exception other than
                    // SocketTimeoutException, what keeps its default of 0 and obj stays null, yet
                    // the message is still sent, so the handler still closes the dialog.
                    Message msg = new Message();
                    try {

                        //连接超时
                        HttpParams params = new BasicHttpParams();
                        // Timeouts in milliseconds: 1 s to obtain a connection from the manager, 3
                        // s to connect, and 20 s of waiting for data on the socket.
                        ConnManagerParams.setTimeout(params, 1000);
                        HttpConnectionParams.setConnectionTimeout(params, 3000);
                        HttpConnectionParams.setSoTimeout(params, 20000); // 设置 请求超时
                        HttpClient client = new DefaultHttpClient(params);

                        List<NameValuePair> pair = new ArrayList<NameValuePair>();
                        // The three form fields are read from LoginInfo when the thread runs, not
                        // when the fragment is created.
                        pair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                        pair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
                        pair.add(new BasicNameValuePair("phone", LoginInfo.getInstance().getPhone()));

                        String uri = "https://www.carrental.example/app.php/Member/doGetCoinAndPoint";
                        HttpPost post = new HttpPost(uri);

                        post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));

                        HttpResponse response = client.execute(post);
                        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity()
                                .getContent()));
                        // The whole body is read as one string; parsing is left to the handler on
                        // the main thread.
                        String result = CustomHandleJson.getStringFromBufferReader(br).toString();
                        msg.what = HandlerMsgType.GET_COIN_POINT;
                        msg.obj = result;
                    } catch (SocketTimeoutException e) {
                        msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        msg.obj = "网络连接超时，无法加载钱包数据，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // mHandler is set to null in onDestroy, so a reply that arrives after the
                    // fragment is destroyed is logged instead of sent.
                    if (mHandler != null)
                        mHandler.sendMessage(msg);
                    else
                        CustomLog.error(LOG_TAG, "mHandler is null 222");
                }
            });
            thread.start();
        }

        /**
         * Builds a fresh dialog on each call and stores it in mDialog, replacing any earlier
         * reference, so onCreateView can call this again after the old dialog was dismissed along
         * with its view.
         */
        private void popupLoadingDialog() {
            // get background linear layout
            LinearLayout dialogContent = new CreateDialogContent().createContent(
                    this.getActivity(), "正在加载数据...");

            mDialog = new Dialog(this.getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Drops any message still queued, so handleMessage does not run against a destroyed
            // fragment.
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
            else
                CustomLog.error(LOG_TAG, "warning, mHandler is null");

            mHandler = null;

            // mDialog is non-null here only while a request is still pending, because the handler
            // clears it once a reply is handled.
            if (mDialog != null)
                mDialog.dismiss();
        }
    }


}
