/*
 * Lets a logged-in user either bind a bank card or request a withdrawal, and picks which form to
 * show from whether LoginInfo already holds a bank account. A button click validates the input on
 * the UI thread. sendMessageToServer then posts a form over HTTP on a new thread and hands the
 * response string to mHandler, which routes it by message code to the matching result method. The
 * values captured at click time (mAmount, mBankNameStr, mBankAccountStr) are read again when the
 * reply arrives, to update LoginInfo before the activity finishes.
 */
package order.owner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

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

import superclass.ActSuper;

import util.CompareUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActGetDeposit extends ActSuper {

	private final String	LOG_TAG	= ActGetDeposit.class.getName();
	private Handler			mHandler;

	private EditText		mBankName;
	private EditText		mBankAccount;
	private EditText		mTopAmout;

	/**
	 * Request kinds passed to sendMessageToServer; each one picks the endpoint, the form fields
	 * and the HandlerMsgType code of the reply.
	 */
	private final int		MSG_TYPE_ADDACOUNT	= 0;
	private final int		MSG_TYPE_GETDEPOSIT	= 1;

	/**
	 * These hold the values from the last validated submit, and the result handlers read them
	 * again after the server replies.
	 */
	private String			mAmount;
	private String			mBankNameStr;
	private String			mBankAccountStr;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		// 进入界面时始终隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.act_getdeposit);
		// initHandler runs before initAll so mHandler exists before any button can start a
		// request; the worker thread only logs when mHandler is null.
		initHandler();
		initAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Drops replies still queued for this activity. Nulling mHandler afterwards makes a
			// worker thread that finishes later log instead of posting.
			mHandler.removeCallbacksAndMessages(null);
		} else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
	}

	/** 初始化全部 */
	private void initAll() {
		TextView titleText = (TextView) findViewById(R.id.get_deposit_title);

		LinearLayout linearGetDeposit = (LinearLayout) findViewById(R.id.linear_get_deposit);
		LinearLayout linearAddAccount = (LinearLayout) findViewById(R.id.linear_get_addaccount);

		// 提现部分 UI
		TextView topUserName = (TextView) findViewById(R.id.deposit_username_top);
		TextView topBankAccount = (TextView) findViewById(R.id.deposit_user_bankaccount);
		TextView topBankName = (TextView) findViewById(R.id.deposit_user_bankinfo_top);
		TextView topEnableDep = (TextView) findViewById(R.id.deposit_enable_deposit);
		TextView topUnEnableDep = (TextView) findViewById(R.id.deposit_unable_deposit);
		mTopAmout = (EditText) findViewById(R.id.deposit_amount);
		FButton topSubmitDep = (FButton) findViewById(R.id.deposit_submit_getdeposit);

		// 绑定银行卡部分 UI
		TextView userName = (TextView) findViewById(R.id.deposit_user_name);
		mBankName = (EditText) findViewById(R.id.deposit_bank_name);
		mBankAccount = (EditText) findViewById(R.id.deposit_bank_account);
		FButton submitAdd = (FButton) findViewById(R.id.deposit_submit_addbank);

		// 注册事件
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.deposit_submit_getdeposit:
					tryToGetDeposit();
					break;
				case R.id.deposit_submit_addbank:
					tryToAddBankAcount();
					break;
				}
			}
		};
		topSubmitDep.setOnClickListener(onClickListener);
		submitAdd.setOnClickListener(onClickListener);

		// 判断是显示提现界面还是绑定银行卡界面
		if (LoginInfo.getInstance().getBank_account().equals("")) {
			linearGetDeposit.setVisibility(View.GONE);
			linearAddAccount.setVisibility(View.VISIBLE);
			titleText.setText("绑定银行卡");

			userName.setText(LoginInfo.getInstance().getReal_name());

			// 提示信息
			Toast.makeText(this, "您还没有绑定银行卡，请先绑定银行卡", Toast.LENGTH_SHORT).show();
		} else {
			linearGetDeposit.setVisibility(View.VISIBLE);
			linearAddAccount.setVisibility(View.GONE);

			topUserName.setText(LoginInfo.getInstance().getReal_name());
			topBankName.setText(LoginInfo.getInstance().getBank());
			topBankAccount.setText(LoginInfo.getInstance().getBank_account());
			topEnableDep.setText(LoginInfo.getInstance().getEnable_deposid());
			topUnEnableDep.setText(LoginInfo.getInstance().getUnenable_deposid());

			titleText.setText("申请提现");
		}
	}

	/** 试着申请提现， 只处理检测并提示，具体请求会在方法中进行 */
	private void tryToGetDeposit() {
		// The stored balance is a string parsed here, and both it and the entered amount must be
		// at least 100. For example, a balance of 80.5 stops here; a balance of 300 with input
		// "150" is sent, while input "50" is refused.
		String enable_deposit = LoginInfo.getInstance().getEnable_deposid();
		// 用户的可用余额不足 100
		if (Double.parseDouble(enable_deposit) < 100) {
			Toast.makeText(this, "您的可用余额不足 100 元，无法申请提现", Toast.LENGTH_SHORT).show();
		} else {
			mAmount = mTopAmout.getText().toString();
			// 检测输入的金额是否正确
			// 输入数字为空
			if (mAmount.equals("")) {
				Toast.makeText(this, "请输入正确的整数", Toast.LENGTH_SHORT).show();
				// 输入的不是正数
			} else if (!CompareUtil.isPositiveNumeric(mAmount)) {
				Toast.makeText(this, "请输入正确的整数", Toast.LENGTH_SHORT).show();
			} else {
				// 金额小于 100
				if (Integer.parseInt(mAmount) < 100) {
					Toast.makeText(this, "提现金额至少为 100 元，否则无法申请", Toast.LENGTH_SHORT).show();
				} else {
					sendMessageToServer(MSG_TYPE_GETDEPOSIT, mAmount, "", "");
				}
			}
		}
	}

	/** 试着绑定银行卡,只处理检测与提示， 具体请求到方法中进行 */
	private void tryToAddBankAcount() {
		mBankNameStr = mBankName.getText().toString();
		mBankAccountStr = mBankAccount.getText().toString();

		// 检测银行名称或账户是否填写完整
		if (mBankNameStr.equals("") || mBankAccountStr.equals("") || !mBankNameStr.contains("银行") || mBankNameStr.length() < 2) {
			Toast.makeText(this, "请先填写完整的信息再提交", Toast.LENGTH_SHORT).show();
		} else {
			// 检测银行卡号正确性
			if (!CompareUtil.isBankCardNumber(mBankAccountStr)) {
				Toast.makeText(this, "卡号错误，请重新输入", Toast.LENGTH_SHORT).show();
				// A card number rejected by isBankCardNumber is cleared so the user retypes it,
				// while the bank name is kept.
				mBankAccount.setText("");
			} else {
				sendMessageToServer(MSG_TYPE_ADDACOUNT, "", mBankNameStr, mBankAccountStr);
			}
		}
	}

	/**
	 * 发送操作请求
	 * 
	 * @param msg_type
	 *            消息类型, 0 为绑定银行卡， 1 为提现
	 * @param amount
	 *            提现的金额
	 * @param bank_name
	 *            绑定银行卡的银行名
	 * @param bank_account
	 *            绑定银行卡的账户
	 * 
	 */
	private void sendMessageToServer(final int msg_type, final String amount, final String bank_name, final String bank_account) {

		// 检测网络是否可用
		if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
		} else {
			// The HTTP call runs off the UI thread, and its only way back is the Message posted to
			// mHandler.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					Message t_msg = new Message();
					String result_str;

					try {

						// 设置timeout
						HttpParams httpParams = new BasicHttpParams();
						// 设置http timeout
						ConnManagerParams.setTimeout(httpParams, 1000);
						// Together with the line above: up to 1000 ms to get a pooled connection,
						// 3000 ms to connect and 20000 ms for each socket read.
						HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
						HttpConnectionParams.setSoTimeout(httpParams, 20000);
						HttpClient t_client = new DefaultHttpClient(httpParams);

						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						HttpPost t_httppost = null;

						// msg_type selects both the endpoint and the reply code in t_msg.what. The
						// string arguments that do not apply to that kind are not sent.
						switch (msg_type) {
						case MSG_TYPE_ADDACOUNT:
							t_msg.what = HandlerMsgType.ORDER_ADDACOUNT;
							// Both request kinds carry the user's id and stored password from
							// LoginInfo as form fields.
							t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
							t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
							t_nameValuePair.add(new BasicNameValuePair("bank", bank_name));
							t_nameValuePair.add(new BasicNameValuePair("bank_account", bank_account));
							t_httppost = new HttpPost("https://www.rentcar.example/app.php/Member/doBindBank");
							t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
							break;
						case MSG_TYPE_GETDEPOSIT:
							t_msg.what = HandlerMsgType.ORDER_GETDEPOSIT;
							t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
							t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
							t_nameValuePair.add(new BasicNameValuePair("amount", amount));
							t_httppost = new HttpPost("https://www.rentcar.example/app.php/Member/doWithDraw");
							t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
							CustomLog.debug(LOG_TAG, "mAmount = " + amount);
							break;
						default:
							break;
						}

						HttpResponse t_response = t_client.execute(t_httppost);
						BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
						// The whole response body becomes t_msg.obj as one string, which the
						// handlers compare with the quoted T_OK reply.
						result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
						t_msg.obj = result_str;
					} catch (SocketTimeoutException e) {

						// A read timeout replaces the reply code, so the handler shows this text
						// as a toast instead of treating it as a result.
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，操作失败，请稍后重试";
					} catch (Exception e) {

						// Any other failure leaves t_msg.what as the switch set it, with a null
						// obj, so the matching result handler reports the operation as failed.
						e.printStackTrace();
					}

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
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Runs on the UI thread that created the handler, so the result methods may show
				// toasts and call finish.
				switch (msg.what) {
				case HandlerMsgType.ORDER_ADDACOUNT:
					handleAddAcountRet((String) msg.obj);
					break;
				case HandlerMsgType.ORDER_GETDEPOSIT:
					handleGetDepositRet((String) msg.obj);
					break;
				case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
					Toast.makeText(ActGetDeposit.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 处理绑定银行卡返回的结果
	 * */
	private void handleAddAcountRet(String result) {
		CustomLog.debug(LOG_TAG, "result_str = " + result);

		// Success is the JSON string "T_OK", quotes included. Anything else, including null after
		// a failed request, counts as failure.
		if ("\"T_OK\"".equals(result)) {
			Toast.makeText(this, "绑定银行卡成功", Toast.LENGTH_SHORT).show();

			// Stores the submitted bank values so LoginInfo reflects the new card without another
			// server query.
			LoginInfo.getInstance().setBank(mBankNameStr);
			LoginInfo.getInstance().setBank_account(mBankAccountStr);
			finish();
		} else {
			// 绑定银行卡失败
			Toast.makeText(this, "绑定银行卡失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 处理提现返回的结果
	 * */
	private void handleGetDepositRet(String result) {
		CustomLog.debug(LOG_TAG, "result_str = " + result);

		if ("\"T_OK\"".equals(result)) {
			Toast.makeText(this, "提现请求提交成功，系统将很快处理您的请求", Toast.LENGTH_SHORT).show();

			// 更新本地的可用余额
			double enable = Double.parseDouble(LoginInfo.getInstance().getEnable_deposid());
			double withdrawn = Double.parseDouble(mAmount);
			enable -= withdrawn;

			LoginInfo.getInstance().setEnable_deposid("" + enable);

			finish();
		} else {
			// 提现申请失败
			Toast.makeText(this, "提现请求提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}

	}
}
