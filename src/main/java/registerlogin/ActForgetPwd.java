/*
 * Resets a forgotten password in two stages on one screen. Requesting a code disables the phone
 * field and posts the number. Unless the reply is one of three error codes, the epw value is read
 * from its JSON into mEpwFromServer, the code button is hidden and the bottom form with code and
 * password fields is shown. Submitting posts the phone number, new password, that epw and the
 * typed code, and success finishes the activity with RESULT_OK. Both requests run on background
 * threads that pass a Message to mHandler, which shows the result on the main thread, re-enables
 * controls and closes the loading dialog.
 */
package registerlogin;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.NetWorkInfo;

public class ActForgetPwd extends ActSuper {
    private static final String LOG_TAG = ActForgetPwd.class.getName();

    //region 定义成员变量

    private EditText mPhoneNumber;
    private EditText mAuthCode;
    private EditText mPassword1;
    private EditText mPassword2;

    private FButton mBtnGetAuthCode;
    private FButton mBtnSubmit;

    /**
     * Its visibility marks the stage: hidden until a code request succeeds and visible afterwards,
     * which the handler uses to decide whether the phone field may be edited again.
     */
    private LinearLayout mBottomLinearLayout;

    /**
     * Runs on the main thread; onDestroy sets it to null so that worker threads finishing later
     * only log.
     */
    private Handler mHandler;
    private Dialog mDialog;

