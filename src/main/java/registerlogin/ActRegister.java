/*
 * Runs the registration screen. It checks the phone number, account and password the user entered,
 * posts them as form fields to a registration endpoint on a worker thread, and reports back
 * through a Handler that runs on the main thread. The worker turns the response or exception into
 * a Message code plus text. The handler then either opens the confirmation screen or shows a toast
 * and a dialog and re-enables submission. A loading dialog is shown before the request and
 * dismissed after each handled message.
 */
package registerlogin;

import selvimex.ActWebPage;
import selvimex.HtmlBody;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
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
import java.net.SocketTimeoutException;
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

import superclass.ActSuper;

import util.ActRequestCode;
import util.CompareUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActRegister extends ActSuper {
	private static final String LOG_TAG = ActRegister.class.getName();

	private Dialog mDialog;
	private CheckBox mAgreeServiceCheckBox;
	private EditText mNumberEdit;
	private EditText mAccountEdit;
	private EditText mSetPwdEdit;
	/**
	 * Set to true once input passes validation and is submitted, and set back to false only by a
	 * failure message. While it is true, taps on the send button are ignored.
	 */
	private Boolean mHasSubmit;
	/**
	 * Created in onCreate, so handleMessage runs on the main thread. The worker thread posts
	 * results here, and onDestroy sets it to null so a late result is only logged.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);

		initAll();
		initHandler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Drops any pending result so no toast, dialog or screen change is triggered for a
			// destroyed activity.
			mHandler.removeCallbacksAndMessages(null);
		} else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void initAll() {
		mHasSubmit = false;
		TextView ourServiceText = (TextView) findViewById(R.id.register_our_service);
		((TextView) findViewById(R.id.add_newcar_toptitle)).setText("注册");
		FButton btnSendAuthCode = (FButton) findViewById(R.id.register_send_code);
		// This looks up the same view as ourServiceText; one reference is used to underline the
		// agreement link and the other to attach the click listener.
		TextView agreeServiceText = (TextView) findViewById(R.id.register_our_service);
		agreeServiceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		mNumberEdit = (EditText) findViewById(R.id.register_number_edit);
		mAccountEdit = (EditText) findViewById(R.id.register_account_edit);
		mSetPwdEdit = (EditText) findViewById(R.id.register_number_set_pwd);
		mAgreeServiceCheckBox = (CheckBox) findViewById(R.id.register_check_agree);

		// Only the agreement link and the send button get the listener; the checkbox is read only
		// when the user submits.
		ourServiceText.setOnClickListener(mOnClickListener);
		btnSendAuthCode.setOnClickListener(mOnClickListener);

	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A success code opens the confirmation screen. The five failure codes show
				// msg.obj in both a toast and a modal dialog and clear mHasSubmit so the user can
				// retry.
				switch (msg.what) {
				case HandlerMsgType.REGISTER_T_OK: {
					gotoConfirmActivity();
					break;
				}
				case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
				case HandlerMsgType.REGISTER_T_FAIL:
				case HandlerMsgType.REGISTER_MEMBER_EXISTS:
				case HandlerMsgType.NET_SERVER_ERROR:
				case HandlerMsgType.DATA_RESOLVE_ERROR: {
					Toast.makeText(ActRegister.this, msg.obj + "，注册失败！", Toast.LENGTH_LONG).show();
					showAlertDialog("注册失败，原因：" + msg.obj);
					mHasSubmit = false;
					break;
				}
				default:
					break;
				}
				// Runs after every message, success included, so the loading dialog closes in
				// every case.
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		};
	}

	/**
	 * The dialog cannot be cancelled; only its OK button closes it.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private void gotoConfirmActivity() {
		Intent intent = new Intent(ActRegister.this, ActRegisterConfirm.class);
		// The request code lets onActivityResult recognise the result coming back from the
		// confirmation screen.
		startActivityForResult(intent, ActRequestCode.REGISTER_TO_CONFIRM);
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.register_send_code: {
				if (mHasSubmit == false) {
					handleUserInput();
				}
				break;
			}
			case R.id.register_our_service: {
				// The page title and address are handed to ActWebPage through IntentHelper under
				// the key "web_page_url" rather than as Intent extras.
				HtmlBody htmlBody = new HtmlBody("服务协议", "http://www.carhire.example/html/app/serprotocol/index.html");
				IntentHelper.addObjectForKey("web_page_url", htmlBody);
				Intent intent = new Intent(ActRegister.this, ActWebPage.class);
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		}
	};

	private void handleUserInput() {
		String mobilesNum = mNumberEdit.getText().toString();// 手机
		String account = mAccountEdit.getText().toString();
		String password = mSetPwdEdit.getText().toString();

		// The three values are stored before any check, so each tap overwrites them, even one that
		// is then rejected.
		IntentHelper.addObjectForKey("register_phone_number", mobilesNum);
		IntentHelper.addObjectForKey("register_account", account);
		IntentHelper.addObjectForKey("register_password", password);

		// Only the phone number and password are required; the account may be empty. Checks run in
		// the order empty fields, agreement ticked, phone format, and the first one that fails
		// shows its toast and returns without submitting.
		if (mobilesNum.equals("") || password.equals("")) {
			Toast.makeText(ActRegister.this, "账号和密码不能空", Toast.LENGTH_LONG).show();
			return;
		}

		if (!mAgreeServiceCheckBox.isChecked()) {
			Toast.makeText(ActRegister.this, "请确认您已同意《Acme服务协议》", Toast.LENGTH_LONG).show();
			return;
		}

		if (!CompareUtil.isPhoneNumber(mobilesNum)) {
			Toast.makeText(ActRegister.this, "请填写正确的账号", Toast.LENGTH_LONG).show();
			return;
		}

		mHasSubmit = true;
		submitRegister(mobilesNum, account, password);
	}

	private void popupLoadingDialog() {
		LinearLayout dialogContent = new CreateDialogContent().createContent(this, "正在提交...");
		mDialog = new Dialog(this, R.style.FullHeightDialog);
		mDialog.setContentView(dialogContent);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	private void submitRegister(final String mobilesNum, final String account, final String password) {
		// When offline, no loading dialog and no thread are started.
		if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		popupLoadingDialog();
		
		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message t_msg = new Message();
				try {

					HttpParams httpParams = new BasicHttpParams();
					// Allows 1 s to get a pooled connection, 3 s to connect and 20 s between reads
					// of the response.
					ConnManagerParams.setTimeout(httpParams, 1000);
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					HttpClient t_client = new DefaultHttpClient(httpParams);

					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone", mobilesNum));
					t_nameValuePair.add(new BasicNameValuePair("login", account));
					t_nameValuePair.add(new BasicNameValuePair("password", password));

					HttpPost t_httppost = new HttpPost(
							"https://www.carhire.example/app.php/Member/doRegister");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					// Only HTTP 200 bodies are parsed. Any other status, for example 500, produces
					// a NET_SERVER_ERROR message whose text ends with that code.
					if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity()
								.getContent());
						BufferedReader t_bReader = new BufferedReader(t_inReader);
						String result_str = CustomHandleJson.getStringFromBufferReader(t_bReader)
								.toString();

						// The body is compared with exact quoted JSON strings such as "T_OK"
						// including the quotes. A body matching none of the three leaves the
						// Message at its defaults: what 0 and obj null.
						if (result_str.equals("\"MEMBER_EXISTS\"")) {// 号码已经注册
							t_msg.what = HandlerMsgType.REGISTER_MEMBER_EXISTS;
							t_msg.obj = "该号码已注册，请输入新号码";
						} else if (result_str.equals("\"T_FAIL\"")) {
							t_msg.what = HandlerMsgType.REGISTER_T_FAIL;
							t_msg.obj = "服务器故障，注册失败";
						} else if (result_str.equals("\"T_OK\"")) {
							t_msg.what = HandlerMsgType.REGISTER_T_OK;
							t_msg.obj = "系统正在为你生成验证码，请稍等...";
						}
					} else {
						t_msg.what = HandlerMsgType.NET_SERVER_ERROR;
						t_msg.obj = "网络连接出错，注册失败, 错误码为 "
								+ t_response.getStatusLine().getStatusCode();
					}
				} catch (SocketTimeoutException e) {
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e) {
					e.printStackTrace();
					t_msg.what = HandlerMsgType.DATA_RESOLVE_ERROR;
					t_msg.obj = "数据解析错误，注册失败";
				}
				// mHandler is null once onDestroy has run, so the result is logged instead of
				// sent.
				if (mHandler != null) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null");
				}

			}
		});
		t_thread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.REGISTER_TO_CONFIRM: {
			// Only a RESULT_OK from the confirmation screen is passed on, and this screen then
			// closes. Any other result leaves the user here with mHasSubmit still true.
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		default:
			break;
		}

		// Dismisses the loading dialog once more; calling dismiss on a dialog that is already
		// closed has no effect.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
