/*
 * Lets a car owner mark which days of the current and next month a car cannot be rented. On
 * creation it finds the car by index in ActOwnerCarsList.mAllCarsItemList and starts a worker
 * thread that posts the car id to the server to fetch the days already disabled. Each worker
 * result comes back as a Message to mHandler on the main thread. The handler turns the JSON array
 * into mUnRentableDayArrList and then builds two month calendars inside a ListView, with save and
 * cancel buttons. Save sorts the selected days and posts them on another worker thread, and the
 * reply again arrives through mHandler.
 */
package dranorio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cyralin.base2.R;

import calender.AdapterLvSetRentableTime;
import calender.AdapterSetRentableTime;
import calender.DecodeCalData;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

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
import org.json.JSONArray;
import org.json.JSONException;

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.CalendarUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActSetRentableTime extends ActSuper {
	private static final String LOG_TAG = ActSetRentableTime.class.getName();
	private static final String POSITION = "position";
	private ArrayList<String> mSelectedDaysList;

	/**
	 * Being static, this and mJumpYear are shared by every instance, and this class only reads
	 * them, passing both unchanged to the two calendar adapters.
	 */
	private static int mJumpMonth = 0; // 起始月份与系统月份的差值
	private static int mJumpYear = 0; // 与系统年的差值
	private int mYear = 0; // 当前年
	private int mMonth = 0; // 当前月
	private int mDay = 0; // today
	private String mCurrentDate = ""; // 保存当前系统日期

	private ArrayList<String> mUnRentableDayArrList;// 存放出租过的日期
	private AdapterSetRentableTime mCalendarAdapterCurrentMonth = null; // 日历gridAdapter
	private AdapterSetRentableTime mCalendarAdapterNextMonth = null;
	private ListView mListView;
	private ItemOwnerCar mItemOwnerCar;

	private int mPosition;

	private JSONArray mUnRentableTimeJsonArray;
	private Handler mHandler;
	public static final String UNRENTAL_LIST_EMPTY = "******";

	/**
	 * Formats today with "yyyy-M-d", which has no zero padding, so the month is "3" rather than
	 * "03". Splitting on "-" then gives the year, month and day as plain integers.
	 */
	public ActSetRentableTime() {
		mSelectedDaysList = new ArrayList<String>();
		Date date = CalendarUtil.getCurrentDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		mCurrentDate = sdf.format(date);
		mYear = Integer.parseInt(mCurrentDate.split("-")[0]);
		mMonth = Integer.parseInt(mCurrentDate.split("-")[1]);
		mDay = Integer.parseInt(mCurrentDate.split("-")[2]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_rentabletime);

		Object posObj = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (null != posObj) {
			// If the key is absent, mPosition keeps its default of 0 unless saved state restores
			// it below.
			mPosition = (Integer) posObj;
		}

		// Must run before the car lookup on the next line, since a restored index overrides the
		// one read from IntentHelper.
		tryToRecoverData(savedInstanceState);
		mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);

		// The handler has to exist before the load thread starts; otherwise the thread's result is
		// only logged and dropped.
		initHandler();
		getUnRentableTime();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			mPosition = savedInstanceState.getInt(POSITION);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != mHandler) {
			// Drops queued results so a late network reply does not rebuild views on a destroyed
			// activity. Nulling the field makes running threads log instead of sending.
			mHandler.removeCallbacksAndMessages(null);
		} else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
	}

	/*
	 * 设置不可出租时间到控件
	 */
	private void setUnrentalTimeToView() {
		// 手动修改出租时间的
		mCalendarAdapterCurrentMonth = new AdapterSetRentableTime(this, this.getResources(), mUnRentableDayArrList, mJumpMonth, mJumpYear, mYear, mMonth, mDay);
		// Identical to the current-month adapter except for the month argument, which is mMonth +
		// 1.
		mCalendarAdapterNextMonth = new AdapterSetRentableTime(this, this.getResources(), mUnRentableDayArrList, mJumpMonth, mJumpYear, mYear, mMonth + 1, mDay);

		ArrayList<AdapterSetRentableTime> t_adapterlist = new ArrayList<AdapterSetRentableTime>();
		t_adapterlist.add(mCalendarAdapterCurrentMonth);
		t_adapterlist.add(mCalendarAdapterNextMonth);

		mListView = (ListView) findViewById(R.id.listview_outer_rentabletime);
		// The selection starts as a copy of the already-disabled days, so saving without changes
		// resends them. The same list object is then passed to the list adapter, so edits made
		// through it are what save sends.
		mSelectedDaysList.addAll(mUnRentableDayArrList);

		AdapterLvSetRentableTime t_AdapterLvSetRentableTime = new AdapterLvSetRentableTime(this, DecodeCalData.getCalendarItemListRentable(t_adapterlist), mSelectedDaysList);
		mListView.setAdapter(t_AdapterLvSetRentableTime);

		FButton btn_save = (FButton) findViewById(R.id.btn_save_rentabletime);
		FButton btn_cancel = (FButton) findViewById(R.id.btn_cancel_rentabletime);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the placeholder added when no array arrived. Only its first occurrence is
				// removed, and this happens before sorting so the comparator never sees it.
				mSelectedDaysList.remove(UNRENTAL_LIST_EMPTY);
				// Orders the day strings by date rather than as text, so a day of "10" sorts after
				// "9".
				Collections.sort(mSelectedDaysList, new DayComparator());
				commitSetting(mSelectedDaysList);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Parses both strings as day-level dates and compares them. If either fails to parse, it
	 * returns -1 and shows an error toast.
	 */
	private class DayComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			int _result = -1;
			Date date_1 = CalendarUtil.getDateFromDayLevelString((String) lhs);
			Date date_2 = CalendarUtil.getDateFromDayLevelString((String) rhs);
			if (null != date_1 && null != date_2) {
				_result = date_1.compareTo(date_2);
			} else {
				Toast.makeText(ActSetRentableTime.this, "系统错误，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			return _result;
		}
	}

	private void afterGetUnRentableDaysDone() {
		// Parsing must come first, because setUnrentalTimeToView builds its adapters from
		// mUnRentableDayArrList.
		getUnRentableTimeFromJsonObject(mUnRentableTimeJsonArray);
		setUnrentalTimeToView();
	}

	private void getUnRentableTimeFromJsonObject(JSONArray jsonArray) {
		// Always starts a new list. A JSON array with no elements yields an empty list, while a
		// null array yields a list holding only the placeholder.
		mUnRentableDayArrList = new ArrayList<String>();

		if (null != jsonArray) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					mUnRentableDayArrList.add(((String) jsonArray.get(i)).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			mUnRentableDayArrList.add(UNRENTAL_LIST_EMPTY);
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Used for both load and save failures. The activity closes only when the calendar
				// was never built, meaning the first load failed. A failed save leaves the screen
				// open for a retry.
				case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
					Toast.makeText(ActSetRentableTime.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					// 已出租日期未取到时日历无法设置
					if (null == mListView) {
						finish();
					}
					break;
				case HandlerMsgType.LOAG_RENTABLE_TIME_DONE:
					mUnRentableTimeJsonArray = (JSONArray) msg.obj;
					CustomLog.debug(LOG_TAG, "+++++++++++ mUnRentableTimeJsonArray = " + mUnRentableTimeJsonArray);
					afterGetUnRentableDaysDone();
					break;
				case HandlerMsgType.SET_RENTABLE_TIME:
					handleSubmitResult(msg);
					break;
				}
			}
		};
	}

	private void handleSubmitResult(Message msg) {
		String result_string = (String) msg.obj;
		// The body must equal the quoted JSON string exactly, including its double quotes. Any
		// other reply, such as an error page or extra whitespace, counts as a failure.
		if (result_string.equals("\"T_OK\"")) {
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	private void getUnRentableTime() {
		// With no network the activity stays open with no calendar, because nothing posts a
		// message to the handler.
		if (NetWorkInfo.getInstance().isNetWorkConnected(this) != true) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			return;
		}

		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message t_msg = new Message();
				try {
					HttpParams httpParams = new BasicHttpParams();
					// 设置连接超时和 Socket 超时
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					ConnManagerParams.setTimeout(httpParams, 1000L);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);

					HttpClient t_client = new DefaultHttpClient(httpParams);
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					// Reads the car id from the shared static list on the worker thread, using the
					// index fixed in onCreate.
					t_nameValuePair.add(new BasicNameValuePair("car_id", ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));

					HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Car/doGetRentedDays");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

					HttpResponse t_response = t_client.execute(t_httppost);

					// A non-200 status is reported with the same timeout message as a real
					// timeout.
					if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
						BufferedReader t_bReader = new BufferedReader(t_inReader);
						StringBuffer result = CustomHandleJson.getStringFromBufferReader(t_bReader);
						// A body that is not a JSON array throws JSONException. The generic catch
						// below turns that into the timeout message as well.
						JSONArray resultObject = new JSONArray(result.toString());
						t_msg.what = HandlerMsgType.LOAG_RENTABLE_TIME_DONE;
						t_msg.obj = resultObject;
					} else {
						Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，请稍后重试";
					}
				} catch (SocketTimeoutException e) {
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e) {
					e.printStackTrace();
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				}

				// The activity may have been destroyed while the request ran, so the handler is
				// checked before sending.
				if (null != mHandler) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null 222");
				}
			}
		});
		t_thread.start();
	}

	private void commitSetting(final ArrayList<String> arrayList) {
		if (NetWorkInfo.getInstance().isNetWorkConnected(this) != true) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
			return;
		}

		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message t_msg = new Message();
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

					// 手动转json
					JSONArray _jsonArray = new JSONArray();
					for (String _item : arrayList) {
						_jsonArray.put(_item);
					}

					HttpParams httpParams = new BasicHttpParams();
					// 设置连接超时和 Socket 超时
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					ConnManagerParams.setTimeout(httpParams, 1000L);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					HttpClient t_client = new DefaultHttpClient(httpParams);

					t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("carId", ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
					// ArrayList.toString() yields the bracketed, comma-plus-space form, for
					// example "[a, b]", with the items unquoted.
					t_nameValuePair.add(new BasicNameValuePair("disable_date", arrayList.toString()));

					HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doUpdateDisableDate");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

					// Unlike the load request, the status code is not checked here. Whatever body
					// comes back goes to handleSubmitResult, where only the exact success string
					// finishes the activity.
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					StringBuffer result_sb = CustomHandleJson.getStringFromBufferReader(t_reader);
					String result_str = result_sb.toString();

					t_msg.what = HandlerMsgType.SET_RENTABLE_TIME;
					t_msg.obj = result_str;
				} catch (SocketTimeoutException e) {
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e) {
					e.printStackTrace();
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				}

				if (null != mHandler) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null 111");
				}
			}
		});

		_thread.start();
	}
}