    /**
     * Taken from the epw field of the code-request reply and sent back unchanged with the submit
     * request; stays null until such a reply is parsed.
     */
    private String mEpwFromServer;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_forgetpwd);

        initView();
        initHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Drops any reply already queued so handleMessage does not touch the views of a
            // destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;

        // Closing the dialog here keeps it from outliving the activity's window.
        if (mDialog != null) mDialog.dismiss();
    }

    /**
     * 这个函数实现：初始化控件
     */
    private void initView(){
        mBottomLinearLayout = (LinearLayout)findViewById(R.id.login_forget_bottom);

        mPhoneNumber = (EditText)findViewById(R.id.login_forget_number);
        mAuthCode = (EditText)findViewById(R.id.login_forget_authcode);
        mPassword1 = (EditText)findViewById(R.id.login_forget_password1);
        mPassword2 = (EditText)findViewById(R.id.login_forget_password2);

        mBtnGetAuthCode = (FButton)findViewById(R.id.login_forget_send_num);
        mBtnSubmit = (FButton)findViewById(R.id.login_forget_submit);

        // Both buttons share one listener, which dispatches on the view id.
        mBtnGetAuthCode.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
    }

    /**
     * As a field initializer it exists before onCreate calls initView, which registers it.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.login_forget_send_num:
                    sendForgetPwdRequest();
                    break;
                case R.id.login_forget_submit:
                    sendAuthCodeAndPwd();
                    break;
                default:
                    break;
            }
        }
    };


    private void popupLoadingDialog(){
        LinearLayout dialogContent = new CreateDialogContent().createContent(ActForgetPwd.this, "正在提交...");
        mDialog = new Dialog(ActForgetPwd.this, R.style.FullHeightDialog);
        mDialog.setContentView (dialogContent);
        mDialog.setCancelable (false);
        mDialog.show();
    }

    /**
     * 这个函数实现：初始化总的 handler
     */
    private void initHandler(){
        // Created from onCreate, so it is bound to the main thread's looper and may update views
        // and show toasts.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case HandlerMsgType.FORGET_PWD_REQUEST_ALTER:
                        handleForgetPwdRequestResult(msg.obj);
                        break;

                    case HandlerMsgType.FORGET_PWD_AUTH_DONE:
                        handleAuthCodeAndPwd(msg.obj);
                        break;

                    // Both workers use this type for timeouts and for other exceptions, with the
                    // text to show in obj.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(ActForgetPwd.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }

                // 验证码还没发出时可以改号码重试；修改失败时可以重新提交
                mPhoneNumber.setEnabled(mBottomLinearLayout.getVisibility() != View.VISIBLE);
                // Submit is re-enabled after every message, including the code-request reply,
                // since sendAuthCodeAndPwd disables it only while its own request runs.
                mBtnSubmit.setEnabled(true);
                // Closes the dialog opened by either request, whatever the message type.
                if (mDialog != null) mDialog.dismiss();
            }
        };
    }

    private void sendForgetPwdRequest(){

        final String phoneNum = mPhoneNumber.getText().toString();
        // Only an empty number is rejected locally; other problems surface through the reply codes
        // handled in handleForgetPwdRequestResult.
        if (phoneNum.equals("")){
            Toast.makeText(ActForgetPwd.this, "账号不能为空", Toast.LENGTH_LONG).show();
        } else {
            if (!NetWorkInfo.getInstance().isNetWorkConnected(ActForgetPwd.this)){
                Toast.makeText(ActForgetPwd.this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            } else {
                // Disabled so the number cannot change while the request runs; the handler turns
                // it back on only while the bottom form is still hidden.
                mPhoneNumber.setEnabled(false);
                popupLoadingDialog();
                Thread thread = new Thread(new Runnable() {
                    public void run () {
                        Message t_msg = new Message ();

                        HttpParams httpParams;
                        HttpClient t_client;
                        ArrayList<NameValuePair> t_nameValuePair;

                        try {
                            httpParams = new BasicHttpParams();
                            // Same timeouts as the submit request: 1 s for a managed connection, 3
                            // s to connect, 20 s for socket reads.
                            ConnManagerParams.setTimeout(httpParams, 1000);
                            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
                            t_client = new DefaultHttpClient(httpParams);


                            t_nameValuePair = new ArrayList<NameValuePair>();
                            t_nameValuePair.add(new BasicNameValuePair ("phone", phoneNum));

                            HttpPost t_httppost = new HttpPost("https://www.app-backend.example/app.php/Member/doSendSMSForgetPassword/");
                            t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                            HttpResponse t_response = t_client.execute(t_httppost);

                            BufferedReader t_reader = new BufferedReader(
                                    new InputStreamReader(t_response.getEntity().getContent()));
                            String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                            t_msg.what = HandlerMsgType.FORGET_PWD_REQUEST_ALTER;
                            t_msg.obj = result_str;

                        } catch (SocketTimeoutException te) {
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "网络连接超时，请稍后重试";
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any other failure reaches the user through the same message type as
                            // a timeout, with a general error text.
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "系统发生错误，请稍后再试";
                        }

                        // Null after onDestroy, in which case the reply is only logged.
                        if (mHandler != null) {
                            mHandler.sendMessage(t_msg);
                        } else {
                            CustomLog.error(LOG_TAG, "mHandler is null");
                        }

                    }
                });
                thread.start();
            }

        }
    }

    private void handleForgetPwdRequestResult(Object msgObject){
        String result_str = (String) msgObject;

        // The first two codes are only logged; the handler then re-enables the phone field because
        // the bottom form is still hidden, so the user can correct the number and retry.
        if (result_str.equals("PHONE_EMPTY")){
            Log.e(LOG_TAG, "phone_empty");
        } else if (result_str.equals("PHONE_ERROR")){
            Log.e(LOG_TAG, "phone_error");
        } else if (result_str.equals("SMS_FAIL")) {
            Toast.makeText(ActForgetPwd.this, "系统故障，请稍后再试", Toast.LENGTH_LONG).show();
        } else {
            // Any other body is treated as a JSON object with an epw key; if parsing fails, the
            // error is printed and mEpwFromServer keeps its earlier value.
            try {
                JSONObject jsonObject = new JSONObject(result_str);
                mEpwFromServer = jsonObject.getString("epw");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs after the try block, so the form appears whether or not epw was read.
            mBtnGetAuthCode.setVisibility(View.GONE);
            mBottomLinearLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 这个函数做：发送验证码和修改新密码的请求
     */

    private void sendAuthCodeAndPwd(){
        final String phoneNumber = mPhoneNumber.getText().toString();
        final String authStr = mAuthCode.getText().toString();
        final String password1 = mPassword1.getText().toString();
        final String password2 = mPassword2.getText().toString();

        // Checks run in order: empty code, then either password empty, then mismatch; for code
        // 1234 with passwords abc and abd, only the mismatch toast appears. No minimum length is
        // enforced here.
        if (authStr.equals("")){
            Toast.makeText(ActForgetPwd.this, "验证码错误，请输入正确验证码", Toast.LENGTH_LONG).show();
        } else if (password1.equals("")||password2.equals("")){
            Toast.makeText(ActForgetPwd.this, "密码和确认密码都不能空", Toast.LENGTH_LONG).show();
        } else if (!password1.equals(password2)) {
            Toast.makeText(ActForgetPwd.this, "输入的两个密码不相同", Toast.LENGTH_LONG).show();
        } else {
            if (!NetWorkInfo.getInstance().isNetWorkConnected(ActForgetPwd.this)){
                Toast.makeText(ActForgetPwd.this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            } else {
                // Disabled to block a second submission; the handler re-enables it on any reply.
                mBtnSubmit.setEnabled(false);
                popupLoadingDialog();

                Thread thread = new Thread(new Runnable() {
                    public void run () {
                        Message t_msg = new Message ();

                        HttpParams httpParams;
                        HttpClient t_client;
                        ArrayList<NameValuePair> t_nameValuePair;

                        try {
                            httpParams = new BasicHttpParams();
                            ConnManagerParams.setTimeout(httpParams, 1000);
                            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
                            t_client = new DefaultHttpClient(httpParams);


                            t_nameValuePair = new ArrayList<NameValuePair>();
                            // The number is read from the field again; the handler disables that
                            // field once the form is shown, so it matches the number the code was
                            // requested for.
                            t_nameValuePair.add(new BasicNameValuePair ("login", phoneNumber));
                            t_nameValuePair.add(new BasicNameValuePair ("password", password1));
                            // Null if no epw was parsed from the code-request reply.
                            t_nameValuePair.add(new BasicNameValuePair ("epw", mEpwFromServer));
                            t_nameValuePair.add(new BasicNameValuePair ("verify_code", authStr));

                            HttpPost t_httppost = new HttpPost("https://www.app-backend.example/app.php/Member/"
                                    + "doForgetPasswordByLogin");
                            t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                            HttpResponse t_response = t_client.execute(t_httppost);

                            BufferedReader t_reader = new BufferedReader(
                                    new InputStreamReader(t_response.getEntity().getContent()));
                            // Kept as the raw body; handleAuthCodeAndPwd compares it with
                            // JSON-quoted literals.
                            String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                            t_msg.what = HandlerMsgType.FORGET_PWD_AUTH_DONE;
                            t_msg.obj = result_str;

                        } catch (SocketTimeoutException te) {
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "网络连接超时，请稍后重试";
                        } catch (Exception e) {
                            e.printStackTrace();
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "系统发生错误，请稍后再试";
                        }

                        if (mHandler != null) {
                            mHandler.sendMessage(t_msg);
                        } else {
                            CustomLog.error(LOG_TAG, "mHandler is null 111");
                        }

                    }
                });
                thread.start();
            }

        }
    }

    private void handleAuthCodeAndPwd(Object msgObject){
        String result_str = (String) msgObject;

        // Replies are JSON strings, so each literal includes its double quotes; PHONE_PW_ERROR is
        // only logged, leaving the form open for another try.
        if ( result_str.equals("\"PHONE_PW_ERROR\"")){
            Log.e(LOG_TAG, "System error");
        } else if (result_str.equals("\"VERTIFICATION_CODE_ERROR\"")){
            Toast.makeText(ActForgetPwd.this, "验证码错误，请输入正确验证码", Toast.LENGTH_LONG).show();
        } else if (result_str.equals("\"T_FAIL\"")){
            Toast.makeText(ActForgetPwd.this, "系统故障，请稍后再试", Toast.LENGTH_LONG).show();
        } else if (result_str.equals("\"T_OK\"")){
            Toast.makeText(ActForgetPwd.this, "密码修改已成功，请重新登录", Toast.LENGTH_LONG).show();
            // RESULT_OK tells the calling activity that the reset succeeded, if it started this
            // one for a result.
            setResult(Activity.RESULT_OK);
            ActForgetPwd.this.finish();
        } else {
            // Any unrecognised body, including an empty one, gets the general error toast.
            Toast.makeText(ActForgetPwd.this, "系统发生错误，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

}
