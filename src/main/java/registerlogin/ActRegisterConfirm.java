/*
 * Runs the second step of sign-up: the user types the SMS code, the server checks it, and on
 * success the same phone number and password are used to log in and open ActMain. Phone, account
 * and password come in through IntentHelper. Each network call runs on its own worker thread and
 * reports back only by posting a Message to mHandler. On the main thread, handleMessage shows the
 * toast, updates the mIsCanCommitNow gate and dismisses the loading dialog. A 60-second countdown
 * hides the resend button until it ends, and resending posts the registration request again.
 */
package registerlogin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.ActMain;
import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import info.hoang8f.widget.FButton;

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
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;
import util.ResultCode;

/**
 * Screen state lives in fields shared by the click handlers and mHandler; worker threads read
 * mPhoneNumber and mHandler and pass results back only through posted messages.
 */
public class ActRegisterConfirm extends ActSuper{
    private static final String LOG_TAG = ActRegisterConfirm.class.getName();

    /**
     * Filled from IntentHelper in initAll; phone and password are sent with the requests below.
     */
    private String mPhoneNumber;
    private String mAccount;
    private String mPassword;
    private TextView mReobtainCodeText;
    private FButton mBtnReobtainCode;
    private EditText mAuthCode;

    private ReobtainCodeTimer mReobtainCodeTimer;
    /**
     * Non-cancelable "submitting" dialog, replaced by each popupLoadingDialog call and dismissed
     * after any handled message, in onActivityResult and in onDestroy.
     */
    private Dialog mDialog = null;
    private Handler mHandler;
    /**
     * Gate against double submission: tryToSubmitAuthCode sets it false before starting a request
     * and does nothing while it is false. Failure paths in the handler and handleRegisterResult,
     * and the resend button, set it back to true; a successful login leaves it false.
     */
    private Boolean mIsCanCommitNow;

