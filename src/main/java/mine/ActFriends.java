/*
 * Shows a three-level tree of a member's friends in three grids and lets the user copy and share a
 * friend's invitation code. The host activity adds one retained fragment, which loads the
 * logged-in member's list into layer 1. Tapping a row in one layer clears the deeper layers,
 * highlights the row and fetches that friend's list into the next layer. Each fetch runs on its
 * own thread, posts the raw response to a main-thread handler, and is keyed by a layer number
 * carried in the message. A shared busy flag allows only one fetch in flight at a time.
 */
package mine;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;
import cyralin.base2.onekeyshare.OnekeyShare;

import cn.sharesdk.framework.ShareSDK;

import constants.HandlerMsgType;
import constants.UrlsAndConstant;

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
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * Hosts the friends fragment in the common container layout.
 */
public class ActFriends extends ActSuper {
	private static final String LOG_TAG = ActFriends.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_common_model);
		// Adds the fragment only on first creation. On recreation the fragment manager restores
		// the retained fragment, so adding another would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new HolderFragment()).commit();
		}
	}
	/**
	 * Owns the three grids, their adapters, the handler and the busy flag. Clicks flow from
	 * adapter listeners into getFriendsSet, through a worker thread, back through mHandler and
	 * into handleResult.
	 */
	public static class HolderFragment extends Fragment {
		/**
		 * Set true just before a worker thread starts and cleared only in handleMessage on the
		 * main thread. While it is true, getFriendsSet drops any new request without feedback, so
		 * a quick second tap does nothing.
		 */
		private Boolean mIsThreadRunning = false;
		private RecyclerView mRecyclerLayer1;
		private RecyclerView mRecyclerLayer2;
		private RecyclerView mRecyclerLayer3;
		private TextView mLayer1AlertText;
		private TextView mLayer2AlertText;
		private TextView mLayer3AlertText;
		private AdaFriends1 mAdaLayer1;
		private AdaFriends2 mAdaLayer2;
		private AdaFriends3 mAdaLayer3;
		private Handler mHandler;
		/**
		 * These values travel as msg.arg1 and tell handleResult which grid receives a response.
		 */
		private static final int LAYER_TYPE_1 = 1;
		private static final int LAYER_TYPE_2 = 2;
		private static final int LAYER_TYPE_3 = 3;
		/**
		 * Message codes for a finished response and a socket timeout. Any other failure leaves
		 * msg.what at its default of 0.
		 */
		private static final int TYPE_GET_FRIENDLY_INFO = HandlerMsgType.GET_FRIENDS_SET;
		private static final int TYPE_GET_FRIENDLY_ERROR = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance, its handler and its adapters across configuration changes, so
			// onCreate, and with it the first fetch, runs once per fragment rather than per
			// rotation.
			setRetainInstance(true);
			initHandler();
			mAdaLayer1 = new AdaFriends1(getActivity());
			mAdaLayer2 = new AdaFriends2(getActivity());
			mAdaLayer3 = new AdaFriends3(getActivity());
			// Layer 1 is loaded with the logged-in member's own phone and password as the login
			// and epw form fields.
			getFriendsSet(LAYER_TYPE_1, LoginInfo.getInstance().getPhone(), LoginInfo.getInstance().getPassword());
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.act_friends, container, false);
		}
		@Override
		public void onActivityCreated(Bundle saveInstanceState) {
			super.onActivityCreated(saveInstanceState);
			// Views are found through the activity after onCreateView has inflated the layout.
			// Because the fragment is retained, the fields are refreshed on every recreation while
			// the adapters persist.
			mRecyclerLayer1 = (RecyclerView) getActivity().findViewById(R.id.act_frineds_layer1);
			mRecyclerLayer2 = (RecyclerView) getActivity().findViewById(R.id.act_frineds_layer2);
			mRecyclerLayer3 = (RecyclerView) getActivity().findViewById(R.id.act_frineds_layer3);
			mLayer1AlertText = (TextView) getActivity().findViewById(R.id.act_frineds_layer1_alerttext);
			mLayer2AlertText = (TextView) getActivity().findViewById(R.id.act_frineds_layer2_alerttext);
			mLayer3AlertText = (TextView) getActivity().findViewById(R.id.act_frineds_layer3_alerttext);
			mRecyclerLayer1.setHasFixedSize(false);
			// Each layer is a three-column grid.
			GridLayoutManager layoutManager1 = new GridLayoutManager(getActivity(), 3);
			mRecyclerLayer1.setLayoutManager(layoutManager1);
			mRecyclerLayer2.setHasFixedSize(false);
			GridLayoutManager layoutManager2 = new GridLayoutManager(getActivity(), 3);
			mRecyclerLayer2.setLayoutManager(layoutManager2);
			mRecyclerLayer3.setHasFixedSize(false);
			GridLayoutManager layoutManager3 = new GridLayoutManager(getActivity(), 3);
			mRecyclerLayer3.setLayoutManager(layoutManager3);
			// the retained adapters keep the friends loaded before a rotation
			mRecyclerLayer1.setAdapter(mAdaLayer1);
			mRecyclerLayer2.setAdapter(mAdaLayer2);
			mRecyclerLayer3.setAdapter(mAdaLayer3);
			//item click
			mAdaLayer1.setItemClickListener(new AdaFriends1.ItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(int position) {
					// Layers 2 and 3 and their empty-result texts are cleared first, so lists from
					// the previous selection don't remain beside the new one.
					mAdaLayer2.removeAll();
					mAdaLayer2.notifyDataSetChanged();
					mAdaLayer3.removeAll();
					mAdaLayer3.notifyDataSetChanged();
					mLayer2AlertText.setVisibility(View.GONE);
					mLayer3AlertText.setVisibility(View.GONE);
					// Every attached child gets the unselected colour, then the tapped row alone
					// gets the darker selected colour.
					for (int index = 0; index < mRecyclerLayer1.getChildCount(); index++) {
						View temp_view = mRecyclerLayer1.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					// findViewByPosition returns null for a position that isn't laid out. In that
					// case nothing is highlighted or fetched.
					View temp_view = mRecyclerLayer1.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
						JSONObject object = mAdaLayer1.getItem(position);
						// The row's stored login and password become the credentials for the next
						// level's request.
						String login = CustomHandleJson.getJsonString(object, "login", LOG_TAG);
						String epw = CustomHandleJson.getJsonString(object, "password", LOG_TAG);
						getFriendsSet(LAYER_TYPE_2, login, epw);
					}
				}
				@SuppressWarnings("deprecation")
				@Override
				public void onItemLockClick(int position) {
					mAdaLayer2.removeAll();
					mAdaLayer2.notifyDataSetChanged();
					mAdaLayer3.removeAll();
					mAdaLayer3.notifyDataSetChanged();
					mLayer2AlertText.setVisibility(View.GONE);
					mLayer3AlertText.setVisibility(View.GONE);
					for (int index = 0; index < mRecyclerLayer1.getChildCount(); index++) {
						View temp_view = mRecyclerLayer1.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					View temp_view = mRecyclerLayer1.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
						JSONObject object = mAdaLayer1.getItem(position);
						String login = CustomHandleJson.getJsonString(object, "login", LOG_TAG);
						String inv_code = CustomHandleJson.getJsonString(object, "inv_code", LOG_TAG);
						String epw = CustomHandleJson.getJsonString(object, "password", LOG_TAG);
						getFriendsSet(LAYER_TYPE_2, login, epw);
						// Above API 11 the content ClipboardManager is used; otherwise the older
						// text ClipboardManager. Both receive the same plain-text code.
						if (Build.VERSION.SDK_INT > 11) {
							ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						} 
						else {
							android.text.ClipboardManager clip = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						}
						showAlertDialog(login, inv_code);
					}
				}
			});
			// Layer 2 rows behave like layer 1 rows, but only layer 3 is cleared, because layer 1
			// stays as the parent list.
			mAdaLayer2.setItemClickListener(new AdaFriends2.ItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(int position) {
					mAdaLayer3.removeAll();
					mAdaLayer3.notifyDataSetChanged();
					mLayer3AlertText.setVisibility(View.GONE);
					for (int index = 0; index < mRecyclerLayer2.getChildCount(); index++) {
						View temp_view = mRecyclerLayer2.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					View temp_view = mRecyclerLayer2.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
						JSONObject object = mAdaLayer2.getItem(position);
						String login = CustomHandleJson.getJsonString(object, "login", LOG_TAG);
						String epw = CustomHandleJson.getJsonString(object, "password", LOG_TAG);
						getFriendsSet(LAYER_TYPE_3, login, epw);
					}
				}
				@SuppressWarnings("deprecation")
				@Override
				public void onItemLockClick(int position) {
					mAdaLayer3.removeAll();
					mAdaLayer3.notifyDataSetChanged();
					mLayer3AlertText.setVisibility(View.GONE);
					for (int index = 0; index < mRecyclerLayer2.getChildCount(); index++) {
						View temp_view = mRecyclerLayer2.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					View temp_view = mRecyclerLayer2.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
						JSONObject object = mAdaLayer2.getItem(position);
						String login = CustomHandleJson.getJsonString(object, "login", LOG_TAG);
						String inv_code = CustomHandleJson.getJsonString(object, "inv_code", LOG_TAG);
						String epw = CustomHandleJson.getJsonString(object, "password", LOG_TAG);
						getFriendsSet(LAYER_TYPE_3, login, epw);
						if (Build.VERSION.SDK_INT > 11) {
							ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						} 
						else {
							android.text.ClipboardManager clip = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						}
						showAlertDialog(login, inv_code);
					}
				}
			});
			// Layer 3 is the deepest level, so its taps never fetch anything. A plain tap only
			// moves the highlight.
			mAdaLayer3.setItemClickListener(new AdaFriends3.ItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(int position) {
					for (int index = 0; index < mRecyclerLayer3.getChildCount(); index++) {
						View temp_view = mRecyclerLayer3.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					View temp_view = mRecyclerLayer3.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
					}
				}
				@SuppressWarnings("deprecation")
				@Override
				public void onItemLockClick(int position) {
					for (int index = 0; index < mRecyclerLayer3.getChildCount(); index++) {
						View temp_view = mRecyclerLayer3.getChildAt(index);
						temp_view.setBackgroundDrawable(new ColorDrawable(Color.rgb(126, 165, 233)));
					}
					Drawable drawable = new ColorDrawable(Color.rgb(54, 129, 253));
					View temp_view = mRecyclerLayer3.getLayoutManager().findViewByPosition(position);
					if (temp_view != null) {
						temp_view.setBackgroundDrawable(drawable);
						// Only the login and invitation code are read here. No password is needed
						// because no further level is requested.
						JSONObject object = mAdaLayer3.getItem(position);
						String login = CustomHandleJson.getJsonString(object, "login", LOG_TAG);
						String inv_code = CustomHandleJson.getJsonString(object, "inv_code", LOG_TAG);
						if (Build.VERSION.SDK_INT > 11) {
							ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						} 
						else {
							android.text.ClipboardManager clip = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(inv_code);
						}
						showAlertDialog(login, inv_code);
					}
				}
			});

		}
		/**
		 * Confirms the copied code. The positive button opens the share panel for this code, and
		 * the negative button only closes the dialog.
		 */
		private void showAlertDialog(String name, final String inv_code) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("您已复制了好友：" + name + " 的邀请码：" + inv_code + "，立即邀请？");
			builder.setTitle("提示");
			builder.setPositiveButton("立即邀请", new 
					DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					// The invitation code is passed as both arguments when building the share
					// link.
					String share_url = UrlsAndConstant.getShareUrl(inv_code, inv_code);
					showSharePane(share_url);
					dialog.dismiss();
				} 
			});
			builder.setNegativeButton("取消", new 
					DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
				} 
			});
			builder.create().show();
		}
		/**
		 * Initialises ShareSDK on each call, then fills a one-key share panel. The given link
		 * serves as the title link, the shared URL and the site URL.
		 */
		private void showSharePane(String url) {
			ShareSDK.initSDK(getActivity());
			OnekeyShare oks = new OnekeyShare();
			//关闭sso授权
			oks.disableSSOWhenAuthorize(); 

			// title标题
			oks.setTitle("GO商城，最理想的购物天堂和金融理财平台");
			oks.setTitleUrl(url);
			// text是分享文本
			oks.setText("装GO商城了么？下载即有惊喜送给你，今天我又在GO商城赚到钱了！");
			oks.setImageUrl("http://www.shop.example/Yourphp/Tpl/Vee/Default/Public/images/app.png");
			oks.setUrl(url);
			oks.setComment("GO设计，神出界");
			oks.setSite("GO设计，神出界");
			oks.setSiteUrl(url);
			// 启动分享GUI
			oks.show(getActivity());
		}

		private void initHandler() {
			// Created in onCreate on the main thread without an explicit Looper, so it binds to
			// that thread's looper. handleMessage can therefore touch views while the worker
			// thread only builds the message.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case TYPE_GET_FRIENDLY_INFO:
						// The busy flag is released after the grids are updated, so a tap handled
						// inside handleResult would still see it set.
						handleResult(msg);
						mIsThreadRunning = false;
						break;
					case TYPE_GET_FRIENDLY_ERROR:
						String err_str = (String)msg.obj;
						// msg.obj holds the timeout text set by the worker thread.
						Toast.makeText(getActivity(), err_str, Toast.LENGTH_SHORT).show();
						mIsThreadRunning = false;
						break;
					default:
						// a failed request still has to release the loading flag
						mIsThreadRunning = false;
						break;
					}
				}
			};
		}
		/**
		 * Routes the raw response text by msg.arg1. A body exactly equal to "NORESULT" including
		 * its JSON quotes shows that layer's empty text. Any other body is parsed as a JSON array
		 * and becomes the adapter's data.
		 */
		private void handleResult(Message message) {
			int layerType = message.arg1;
			String result = (String)message.obj;
			
			switch (layerType) {
			case LAYER_TYPE_1:
				// A body of "NORESULT" without quotes would not match here; it would fall to JSON
				// parsing and be logged as a format error.
				if (result.equals("\"NORESULT\"")) {
					mLayer1AlertText.setVisibility(TextView.VISIBLE);
				}
				else {
					mLayer1AlertText.setVisibility(View.GONE);
					try {
						JSONArray array = new JSONArray(result);
						mAdaLayer1.setDataSet(array);
						mAdaLayer1.notifyDataSetChanged();
						// The adapter is set again after notifying, which rebinds the grid to the
						// same adapter instance.
						mRecyclerLayer1.setAdapter(mAdaLayer1);
					} catch (JSONException e) {
						e.printStackTrace();
						CustomLog.error(LOG_TAG, "JsonArray format error");
					}
				}
				break;
			case LAYER_TYPE_2:
				if (result.equals("\"NORESULT\"")) {
					mLayer2AlertText.setVisibility(TextView.VISIBLE);
				}
				else {
					mLayer2AlertText.setVisibility(View.GONE);
					try {
						JSONArray array = new JSONArray(result);
						mAdaLayer2.setDataSet(array);
						mAdaLayer2.notifyDataSetChanged();
						mRecyclerLayer2.setAdapter(mAdaLayer2);
					} catch (JSONException e) {
						e.printStackTrace();
						CustomLog.error(LOG_TAG, "JsonArray format error");
					}
					// This runs after the try block, so layer 3 is cleared on any non-empty layer
					// 2 response, even one that failed to parse.
					mAdaLayer3.removeAll();
					mAdaLayer3.notifyDataSetChanged();
				}
				break;
			case LAYER_TYPE_3:
				if (result.equals("\"NORESULT\"")) {
					mLayer3AlertText.setVisibility(TextView.VISIBLE);
				}
				else {
					mLayer3AlertText.setVisibility(View.GONE);
					try {
						JSONArray array = new JSONArray(result);
						mAdaLayer3.setDataSet(array);
						mAdaLayer3.notifyDataSetChanged();
						mRecyclerLayer3.setAdapter(mAdaLayer3);
					} catch (JSONException e) {
						e.printStackTrace();
						CustomLog.error(LOG_TAG, "JsonArray format error");
					}
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * Shows a toast and returns when offline, leaving the busy flag untouched. Otherwise it
		 * starts at most one worker thread: while mIsThreadRunning is true the call is a no-op.
		 * For example, tapping layer 2 while layer 1 is still loading fetches nothing for layer 2.
		 */
		private void getFriendsSet(final int layerType, final String login, final String epw) {
			if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
				Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			}
			else {
				if (!mIsThreadRunning) {
					mIsThreadRunning = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The message is built before the request. If a non-timeout exception
							// occurs, what stays 0 and obj stays null, and it is still sent so the
							// handler's default case can clear the busy flag.
							Message msg = new Message();
							try {
								HttpParams httpParams = new BasicHttpParams();
								// Waits up to 1 s for a pooled connection, 3 s to connect and 20 s
								// between reads. Exceeding the read limit raises
								// SocketTimeoutException.
								ConnManagerParams.setTimeout(httpParams, 1000);
								HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);
								HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
								HttpClient client = new DefaultHttpClient(httpParams);
								ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
								pair.add(new BasicNameValuePair("login", login));
								pair.add(new BasicNameValuePair("epw", epw));
								HttpPost post = new HttpPost("https://www.shop.example/app.php/Member/doGetRelatedMembers/");
								// The two credentials are sent as a UTF-8 form body with the
								// fields login and epw.
								post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
								HttpResponse response = client.execute(post);
								BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
								// The whole response body is read into one string, which
								// handleResult later parses or matches.
								String result = CustomHandleJson.getStringFromBufferReader(reader).toString();
								msg.what = TYPE_GET_FRIENDLY_INFO;
								msg.arg1 = layerType;
								msg.obj = result;
							}
							catch (SocketTimeoutException e) {
								msg.what = TYPE_GET_FRIENDLY_ERROR;
								msg.obj = "网络连接超时，加载好友信息失败";
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// mHandler is nulled in onDestroy. A thread that finishes after the
							// fragment is destroyed logs instead of posting.
							if (mHandler != null) {
								mHandler.sendMessage(msg);
							}
							else {
								CustomLog.error(LOG_TAG, "mHandler is null");
							}
						}
					});
					thread.start();
				}
			}
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
			else {
				CustomLog.error(LOG_TAG, "error, mHandler is null");
			}
			mHandler = null;
		}
	}
}
