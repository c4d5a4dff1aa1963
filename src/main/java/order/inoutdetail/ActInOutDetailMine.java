/*
 * Fetches the signed-in user's in/out money records from the server and shows them in a list under
 * four balance lines built from the amounts held in LoginInfo. The retained HolderFragment sends
 * one POST on a worker thread when it is first created. The worker hands the response body to a
 * main-thread Handler, which parses it into JSONObjects, refreshes the list and closes the loading
 * dialog. Records and dialog state live in fields of the retained fragment, so a rotation rebuilds
 * only the views and leaves the request running.
 */
package order.inoutdetail;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActInOutDetailMine extends ActSuper {

	private static final String LOG_TAG = ActInOutDetailMine.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_common_model);

		// Only on first creation; after rotation the FragmentManager restores the retained
		// fragment itself, and adding again would stack a second fragment that fires a second
		// request.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frg_main_container, new HolderFragment()).commit();
		}
	}

	public static class HolderFragment extends Fragment {

		private final String LOG_TAG = ActInOutDetailMine.class.getName();

		private Handler mHandler;

		private JSONArray mJsonArray;

		/**
		 * Gathers every record parsed so far and outlives rotation with the retained instance;
		 * each new adapter is refilled from it.
		 */
		private ArrayList<JSONObject> mJsonObjectList;

		private ListView mListView;

		private AdaInoutList mAdaInoutList;

		/**
		 * Not null from popupLoadingDialog until the Handler gets a message; onDestroyView
		 * dismisses it without clearing it, and onCreateView reads that state as "request still
		 * running".
		 */
		private Dialog mDialog = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Because the instance is retained, onCreate runs once per fragment, so the request is
			// sent once; the Handler must exist before the worker thread can post to it.
			setRetainInstance(true);
			initHandler();
			sendMsgToServer();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.act_inout_detail,
					container, false);
			initAll(rootView);
			// 转屏后请求仍在进行时，提示框跟随新的界面
			if (mDialog != null && !mDialog.isShowing()) {
				popupLoadingDialog();
			}
			return rootView;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// A dialog still showing when its window goes away would leak; dismissing here lets
			// onCreateView reopen it on the new activity.
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}

		private void initAll(View rootView) {
			// 保留的Fragment转屏后仍显示已加载的记录
			if (mJsonObjectList == null) {
				mJsonObjectList = new ArrayList<JSONObject>();
			}
			mListView = (ListView) rootView.findViewById(R.id.inout_detail_list);
			// A new adapter is built for each new view and context, then filled from the retained
			// list so rows loaded before rotation show again.
			mAdaInoutList = new AdaInoutList(getActivity());
			mListView.setAdapter(mAdaInoutList);
			refreshListView();

			TextView allBalanceText = (TextView) rootView
					.findViewById(R.id.inout_detail_allbalance);
			TextView awardText = (TextView) rootView
					.findViewById(R.id.inout_detail_award);
			TextView enBalanceText = (TextView) rootView
					.findViewById(R.id.inout_detail_enablebalance);
			TextView unBalanceText = (TextView) rootView
					.findViewById(R.id.inout_detail_unenbalance);

			String str_award = LoginInfo.getInstance().getAward();
			// Balances are stored as strings and parsed as floats; the total is the sum of
			// available, deposit and award.
			float award_float = Float.parseFloat(str_award);

			float enable_deposit = Float.parseFloat(LoginInfo.getInstance()
					.getEnable_deposid());
			float unenable_deposit = Float.parseFloat(LoginInfo.getInstance()
					.getUnenable_deposid());

			float all_balance = enable_deposit + unenable_deposit
					+ award_float;

			// The pattern has no integer digit, so 0.5 formats as ".50"; the branches below add
			// the "0" to give "0.50", while 12.3 gives "12.30" and exact zero gives "0.0".
			DecimalFormat decimalFormat = new DecimalFormat(".00");

			String all_balance_str = "";
			String enable_deposit_str = "";
			String unenable_deposit_str = "";

			if (0 == all_balance) {
				all_balance_str = "0.0";
			} else if (all_balance < 1) {
				all_balance_str = "0" + decimalFormat.format(all_balance);
			} else {
				all_balance_str = decimalFormat.format(all_balance);
			}
			if (0 == enable_deposit) {
				enable_deposit_str = "0.0";
			} else if (enable_deposit < 1) {
				enable_deposit_str = "0" + decimalFormat.format(enable_deposit);
			} else {
				enable_deposit_str = decimalFormat.format(enable_deposit);
			}
			if (0 == unenable_deposit) {
				unenable_deposit_str = "0.0";
			} else if (unenable_deposit < 1) {
				unenable_deposit_str = "0" + decimalFormat.format(unenable_deposit);
			} else {
				unenable_deposit_str = decimalFormat.format(unenable_deposit);
			}

			// The award is passed straight through the same pattern without the zero or below-one
			// branches.
			str_award = decimalFormat.format(award_float);

			// 拼接元素
			allBalanceText.setText("总金额：" + all_balance_str + "元");
			awardText.setText("奖金：" + str_award + "元");
			enBalanceText.setText("可用金额：" + enable_deposit_str + "元");
			unBalanceText.setText("违章押金：" + unenable_deposit_str + "元");

		}

		private void initHandler() {
			// Created on the main thread, so handleMessage runs there and can touch views and show
			// Toasts.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HandlerMsgType.ORDER_INOUT_DETAIL:
						String result_str = (String) msg.obj;
						CustomLog.debug(LOG_TAG, "result_str = " + result_str);
						// The server's empty answer is a JSON string literal, so the quotes are
						// part of the comparison.
						if (result_str.equals("\"NORESULT\"")) {
							// 没有相关记录
							Toast.makeText(getActivity(), "没有相关记录",
									Toast.LENGTH_SHORT).show();

						} else {
							try {
								mJsonArray = new JSONArray(result_str);

								// Records are appended, not replaced; each success adds its rows
								// to what is already held.
								for (int i = 0; i < mJsonArray.length(); i++) {
									mJsonObjectList.add(mJsonArray
											.getJSONObject(i));
								}

								refreshListView();

							} catch (JSONException e) {
								e.printStackTrace();
								CustomLog.error(LOG_TAG,
										"Json Resolve error 222");
							}
						}
						break;
					case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
						Toast.makeText(getActivity(), (String) msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					}
					// Runs after every message type; setting mDialog to null stops a later
					// onCreateView from reopening the dialog.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}

				};
			};
		}

		private void sendMsgToServer() {

			// When offline, neither dialog nor thread is started and the list keeps what it
			// already holds.
			if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
				Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！",
						Toast.LENGTH_SHORT).show();
			} else {
				// 弹出提示框
				popupLoadingDialog();

				// Network work runs off the main thread; the result travels back only through a
				// Message to mHandler.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Message t_msg = new Message();
						try {
							HttpParams httpParams = new BasicHttpParams();
							// Wait up to 1 s for a pooled connection, 3 s to connect and 20 s
							// between reads.
							ConnManagerParams.setTimeout(httpParams, 1000);
							HttpConnectionParams.setConnectionTimeout(
									httpParams, 3000);
							HttpConnectionParams.setSoTimeout(httpParams, 20000);

							HttpClient t_client = new DefaultHttpClient(
									httpParams);

							// The login id and password from LoginInfo are sent as form fields
							// "id" and "epw".
							ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
							t_nameValuePair.add(new BasicNameValuePair("id",
									LoginInfo.getInstance().getId()));
							t_nameValuePair.add(new BasicNameValuePair("epw",
									LoginInfo.getInstance().getPassword()));

							HttpPost t_httppost = new HttpPost(
									"https://www.rental-service.example/app.php/Member/doGetWithDrawDetail");
							t_httppost.setEntity(new UrlEncodedFormEntity(
									t_nameValuePair));

							HttpResponse t_response = t_client
									.execute(t_httppost);

							BufferedReader t_reader = new BufferedReader(
									new InputStreamReader(t_response.getEntity()
											.getContent()));
							// The raw body is kept as a string here and parsed later on the main
							// thread.
							String result_str = CustomHandleJson
									.getStringFromBufferReader(t_reader)
									.toString();
							t_msg.what = HandlerMsgType.ORDER_INOUT_DETAIL;
							t_msg.obj = result_str;
						} catch (SocketTimeoutException e) {
							t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
							t_msg.obj = "网络连接超时，无法加载相关数据，请稍后重试";
						} catch (Exception e) {
							e.printStackTrace();
							t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
							t_msg.obj = "网络连接超时，无法加载相关数据，请稍后重试";
						}

						// 通知mHandler执行相关操作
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

		private void popupLoadingDialog() {
			LinearLayout dialogContent = new CreateDialogContent()
					.createContent(getActivity(), "正在加载数据...");

			mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
			mDialog.setContentView(dialogContent);
			// Not cancelable: the back key cannot close it, only the Handler or view and fragment
			// destruction.
			mDialog.setCancelable(false);
			mDialog.show();
		}

		private void refreshListView() {
			// 填充信息
			mAdaInoutList.removeAllItem();
			mAdaInoutList.addAll(mJsonObjectList);
			mAdaInoutList.notifyDataSetChanged();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mHandler != null) {
				// Drops queued messages so a pending response is not handled after destruction;
				// the null below makes the worker skip sending.
				mHandler.removeCallbacksAndMessages(null);
			} else {
				CustomLog.error(LOG_TAG, "warning, mHandler is null");
			}
			mHandler = null;
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

}
