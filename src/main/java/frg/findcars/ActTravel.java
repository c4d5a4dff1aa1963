/*
 * Hosts a membership page in a WebView with six buttons for account details, activity list,
 * friends, wallet, daily check-in and buying VIP membership. Check-in and purchase each post a
 * form to the server on a background thread and send the outcome as a Message to mHandler on the
 * UI thread. While a request runs, a non-cancelable loading dialog stays up, and the handler
 * closes it. On success the handler updates the shared LoginInfo singleton (coins, points,
 * balance, membership). The fragment is retained across configuration changes, so the handler,
 * dialog and callbacks survive rotation.
 */
package frg.findcars;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import customview.CreateDialogContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import mine.ActFriends;
import mine.ActWallet;

import order.OrderParcel;
import order.inoutdetail.ActInOutDetail;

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

import beltevia.ActBelteVia_M;
import beltevia.BelteViaUtil;

import registerlogin.ActLogin;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * Shell activity that only hosts HolderFragment inside the shared common layout.
 */
public class ActTravel extends ActSuper {
	private static final String LOG_TAG = ActTravel.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_common_model);
		// On recreation the fragment manager restores the existing fragment, so adding one here
		// only when there is no saved state avoids stacking a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frg_main_container, new HolderFragment()).commit();
		}
	}

	/**
	 * Holds all the screen logic; being static, it keeps no implicit reference to the enclosing
	 * activity.
	 */
	public static class HolderFragment extends Fragment {
		/**
		 * Created in onCreate on the main thread, so it handles messages on that thread; onDestroy
		 * sets it to null so that late worker results are logged instead of delivered.
		 */
		private Handler				mHandler;
		private WebView				 mWebView;
		/**
		 * Membership price in yuan, used for the balance check, the confirmation text and the
		 * local deduction after a purchase.
		 */
		private static final int	PRICE		  = 3000;
		/**
		 * A check-in response equal to this string means the user has already checked in today;
		 * any other response is parsed as the amount gained.
		 */
		private static final String	HAS_SIGNINED	= "0";
		/**
		 * Membership value that marks a user as VIP; it decides whether check-in credits coins or
		 * points, and a successful purchase sets it.
		 */
		private static final String	HIGH_MEMBER	 = "2";
		/**
		 * Loading dialog from popupLoadingDialog; each new popup replaces it, and result or
		 * timeout handling dismisses it.
		 */
		private Dialog				mDialog	   = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance across rotation, so onCreate, and with it initHandler, is not
			// rerun by a configuration change.
			setRetainInstance(true);
			initHandler();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.act_travel,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle saveInstanceState) {
			super.onActivityCreated(saveInstanceState);
			// The buttons are looked up through the activity because the fragment's inflated view
			// is already attached when onActivityCreated runs.
			Button btnAccount = (Button) getActivity().findViewById(
					R.id.act_travel_account);
			Button btnApply = (Button) getActivity().findViewById(
					R.id.act_travel_apply);
			Button btnMyFriends = (Button) getActivity().findViewById(
					R.id.act_travel_myfriends);
			Button btnMyWallet = (Button) getActivity().findViewById(
					R.id.act_travel_mywallet);
			Button btnSignin = (Button) getActivity().findViewById(
					R.id.act_travel_signin);
			Button btnBuy = (Button) getActivity().findViewById(
					R.id.act_travel_buy);

			mWebView = (WebView) getActivity().findViewById(
					R.id.act_travel_webpage);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Returning true after loadUrl keeps followed links inside this WebView rather than
			// handing them to another app.
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					view.loadUrl(url);
					return true;
				}
			});

			mWebView.loadUrl("http://www.rental-app.example/app/membership/membership1/index.html");

			// A single listener serves all six buttons and switches on the view id; every action
			// except the activity list requires a logged-in user.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.act_travel_account:
						if (LoginInfo.getInstance().getIsLogin()) {
							startActivity(new Intent(getActivity(), ActInOutDetail.class));
						} else {
							logInNow();
						}
						break;
					case R.id.act_travel_apply:
						startActivity(new Intent(getActivity(), ActActivityList.class));
						break;
					case R.id.act_travel_myfriends:
						if (LoginInfo.getInstance().getIsLogin()) {
							startActivity(new Intent(getActivity(), ActFriends.class));
						} else {
							logInNow();
						}
						break;
					case R.id.act_travel_mywallet:
						if (LoginInfo.getInstance().getIsLogin()) {
							startActivity(new Intent(getActivity(), ActWallet.class));
						} else {
							logInNow();
						}
						break;
					case R.id.act_travel_signin:
						if (LoginInfo.getInstance().getIsLogin()) {
							signIn();
						} else {
							logInNow();
						}
						break;
					case R.id.act_travel_buy:
						if (LoginInfo.getInstance().getIsLogin()) {
							tryToBuy();
						} else {
							// Unlike the other buttons, buy sends a logged-out user straight to
							// login with no toast.
							startActivity(new Intent(getActivity(),	ActLogin.class));
						}
						break;
					}
				}
			};

			btnAccount.setOnClickListener(onClickListener);
			btnApply.setOnClickListener(onClickListener);
			btnMyFriends.setOnClickListener(onClickListener);
			btnMyWallet.setOnClickListener(onClickListener);
			btnSignin.setOnClickListener(onClickListener);
			btnBuy.setOnClickListener(onClickListener);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mHandler != null) {
				// 别忘了注销消息队列
				mHandler.removeCallbacksAndMessages(null);
			} else {
				CustomLog.error(LOG_TAG, "warning, mHandler is null");
			}
			// Clearing the field makes the null checks in the worker threads drop any result that
			// arrives after destruction.
			mHandler = null;

			if (mDialog != null) {
				mDialog.dismiss();
			}

			// Child views are removed before destroy, and the reference is cleared so the retained
			// fragment does not hold the destroyed WebView.
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		private void initHandler() {
			// Routes worker results by msg.what: check-in results, purchase results, login success
			// (a JSONObject in msg.obj that is copied into LoginInfo), and the two timeout types,
			// which carry a ready-made toast text.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HandlerMsgType.GET_COINS:
						handleSignInResult(msg);
						break;
					case HandlerMsgType.TRAVEL_BUY:
						handleBuyResult(msg);
						break;
					case HandlerMsgType.LOGIN_SUCCESSS:
						JSONObject jsonObject = (JSONObject) msg.obj;
						LoginInfo.getInstance().setIsLogin(true);
						LoginInfo.getInstance()
								.setDataToUserInfoEntity(jsonObject);
						break;
					// Both timeout types close the loading dialog and show msg.obj, which the
					// workers set to a failure text for every exception, not only socket timeouts.
					case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
					case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_2:
						if (mDialog != null) {
							mDialog.dismiss();
						}
						Toast.makeText(getActivity(), (String) msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
		}

		/**
		 * Closes the loading dialog, deducts the price from the locally cached balance only on
		 * success, and then shows the result.
		 */
		private void handleBuyResult(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}

			String result = (String) msg.obj;
			// The server answers with a JSON string literal, so the comparison includes the quote
			// characters.
			if (result.equals("\"T_OK\"")) {
				// Example: a cached balance of "5000" becomes 5000.0 − 3000 = 2000.0 and is stored
				// as "2000.0" because of double-to-string concatenation.
				double enable_deposid = Double.parseDouble(LoginInfo
						.getInstance().getEnable_deposid())
						- PRICE;
				LoginInfo.getInstance().setEnable_deposid(
						"" + enable_deposid);
			}

			showAlertDialog(result);
		}

		private void showAlertDialog(String msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Success also upgrades the cached membership here, so the next check-in credits coins
			// instead of points; on failure the raw server response is shown as the reason.
			if (msg.equals("\"T_OK\"")) {
				builder.setMessage("您已成功购买示例出行VIP");
				LoginInfo.getInstance().setMembership(HIGH_MEMBER); // 设置为高级会员
			} else {
				builder.setMessage("购买VIP失败，失败原因：" + msg);
			}

			builder.setTitle("提示");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setCancelable(false);
			builder.create().show();
		}

		/**
		 * Checks the cached balance before contacting the server; a balance of exactly 3000 passes
		 * and goes to confirmation, while 2999.5 opens the recharge prompt.
		 */
		private void tryToBuy() {
			double enable_deposid = Double.parseDouble(LoginInfo.getInstance()
					.getEnable_deposid());
			if (enable_deposid < PRICE) {
				String msg_str = "您的可用余额不足" + PRICE + " 元，请先到平台进行充值";
				rechargeDialog(msg_str);
			} else {
				buildConfirmDialogThenShow();
			}
		}

		private void rechargeDialog(String msg_str) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg_str);

			builder.setTitle("提示");
			builder.setPositiveButton("现在去充值",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Builds an order number from the user id, wraps it in an OrderParcel
							// with amount 0.0, and stores it under the key "pay_parcel" in
							// IntentHelper before the payment screen is started.
							String order_str = BelteViaUtil
									.createOrderNumber_M(LoginInfo.getInstance()
											.getId());
							OrderParcel orderParcel = new OrderParcel(
									"购买会员", order_str, 0.0);
							IntentHelper.addObjectForKey(
									"pay_parcel", orderParcel);
							startActivity(new Intent(getActivity(),
									ActBelteVia_M.class));
						}
					});

			builder.setNegativeButton("暂不充值",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

		/**
		 * Final confirmation step; the purchase request is sent only from its positive button.
		 */
		public void buildConfirmDialogThenShow() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("确认购买VIP"
					+ "，系统将从平台上扣除相关费用共"
					+ PRICE + " 元，请小心操作，确认购买？");
			builder.setTitle("安全提示");
			builder.setPositiveButton("确认购买",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The request runs on its own thread, so the confirmation dialog is
							// dismissed right away while the loading dialog opened by
							// sendRequestToServer stays up.
							sendRequestToServer();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消操作",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getActivity(), "已取消购买", Toast.LENGTH_SHORT)
									.show();
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

		/**
		 * Checks connectivity first; when offline it shows a toast and never opens the loading
		 * dialog, so there is nothing to dismiss.
		 */
		private void sendRequestToServer() {
			if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
				Toast.makeText(getActivity(),
						"网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			} else {
				
				popupLoadingDialog("正在向服务器发送购买请求");
				
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							HttpParams httpParams = new BasicHttpParams();
							// Waits at most 1 s for a pooled connection, 3 s to connect and 20 s
							// for each read; a stalled read surfaces as SocketTimeoutException.
							ConnManagerParams.setTimeout(httpParams, 1000);
							HttpConnectionParams.setConnectionTimeout(httpParams,
									3000);
							HttpConnectionParams.setSoTimeout(httpParams,
									20000);
							HttpClient client = new DefaultHttpClient(httpParams);
							
							ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>(); // 来拼接POST请求参数
							pair.add(new BasicNameValuePair("member_id",
									LoginInfo.getInstance().getId()));
							pair.add(new BasicNameValuePair("epw",
									LoginInfo.getInstance().getPassword()));
							pair.add(new BasicNameValuePair("product", "1"));
							HttpPost post = new HttpPost("https://www.rental-app.example/app.php/Order/doBuyPackage");
							post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
							// Posts member id, the stored password value and product "1"; the
							// whole response body is read into one string and handed to
							// handleBuyResult via TRAVEL_BUY.
							HttpResponse response = client.execute(post);
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent()));

							String result = CustomHandleJson
									.getStringFromBufferReader(bufferedReader)
									.toString();
							msg.what = HandlerMsgType.TRAVEL_BUY;
							msg.obj = result;
						} catch (SocketTimeoutException e) {
							msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_2;
							msg.obj = "网络连接超时，购买失败，请稍后重试";
						} catch (Exception e) {
							e.printStackTrace();
							msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_2;
							msg.obj = "网络连接超时，购买失败，请稍后重试";
						}
						
						// The Message is sent from the worker thread but handled on the main
						// thread, where the dialogs and LoginInfo are touched.
						if (mHandler != null) {
							mHandler.sendMessage(msg);
						} else {
							CustomLog.error(LOG_TAG, "mHandler is null 111");
						}
					}
				});
				thread.start();
			}
		}

		private void handleSignInResult(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			
			String result = (String) msg.obj;
			// 获取当前用户的成员身份
			String memberShip = LoginInfo.getInstance().getMembership();
			String alertStr;
			// A response other than "0" must be an integer string; for example, coins "10" plus a
			// response of "5" stores "15".
			if (result.equals(HAS_SIGNINED)) {
				alertStr = "每天只能签到一次，您今天已签到";
			} else {
				// VIP members gain coins and all other members gain points, both from the same
				// numeric response.
				if (memberShip.equals(HIGH_MEMBER)) {
					alertStr = "恭喜您签到成功";
					int coinNumber = Integer.parseInt(LoginInfo.getInstance()
							.getCoin());
					int gainedCoin = Integer.parseInt((String) msg.obj);
					coinNumber += gainedCoin;
					LoginInfo.getInstance().setCoin("" + coinNumber);
				} else {
					alertStr = "恭喜您签到成功";
					int pointNumber = Integer.parseInt(LoginInfo.getInstance()
							.getPoint());
					int gainedPoint = Integer.parseInt((String) msg.obj);
					pointNumber += gainedPoint;
					LoginInfo.getInstance().setPoint("" + pointNumber);
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(alertStr);

			builder.setTitle("提示");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

		private void logInNow() {
			Toast.makeText(getActivity(), "您还没有登录，请先登录哦！",
					Toast.LENGTH_SHORT).show();
			startActivity(new Intent(getActivity(), ActLogin.class));
		}

		private void signIn() {
			if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
				Toast.makeText(getActivity(),
						"网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			} else {
				
				// Check-in mirrors sendRequestToServer, but sends id and password only and reports
				// through GET_COINS or CONNECT_NETWORK_TIMEOUT_1.
				popupLoadingDialog("正在签到");
				
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						try {
							HttpParams httpParams = new BasicHttpParams();
							ConnManagerParams.setTimeout(httpParams, 1000);
							HttpConnectionParams.setConnectionTimeout(httpParams,
									3000);
							HttpConnectionParams.setSoTimeout(httpParams,
									20000);
							HttpClient client = new DefaultHttpClient(httpParams);
							ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
							pairs.add(new BasicNameValuePair("id", LoginInfo
									.getInstance().getId()));
							pairs.add(new BasicNameValuePair("epw", LoginInfo
									.getInstance().getPassword()));
							HttpPost post = new HttpPost("https://www.rental-app.example/app.php/Member/doCheckIn");
							post.setEntity(new UrlEncodedFormEntity(pairs,
									"UTF-8"));
							post.setEntity(new UrlEncodedFormEntity(pairs));
							HttpResponse t_response = client.execute(post);
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(t_response
											.getEntity().getContent()));

							String result = CustomHandleJson
									.getStringFromBufferReader(bufferedReader)
									.toString();
							message.what = HandlerMsgType.GET_COINS;
							message.obj = result;

						} catch (SocketTimeoutException e) {
							message.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
							message.obj = "网络连接超时，签到失败，请稍后重试";
						} catch (Exception e) {
							e.printStackTrace();
							message.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
							message.obj = "网络连接超时，签到失败，请稍后重试";
						}
						
						if (mHandler != null) {
							mHandler.sendMessage(message);
						} else {
							CustomLog.error(LOG_TAG, "mHandler is null 222");
						}
					}
				});
				thread.start();
			}
		}
		
		/**
		 * The dialog cannot be cancelled by back or an outside touch, so it stays until a handler
		 * branch dismisses it; the text gets an ellipsis appended.
		 */
		private void popupLoadingDialog(String info) {
			LinearLayout dialogContent = new CreateDialogContent().createContent(getActivity(), info + "...");

			mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
			mDialog.setContentView(dialogContent);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

}
