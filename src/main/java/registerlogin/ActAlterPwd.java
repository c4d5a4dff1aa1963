/*
 * Lets a logged-in user change their password. The submit button checks the two new entries
 * locally, then a background thread posts the old and new password with the session's phone
 * number. The worker puts the response body or a timeout notice into a Message for mHandler, which
 * runs on the main thread, shows the outcome and closes the loading dialog opened before the
 * request. onDestroy clears queued messages and nulls mHandler so that a late reply is only
 * logged.
 */
package registerlogin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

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

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActAlterPwd extends ActSuper {

    private final String LOG_TAG = ActAlterPwd.class.getName();

    private EditText
        mOldPwdEdit,
        mNewPwdEdit,
        mNewPwdAgainEdit;

    private Dialog mDialog;
    /**
     * Created from onCreate on the main thread, so handleMessage runs there and may touch views;
     * set to null in onDestroy to tell the worker thread the screen is gone.
     */
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView (R.layout.act_alterpwd);
        initHandler();
        initAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Passing null removes every queued message and callback, so a reply already posted is
            // not handled after destruction.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;

        // A dialog still showing when the activity is destroyed would leak its window.
        if (mDialog != null) mDialog.dismiss();
    }


    private void initAll() {
        mOldPwdEdit = (EditText)findViewById(R.id.alter_password1);
        mNewPwdEdit = (EditText)findViewById(R.id.alter_password2);
        mNewPwdAgainEdit = (EditText)findViewById(R.id.alter_password3);
        Button btnCommit = (Button)findViewById(R.id.alter_pwd_submit);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId ()){
                    case R.id.alter_pwd_submit:
                        tryToAlterPwd();
                        break;
                    default:
                        break;
                }

            }
        };

        btnCommit.setOnClickListener(onClickListener);

    }


    private void tryToAlterPwd() {
        String old_pwd  = mOldPwdEdit.getText().toString();
        String new_pwd1 = mNewPwdEdit.getText().toString();
        String new_pwd2 = mNewPwdAgainEdit.getText().toString();


        // Mismatch is checked before length: abcdef then abcdeg reports the mismatch, while abc12
        // typed twice passes that check and fails the six-character minimum with length 5. The old
        // password is not checked locally.
        if (!new_pwd1.equals(new_pwd2)){
            Toast.makeText(ActAlterPwd.this, "新密码两次输入不一样，请重新设置", Toast.LENGTH_SHORT).show();

        } else if (new_pwd1.length() < 6){
            Toast.makeText(ActAlterPwd.this, "密码长度不能长度小于 6 位", Toast.LENGTH_SHORT).show();

        } else {
            sendMsgToServer(old_pwd, new_pwd1);
        }
    }



    private void sendMsgToServer(final String old_pwd, final String new_pwd) {
        if (!NetWorkInfo.getInstance().isNetWorkConnected(ActAlterPwd.this)){
            Toast.makeText(ActAlterPwd.this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is not cancelable, so it blocks further taps until the handler dismisses
            // it when a message arrives.
            popupLoadingDialog();

            Thread thread = new Thread (new Runnable() {
                public void run () {
                    Message t_msg = new Message ();
                    HttpParams httpParams;
                    HttpClient t_client;
                    ArrayList<NameValuePair> t_nameValuePair;

                    try {
                        httpParams = new BasicHttpParams();
                        // Timeouts in milliseconds: 1 s to obtain a connection from the manager, 3
                        // s to connect, 20 s waiting for data on the socket.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
                        t_client = new DefaultHttpClient(httpParams);


                        t_nameValuePair = new ArrayList<NameValuePair>();
                        // The phone number comes from the login session, so the user does not
                        // enter it on this screen.
                        t_nameValuePair.add(new BasicNameValuePair ("phone", LoginInfo.getInstance().getPhone()));
                        t_nameValuePair.add(new BasicNameValuePair ("opw", old_pwd));
                        t_nameValuePair.add(new BasicNameValuePair ("pw", new_pwd));

                        HttpPost t_httppost = new HttpPost("https://www.app-backend.example/app.php/Member/doModifyPassword");
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);

                        BufferedReader t_reader = new BufferedReader(
                                new InputStreamReader(t_response.getEntity().getContent()));
                        // The whole body is kept as one string; handleAlterPwdResult compares it
                        // against JSON-quoted literals.
                        String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                        t_msg.what = HandlerMsgType.ALTER_PASSWORD;
                        t_msg.obj = result_str;

                    } catch (SocketTimeoutException te) {
                        // A socket timeout becomes a timeout-type message carrying a user-facing
                        // notice.
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        // t_msg is still sent below, but none of its fields are set on this path.
                        e.printStackTrace();
                    }

                    // mHandler is null once onDestroy has run, so a reply for a closed screen is
                    // only logged.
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


    private void initHandler() {
        // The no-argument constructor binds to the looper of the calling thread, here the main
        // thread.
        mHandler =  new Handler() {
            public void handleMessage (Message msg) {
                switch (msg.what){

                    case HandlerMsgType.ALTER_PASSWORD:
                        handleAlterPwdResult((String) msg.obj);
                        break;

                    default:
                        break;
                }

                // Runs after every message type, so the loading dialog closes whatever the
                // outcome.
                if (mDialog != null) mDialog.dismiss();
            }
        };
    }


    private void popupLoadingDialog(){
        LinearLayout dialogContent = new CreateDialogContent().createContent(ActAlterPwd.this, "正在提交...");
        mDialog = new Dialog(ActAlterPwd.this, R.style.FullHeightDialog);
        mDialog.setContentView (dialogContent);
        mDialog.setCancelable (false);
        mDialog.show();
    }

    private void handleAlterPwdResult(String result) {
        // The body is a JSON string, so each expected literal includes the surrounding double
        // quotes.
        if (result.equals("\"T_OK\"")){
            Toast.makeText(ActAlterPwd.this, "修改密码成功，请重新登录", Toast.LENGTH_SHORT).show();
            // Clearing the login flag and opening ActLogin makes the user sign in with the new
            // password; finish only schedules this activity's end, so startActivity below still
            // runs from it.
            LoginInfo.getInstance().setIsLogin(false);
            ActAlterPwd.this.finish();
            Intent intent = new Intent(ActAlterPwd.this, ActLogin.class);
            startActivity(intent);

        } else if (result.equals("\"PHONE_PW_ERROR\"")){
            Toast.makeText(ActAlterPwd.this, "旧密码不对，请重新输入", Toast.LENGTH_SHORT).show();

        } else {
            // Any other body, including an empty one, gets the generic busy toast.
            Toast.makeText(ActAlterPwd.this, "系统繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

}
