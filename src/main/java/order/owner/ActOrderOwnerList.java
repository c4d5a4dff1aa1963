/*
 * Shows the owner's orders under one of five status tabs, loading a tab's list from the server
 * each time it is selected. A tab change calls loadOrderInfo, which records the tab in
 * mSelectedType and posts the matching status code over HTTP on a worker thread. The reply comes
 * back through mHandler with a per-tab message code. handleResult discards replies for a tab that
 * is no longer selected, empties the list and fills it from the JSON array. Tapping a row passes
 * its JSONObject to ActOrderOwnerModel through IntentHelper.
 */
package order.owner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActOrderOwnerList extends ActSuper {

	private final String			LOG_TAG				= ActOrderOwnerList.class.getName();
	private Handler					mHandler;

	/** 待确认订单 */
	private final int				TYPE_WAITCONFIRM	= 0;
	/** 待收车订单 */
	private final int				TYPE_GETCAR			= 1;
	/** 待还车订单 */
	private final int				TYPE_RETURNED		= 2;
	/** 已完成订单 */
	private final int				TYPE_FINISHED		= 3;
	/** 已取消订单 */
	private final int				TYPE_CANCELED		= 4;
	/** 当前选中的订单类型 */
	private int						mSelectedType		= TYPE_WAITCONFIRM;
	
	/** 已提交订单状态*/
	private final String PROC1 = "PROC1";
	/** 已收车状态*/
	private final String PROC2 = "PROC2";
	/** 已还车状态*/
	private final String PROC3 = "PROC3";
	/** 已完成状态*/
	private final String PROC4 = "PROC4";
	/** 已取消状态*/
	private final String PROC5 = "PROC5";

	private ListView				mListView;
	/**
	 * Scratch list, rebuilt from each reply before it is handed to the adapter.
	 */
	private ArrayList<JSONObject>	mOrderList;
	private AdaOwnerOrderList		mAdaOwnerOrderList;
	/**
	 * Last parsed reply; it is only read while filling mOrderList.
	 */
	private JSONArray				mJsonArray;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.act_ownerorder_list);
		initHandler();
		initAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		} else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
	}

	/** 初始化 */
	private void initAll() {
		// 初始化订单列表并加载待确认订单
		mOrderList = new ArrayList<JSONObject>();
		// The reply arrives as a handler message on the UI thread after initAll has returned, so
		// mListView and the adapter exist by the time handleResult uses them.
		loadOrderInfo(TYPE_WAITCONFIRM);
		{
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.order_owner_radiogroup);
			// Every tab change sends a fresh request; nothing is cached between tabs.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.order_owner_waitconfirm:
						loadOrderInfo(TYPE_WAITCONFIRM);
						break;
					case R.id.order_owner_waitgetcar:
						loadOrderInfo(TYPE_GETCAR);
						break;
					case R.id.order_owner_waitreturn:
						loadOrderInfo(TYPE_RETURNED);
						break;
					case R.id.order_owner_finished:
						loadOrderInfo(TYPE_FINISHED);
						break;
					case R.id.order_owner_canceled:
						loadOrderInfo(TYPE_CANCELED);
						break;
					default:
						break;
					}
				}
			});
		}

		mListView = (ListView) findViewById(R.id.order_owner_listview);
		mAdaOwnerOrderList = new AdaOwnerOrderList(this);
		mListView.setAdapter(mAdaOwnerOrderList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's JSONObject reaches ActOrderOwnerModel through IntentHelper under the
				// key "order_info", not inside the Intent.
				IntentHelper.addObjectForKey("order_info", mAdaOwnerOrderList.getItem(position));
				Intent intent = new Intent(ActOrderOwnerList.this, ActOrderOwnerModel.class);
				startActivity(intent);
			}

		});
	}

	/**
	 * 加载订单信息
	 * 
	 * @param orderType
	 *            订单类型，订单类型定义如上
	 */
	private void loadOrderInfo(final int orderType) {
		// Set before the request, and even when the network check fails, so handleResult can tell
		// stale replies from the current tab's reply.
		mSelectedType = orderType;
		// 检测网络是否可用
		if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Message t_msg = new Message();
					String result_str;
					
					String status_flag = "";
					try {
						// orderType decides the reply code and the status string sent. For
						// example, TYPE_FINISHED sends PROC4 and replies with
						// GET_ORDER_OWNER_FINISHED.
						switch(orderType)
						{
						case TYPE_WAITCONFIRM:
							t_msg.what = HandlerMsgType.GET_ORDER_OWNER_WAITCONFIRM;
							status_flag = PROC1;
							break;
						case TYPE_GETCAR:
							t_msg.what = HandlerMsgType.GET_ORDER_OWNER_WAITGETCAR;
							status_flag = PROC2;
							break;
						case TYPE_RETURNED:
							t_msg.what = HandlerMsgType.GET_ORDER_OWNER_WAITRETURNED;
							status_flag = PROC3;
							break;
						case TYPE_FINISHED:
							t_msg.what = HandlerMsgType.GET_ORDER_OWNER_FINISHED;
							status_flag = PROC4;
							break;
						case TYPE_CANCELED:
							t_msg.what = HandlerMsgType.GET_ORDER_OWNER_CANCELED;
							status_flag = PROC5;
							break;
						}
						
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
						t_nameValuePair.add(new BasicNameValuePair("ownerId", LoginInfo.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair("status", status_flag));
						
						HttpPost t_httppost = new HttpPost("https://www.rentcar.example/app.php/Order/doGetOwnerOrderList");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						HttpResponse t_response = t_client.execute(t_httppost);
						BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
						result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();

						t_msg.obj = result_str;
					} catch (SocketTimeoutException e) {

						// A read timeout replaces the tab's reply code, so the handler shows a
						// toast and the current list is left as it is.
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，无法加载相关数据，请稍后重试";
					} catch (Exception e) {

						// Other failures keep the tab's reply code with a null obj, which
						// handleResult turns into an emptied list.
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
				// Each tab's code is passed on to handleResult, which uses it to check that the
				// reply still matches the selected tab.
				String result = (String) msg.obj;
				switch (msg.what) {
				case HandlerMsgType.GET_ORDER_OWNER_WAITCONFIRM:
					handleResult(result, HandlerMsgType.GET_ORDER_OWNER_WAITCONFIRM);
					break;
				case HandlerMsgType.GET_ORDER_OWNER_WAITGETCAR:
					handleResult(result, HandlerMsgType.GET_ORDER_OWNER_WAITGETCAR);
					break;
				case HandlerMsgType.GET_ORDER_OWNER_WAITRETURNED:
					handleResult(result, HandlerMsgType.GET_ORDER_OWNER_WAITRETURNED);
					break;
				case HandlerMsgType.GET_ORDER_OWNER_FINISHED:
					handleResult(result, HandlerMsgType.GET_ORDER_OWNER_FINISHED);
					break;
				case HandlerMsgType.GET_ORDER_OWNER_CANCELED:
					handleResult(result, HandlerMsgType.GET_ORDER_OWNER_CANCELED);
					break;
				case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
					Toast.makeText(ActOrderOwnerList.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}

		};
	}
	
	private void handleResult(String result, int type)
	{
		// 已切换到其他标签，之前标签的结果不再显示
		if (type - HandlerMsgType.GET_ORDER_OWNER_WAITCONFIRM != mSelectedType) {
			return;
		}
		// The list is emptied and made unclickable before parsing, so a failed, empty or
		// unparsable reply leaves a blank list.
		refreshListView();
		// 请求失败时没有返回内容
		if (result == null) {
			return;
		}
		// The server answers with the quoted JSON string NORESULT when the tab has no orders.
		if (result.equals("\"NORESULT\"")) // 没有订单
		{
			Toast.makeText(ActOrderOwnerList.this, "没有相关订单", Toast.LENGTH_SHORT).show();
		} else {
			try {
				mJsonArray = new JSONArray(result);
				mOrderList.clear();
				for (int index = 0; index < mJsonArray.length(); index++) {
					
					mOrderList.add(mJsonArray.getJSONObject(index));
				}
				mAdaOwnerOrderList.addDataListToLast(mOrderList);
				mAdaOwnerOrderList.notifyDataSetChanged();
				// Row taps are enabled again only after a reply has been parsed into the list.
				mListView.setClickable(true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 刷新列表
	 */
	private void refreshListView() {
		mListView.setClickable(false);
		mAdaOwnerOrderList.removeAllItems();
		mAdaOwnerOrderList.notifyDataSetChanged();
	}
}