    /**
     * Last login reply, stored when LOGIN_SUCCESSS hands it to LoginInfo.
     */
    private JSONObject mJsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_confirm);

        // The handler must exist before initAll starts the countdown and wires the buttons, since
        // any request started from them posts its result to mHandler.
        initHandler();
        initAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages and nulling the field makes worker threads that finish after
        // destruction log an error instead of delivering results to this screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }

        mHandler = null;

        // Closes a dialog still showing so it is not left attached to the destroyed activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void initAll() {
        mIsCanCommitNow = true;
        // These keys must match the ones stored before this screen opened; a missing entry leaves
        // the field null.
        mPhoneNumber = (String) IntentHelper.getObjectForKey("register_phone_number");
        mAccount = (String) IntentHelper.getObjectForKey("register_account");
        mPassword = (String) IntentHelper.getObjectForKey("register_password");

        mReobtainCodeText = (TextView)findViewById(R.id.register_reobtain_text);
        // 60000 ms counted in 1000 ms steps, started at once so the resend button stays hidden for
        // the first minute.
        mReobtainCodeTimer = new ReobtainCodeTimer(60000, 1000);
        mReobtainCodeTimer.start();

        mBtnReobtainCode = (FButton)findViewById(R.id.register_reobtain_btn);
        mBtnReobtainCode.setOnClickListener(mOnClickListener);

        FButton btnSubmitAuthCode = (FButton)findViewById(R.id.register_submit_authcode);
        btnSubmitAuthCode.setOnClickListener(mOnClickListener);

        mAuthCode = (EditText)findViewById(R.id.register_authcode);
    }

    /**
     * Countdown that keeps the resend button hidden; the resend click restarts this same instance,
     * and CountDownTimer.start begins again from the full 60 seconds.
     */
    class ReobtainCodeTimer extends CountDownTimer {
        public ReobtainCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms left shows as 59 seconds.
            long second = millisUntilFinished / 1000;
            mReobtainCodeText.setText(second + "秒后可以重新获得验证码");
        }

        @Override
        public void onFinish() {
            // Text and button swap visibility here; the resend click swaps them back.
            mReobtainCodeText.setVisibility(View.GONE);
            mBtnReobtainCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built fresh for each submission and not cancelable, so the user cannot back out while a
     * request is in flight; only the dismiss calls close it.
     */
    private void popupLoadingDialog() {
        LinearLayout layout = new CreateDialogContent().createContent(this, "正在提交...");

        mDialog = new Dialog(this, R.style.FullHeightDialog);
        mDialog.setContentView(layout);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.register_reobtain_btn:
                    // 发送请求验证码
                    mIsCanCommitNow = true;
                    mReobtainCodeTimer.start();
                    mReobtainCodeText.setVisibility(View.VISIBLE);
                    mBtnReobtainCode.setVisibility(View.GONE);
                    // Posts phone and password to the registration endpoint again; the reply
                    // arrives as REGISTER_T_OK, REGISTER_MEMBER_EXISTS, REGISTER_T_FAIL or an
                    // error type.
                    reobtainAuthCode(mPhoneNumber, mPassword);
                    break;
                case R.id.register_submit_authcode:
                    // 先检查网络以及验证码，再弹出对话框进行调用网络提交验证码
                    tryToSubmitAuthCode();
                    break;
            }
        }
    };

    /**
     * Handles the submit button: checks connectivity, the mIsCanCommitNow gate and the code
     * length, then shows the loading dialog and posts the code on a worker thread whose raw reply
     * reaches handleRegisterResult through mHandler. While the gate is false a tap does nothing,
     * not even a toast.
     */
    private void tryToSubmitAuthCode() {
        if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        }
        else {
            if (mIsCanCommitNow) {
                final String verify_code = mAuthCode.getText().toString();
                // Codes under five characters are rejected: "1234" shows the toast, "12345" is
                // sent; longer input is neither trimmed nor capped.
                if (verify_code.equals("") || verify_code.length() < 5) {
                    Toast.makeText(this, "请先输入完整的验证码再提交", Toast.LENGTH_SHORT).show();
                    mIsCanCommitNow = true;
                }
                else {
                    // The gate closes before the thread starts, so a second tap during the request
                    // is ignored.
                    mIsCanCommitNow = false;
                    // 弹出对话框，将验证码提交到服务器
                    popupLoadingDialog();

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message t_msg = new Message();
                            try {
                                HttpParams httpParams = new BasicHttpParams();
                                // Three limits: up to 1 s to get a connection from the manager, 3
                                // s to connect, and 20 s without data while reading before a
                                // SocketTimeoutException.
                                ConnManagerParams.setTimeout(httpParams, 1000);
                                // Set the timeout in milliseconds until a connection is established.
                                int timeoutConnection = 3000;
                                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                                // Set the default socket timeout (SO_TIMEOUT)
                                // in milliseconds which is the timeout for waiting for data.
                                int timeoutSocket = 20000;
                                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                                HttpClient t_client = new DefaultHttpClient(httpParams);
                                ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                                t_nameValuePair.add(new BasicNameValuePair("phone", mPhoneNumber));
                                t_nameValuePair.add(new BasicNameValuePair("verify_code", verify_code));

                                HttpPost t_httppost = new HttpPost("https://www.service.example/app.php/Member/doVerifySms");

                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                                // The HTTP status is not checked here, unlike the other two
                                // requests; whatever body comes back goes to handleRegisterResult
                                // as text.
                                HttpResponse t_response = t_client.execute(t_httppost);
                                BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response
                                        .getEntity().getContent()));
                                String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();

                                t_msg.what = HandlerMsgType.REGISTER_SUBMIT_AUTHCODE_DONE;
                                t_msg.obj = result_str;
                            } catch (SocketTimeoutException e) {
                                t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                t_msg.obj = "网络连接超时，请稍后重试";
                            } catch (Exception e) {
                                e.printStackTrace();
                                t_msg.what = HandlerMsgType.DATA_RESOLVE_ERROR;
                                t_msg.obj = "数据解析错误，注册失败";
                            }

                            // mHandler is read at send time; after onDestroy it is null and the
                            // result is only logged.
                            if (mHandler != null) {
                                mHandler.sendMessage(t_msg);
                            } else {
                                CustomLog.error(LOG_TAG, "mHandler is null 333");
                            }
                        }
                    });

                    thread.start();
                }
            }
        }

    }

    /**
     * Created in onCreate, so the handler is bound to the main thread. Every message type sent by
     * the three worker threads is handled here, and the loading dialog is dismissed after each
     * message, whether or not it matched a case.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // A successful registration reply only shows the text; the gate is left as the
                    // resend click set it.
                    case HandlerMsgType.REGISTER_T_OK:
                        Toast.makeText(ActRegisterConfirm.this, (String) message.obj, Toast.LENGTH_LONG).show();
                        break;
                    // All failure types share one branch: show the text from the worker and reopen
                    // submission.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                    case HandlerMsgType.REGISTER_MEMBER_EXISTS:
                    case HandlerMsgType.REGISTER_T_FAIL:
                    case HandlerMsgType.LOGIN_FAILED:
                    case HandlerMsgType.NET_SERVER_ERROR:
                    case HandlerMsgType.DATA_RESOLVE_ERROR:
                        Toast.makeText(ActRegisterConfirm.this, (String) message.obj, Toast.LENGTH_LONG).show();
                        mIsCanCommitNow = true;
                        break;
                    // Successful login: stores the login state and user info, marks the result OK
                    // for the screen that started this one, and opens ActMain; this screen itself
                    // is not finished here.
                    case HandlerMsgType.LOGIN_SUCCESSS:
                        mJsonObject = (JSONObject)message.obj;
                        // 更新登录状态，并保存登录的用户信息
                        LoginInfo.getInstance().setIsLogin(true);
                        LoginInfo.getInstance().setDataToUserInfoEntity(mJsonObject);
                        setResult(RESULT_OK);

                        Toast.makeText(ActRegisterConfirm.this, "已登录成功", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(ActRegisterConfirm.this, ActMain.class));
                        break;
                    case HandlerMsgType.REGISTER_SUBMIT_AUTHCODE_DONE:
                        handleRegisterResult(message);
                        break;
                }

                // Because this runs for every message, the dialog closes after a correct code even
                // while the follow-up login request is still running.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        };
    }

    /**
     * The server answers with a JSON string literal, so each comparison includes the quotes. A
     * body of "T_OK" with its quotes starts the login; T_OK without quotes, extra whitespace or
     * any other text falls to the server-fault branch and reopens submission.
     */
    private void handleRegisterResult(Message resultMsg) {
        // 判断验证码是否错误或超时，要是超时就提示重新获取验证码
        String result = (String)resultMsg.obj;
        if (result.equals("\"VERTIFICATION_CODE_ERROR\"")) {
            Toast.makeText(ActRegisterConfirm.this, "验证码错误，无法注册", Toast.LENGTH_SHORT).show();
            mIsCanCommitNow = true;
        }
        else if (result.equals("\"VERTIFICATION_CODE_TIMEOUT_ERROR\"")) {
            Toast.makeText(ActRegisterConfirm.this, "验证码已超时，请重新获取！", Toast.LENGTH_SHORT).show();
            mIsCanCommitNow = true;
        }
        else if (result.equals("\"T_OK\"")) {
            // 开始登陆用户
            loginTheServer(mPhoneNumber, mPassword);
        }
        else {
            Toast.makeText(ActRegisterConfirm.this, "服务器故障，注册失败", Toast.LENGTH_SHORT).show();
            mIsCanCommitNow = true;
        }
    }

    /**
     * Calls the registration endpoint again with phone and password; each recognised reply becomes
     * a message type plus user text for the handler. With no network only a toast appears, and the
     * countdown and button swap done by the caller stay in place.
     */
    private void reobtainAuthCode(final String mobilesNum, final String password) {
        if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread t_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message t_msg = new Message();
                    try {
                        // Create and initialize HTTP parameters
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        // Set the timeout in milliseconds until a connection is established.
                        int timeoutConnection = 3000;
                        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                        // Set the default socket timeout (SO_TIMEOUT)
                        // in milliseconds which is the timeout for waiting for data.
                        int timeoutSocket = 20000;
                        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("phone", mobilesNum));
                        t_nameValuePair.add(new BasicNameValuePair("password", password));

                        HttpPost t_httppost = new HttpPost("https://www.service.example/app.php/Member/doRegister");

                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                        HttpResponse t_response = t_client.execute(t_httppost);

                        // Only a status equal to ResultCode.REQUEST_RESULT_OK has its body read;
                        // any other status becomes NET_SERVER_ERROR with the code appended, so 500
                        // yields a message ending in 500.
                        if (ResultCode.REQUEST_RESULT_OK == t_response.getStatusLine().getStatusCode()) {
                            InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                            BufferedReader t_bReader = new BufferedReader(t_inReader);
                            String result_str = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();

                            // An OK-status body matching none of the three literals leaves t_msg
                            // with its default what of 0 and no obj.
                            if (result_str.equals("\"MEMBER_EXISTS\"")) {
                                t_msg.what = HandlerMsgType.REGISTER_MEMBER_EXISTS;
                                t_msg.obj = "该号码已注册，请输入新号码";
                            } else if (result_str.equals("\"T_FAIL\"")) {
                                t_msg.what = HandlerMsgType.REGISTER_T_FAIL;
                                t_msg.obj = "服务器故障，注册失败";
                            } else if (result_str.equals("\"T_OK\"")){
                                t_msg.what = HandlerMsgType.REGISTER_T_OK;
                                t_msg.obj = "系统正在为你生成验证码，请稍等...";
                            }
                        } else {
                            t_msg.what = HandlerMsgType.NET_SERVER_ERROR;
                            t_msg.obj = "网络连接出错，注册失败，错误代码为 " + t_response.getStatusLine().getStatusCode();
                        }
                    } catch (SocketTimeoutException e) {
                        // Same split as the submit thread: a read timeout has its own type, and
                        // any other exception becomes DATA_RESOLVE_ERROR.
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.DATA_RESOLVE_ERROR;
                        t_msg.obj = "数据解析错误，注册失败";
                    }

                    if (mHandler != null) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 222");
                    }
                }
            });
            t_thread.start();
        }
    }

    /**
     * Logs in with the phone number as login name; it is reached only from handleRegisterResult
     * after the code is accepted. With no network it only shows a toast, which leaves
     * mIsCanCommitNow false until the resend button reopens it.
     */
    private void loginTheServer(final String phoneNumber, final String password) {
        if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread t_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message t_msg = new Message();
                    try {
                        // Create and initialize HTTP parameters
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        // Set the timeout in milliseconds until a connection is established.
                        int timeoutConnection = 3000;
                        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                        // Set the default socket timeout (SO_TIMEOUT)
                        // in milliseconds which is the timeout for waiting for data.
                        int timeoutSocket = 20000;
                        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("login", phoneNumber));
                        t_nameValuePair.add(new BasicNameValuePair("password", password));

                        HttpPost t_httppost = new HttpPost("https://www.service.example/app.php/Member/doLoginByLogin/");

                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                        HttpResponse t_response = t_client.execute(t_httppost);

                        // A status other than REQUEST_RESULT_OK is reported as LOGIN_FAILED with
                        // the status code appended.
                        if (ResultCode.REQUEST_RESULT_OK == t_response.getStatusLine().getStatusCode()) {
                            InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                            BufferedReader t_bReader = new BufferedReader(t_inReader);
                            String result_from_server = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();

                            // Two quoted literals mean failure; any other body is parsed as the
                            // user object. A body that is not a JSON object throws JSONException,
                            // which the generic catch below turns into LOGIN_FAILED.
                            if (result_from_server.equals("\"MEMBER_NOT_EXIST\"")) {
                                t_msg.what = HandlerMsgType.LOGIN_FAILED;
                                t_msg.obj = "用户不存在，登录失败";
                            } else if (result_from_server.equals("\"PASSWORD_ERROR\"")) {
                                t_msg.what = HandlerMsgType.LOGIN_FAILED;
                                t_msg.obj = "密码错误，登录失败";
                            } else {
                                JSONObject t_json_object = new JSONObject(result_from_server);
                                t_msg.what = HandlerMsgType.LOGIN_SUCCESSS;
                                t_msg.obj = t_json_object;
                            }

                        } else {
                            t_msg.what = HandlerMsgType.LOGIN_FAILED;
                            t_msg.obj = "网络连接错误，错误代码为 " + t_response.getStatusLine().getStatusCode();
                        }
                    } catch (SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        // Unlike the other two threads, a generic failure here is LOGIN_FAILED
                        // rather than DATA_RESOLVE_ERROR; both reach the same handler branch.
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.LOGIN_FAILED;
                        t_msg.obj = "数据解析错误，登录失败";
                    }

                    if (mHandler != null) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 111");
                    }
                }
            });
            t_thread.start();
        }
    }

    /**
     * Also dismisses the loading dialog when a started activity returns a result to this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDialog != null)
            mDialog.dismiss();
    }
}
