/*
 * Login screen that fills in the saved phone number, rejects empty input, saves both fields to
 * private preferences and posts them as a form to the login endpoint from a worker thread. The
 * worker classifies every outcome as either LOGIN_FAILED with a message string or LOGIN_SUCCESSS
 * with the parsed JSON object, and sends it to mHandler on the main thread. The handler records
 * the login state in LoginInfo, sets the activity result, shows a toast and dismisses the loading
 * dialog. Register and forgot-password are launched for a result, and onDestroy clears queued
 * messages and nulls mHandler so late results are only logged.
 */
package registerlogin;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

import util.ActRequestCode;
import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActLogin_b extends ActSuper {
	private static final String LOG_TAG = ActLogin_b.class.getName();

	private EditText mUserNameEdit, mPwdEdit;
	/**
	 * Set by the login click on the UI thread right before the worker starts, and read by that
	 * worker.
	 */
	private String mUserNameValue, mPwdValue;
	/**
	 * Built in onCreate on the main thread, so handleMessage runs there; nulled in onDestroy, and
	 * the worker checks for that before sending.
	 */
	private Handler mHandler;
	private JSONObject mJsonObject;
	/**
	 * Overwritten by each popupLoadingDialog call.
	 */
	private Dialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		
		initAll();

		initHandler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mHandler != null) {
			// Removes results already queued, so handleMessage does not run for a destroyed
			// activity.
			mHandler.removeCallbacksAndMessages(null);
		}else{
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		
		mHandler = null;
		
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}


	private void initAll() {
		String t_phoneNumber;

		SharedPreferences t_loginPreference = getSharedPreferences("LOGIN_PREFRENCE", MODE_PRIVATE);
		// Empty string when no number has been saved yet.
		t_phoneNumber = t_loginPreference.getString("PHONE_NUMBER", "");
		
		//设置登录用户名
		mUserNameEdit = (EditText)findViewById(R.id.login_input_number);
		mUserNameEdit.setText(t_phoneNumber);
			
		//设置登录密码
		mPwdEdit = (EditText)findViewById(R.id.login_input_pwd);
		
		//设置头部的登陆标题
		TextView t_top_title_value = (TextView)findViewById(R.id.login_toptitle);
		t_top_title_value.setText("登录");
		
		//“立即注册”按钮
		Button btnRegister = (Button)findViewById(R.id.login_regist);
		btnRegister.setOnClickListener(mOnClickListener);
		
		//“忘记密码”按钮
		Button btnForgetPwd = (Button)findViewById(R.id.login_forget_pwd);
		btnForgetPwd.setOnClickListener(mOnClickListener);
		
		//“登陆”按钮
		FButton btnLogIn = (FButton)findViewById(R.id.login_button);
		btnLogIn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				mUserNameValue = mUserNameEdit.getText().toString();
				mPwdValue = mPwdEdit.getText().toString();
				
				// Only exact empty strings fail; whitespace-only input is sent.
				if(mUserNameValue.equals("") || mPwdValue.equals("")){
					Toast.makeText(ActLogin_b.this, "用户名或密码为空，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				
				SharedPreferences t_loginPreference = getSharedPreferences("LOGIN_PREFRENCE", MODE_PRIVATE);
				SharedPreferences.Editor t_editor = t_loginPreference.edit();
				t_editor.putString("PHONE_NUMBER", mUserNameValue);
				t_editor.putString("USER_PWD", mPwdValue);
				// Saved before the request is sent, so failed attempts also overwrite the stored
				// values.
				t_editor.apply();
				
				loginTheServer();
			}});
	}

	/**
	 * One listener for two buttons; the view id chooses the target screen and the request code
	 * returned to onActivityResult.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.login_regist:
			{
				Intent t_intent_toRegist = new Intent(ActLogin_b.this, ActRegister.class);
				ActLogin_b.this.startActivityForResult(t_intent_toRegist, ActRequestCode.LOGIN_TO_REGISTER);
			}
				
				break;
			case R.id.login_forget_pwd:
			{
				Intent t_intent_pwd = new Intent(ActLogin_b.this, ActForgetPwd.class);
				ActLogin_b.this.startActivityForResult(t_intent_pwd, ActRequestCode.LOGIN_TO_FORGETPWD);
			}
				
				break;
			default:
				break;
			}
			
		}
	};
		
	
	private void popupLoadingDialog(){
		
		LinearLayout t_llayout_dialog;
		CreateDialogContent t_dialog_content = new CreateDialogContent();
		t_llayout_dialog = t_dialog_content.createContent(this, "正在登录...");
		
		mDialog = new Dialog(this, R.style.FullHeightDialog);
		mDialog.setContentView(t_llayout_dialog);
		// The user cannot cancel it; it goes away only in handleMessage or onDestroy.
		mDialog.setCancelable(false);
		mDialog.show();	
	
	}
	
	
	private void loginTheServer() {
		boolean t_isConnected;

		t_isConnected = NetWorkInfo.getInstance().isNetWorkConnected(this);
		// Offline, neither the dialog nor the worker is started.
		if(!t_isConnected){
			Toast.makeText(ActLogin_b.this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
		}else{
			popupLoadingDialog();
			
			Thread t_thread = new Thread(new Runnable(){
				@Override
				public void run() {
					// Each path below sets what and obj, and the message is sent once after the
					// try.
					Message t_msg = new Message();
					try {
						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
				     	t_nameValuePair.add(new BasicNameValuePair("login",mUserNameValue));
				     	t_nameValuePair.add(new BasicNameValuePair("password",mPwdValue));
				     	
				    	HttpParams httpParams = new BasicHttpParams();
				    	// Up to 1 s waiting for a pooled connection, 3 s to connect and 20 s per
				    	// read. Any timeout ends in the general catch below.
				    	ConnManagerParams.setTimeout(httpParams, 1000);
				    	HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);
				    	HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
				    	HttpClient t_client = new DefaultHttpClient(httpParams);
				     	HttpPost t_httppost = new HttpPost("https://www.rental.example/app.php/Member/doLoginByLogin/");
				     	t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
				     	            	     	
				     	HttpResponse t_response = t_client.execute(t_httppost);
				     	if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
							//NOTE: 来自服务器的错误关键字符串 "MEMBER_NOT_EXIST" 或 "PASSWORD_ERROR" 带有双引号
							InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
							BufferedReader t_bReader = new BufferedReader(t_inReader);
							
							String result_from_server = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();
							// The server's error keywords include their double quotes, so a body
							// of "MEMBER_NOT_EXIST" with quotes matches here.
							if (result_from_server.equals("\"MEMBER_NOT_EXIST\"")) {
								t_msg.what = HandlerMsgType.LOGIN_FAILED;
								t_msg.obj = "用户不存在，登录失败";
							} else if (result_from_server.equals("\"PASSWORD_ERROR\"")) {
								t_msg.what = HandlerMsgType.LOGIN_FAILED;
								t_msg.obj = "密码错误，登录失败";
							} else {
								// Any other 200 body is parsed as a JSON object; a parse failure
								// throws and is handled by the catch.
								JSONObject t_json_object = new JSONObject(result_from_server);
								t_msg.what = HandlerMsgType.LOGIN_SUCCESSS;
								t_msg.obj = t_json_object;
							}
						} else{
							t_msg.what = HandlerMsgType.LOGIN_FAILED;
							// A 404 reply, for example, shows the text followed by " 404".
							t_msg.obj = "网络连接错误，错误代码 " + t_response.getStatusLine().getStatusCode();
						}
				    	     	
					} catch (Exception e) {
						e.printStackTrace();
						t_msg.what = HandlerMsgType.LOGIN_FAILED;
						t_msg.obj = "用户名或密码错误，请重新输入";
					}
					
					
					// mHandler is null once onDestroy has run during the request.
					if (mHandler != null) {
						mHandler.sendMessage(t_msg);
					}else{
						CustomLog.error(LOG_TAG, "mHandler is null");
					}
				}
				
				});
				t_thread.start();
		} // end of if
	}


	/**
	 * 初始化 mHandler
	 */
	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Clears the login flag and sets RESULT_CANCELED, leaving the screen open.
				case HandlerMsgType.LOGIN_FAILED:
					LoginInfo.getInstance().setIsLogin(false); 
		            ActLogin_b.this.setResult(RESULT_CANCELED);
					Toast.makeText(ActLogin_b.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					
					break;
				case HandlerMsgType.LOGIN_SUCCESSS:
					mJsonObject = (JSONObject) msg.obj;
					
					LoginInfo.getInstance().setIsLogin(true);  //标记用户已经登录
					// The JSON object is stored in LoginInfo before finish, so the caller sees the
					// user data along with RESULT_OK.
					LoginInfo.getInstance().setDataToUserInfoEntity(mJsonObject);  //更新存储用户信息
					ActLogin_b.this.setResult(RESULT_OK);
					
					Toast.makeText(ActLogin_b.this, "登录成功", Toast.LENGTH_SHORT).show();
					ActLogin_b.this.finish();
					break;
				// The worker sends no other types, so this branch only reaches the dismiss below.
				default:
					break;
				}
				
				// Dismisses for every message, so the dialog closes after any outcome.
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
			
		};
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case ActRequestCode.LOGIN_TO_REGISTER:
			// A successful registration finishes this screen with RESULT_OK, as a login would.
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case ActRequestCode.LOGIN_TO_FORGETPWD:
			// A successful reset sets RESULT_OK but keeps the screen open.
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
			}
			break;

		default:
			break;
		}// end of switch
	}


}// end of class
