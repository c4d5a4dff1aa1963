/*
 * Shows a summary of one car owned by the user (thumbnail, brand, transmission, plate, address,
 * daily price) with buttons to edit it, view its location, set rentable times, or open and close
 * its doors remotely. The car index is chosen as in ActCarDetail: read from IntentHelper, replaced
 * by a saved Bundle value, and published again before another screen starts. onResume re-reads the
 * item from the shared list and refills the text views, so edits made in child screens show on
 * return. A door command passes through a choice dialog and a confirmation dialog, then a
 * background POST whose body reaches mHandler on the UI thread and decides which toast appears.
 */
package dranorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.BitmapLruCache;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;

public class ActCarDetail31 extends ActSuper {
	private final String LOG_TAG = ActCarDetail31.class.getName();

	/**
	 * Static index into ActOwnerCarsList.mAllCarsItemList, shared by every ActCarDetail31 and kept
	 * when IntentHelper has no entry.
	 */
	private static int mPosition;
	private NetworkImageView mCarThumbnail;
	private ImageLoader mImageLoader;

	private TextView mCarBrand;
	private TextView mIsAuto;
	private TextView mAddress;
	private TextView mCarNumber;
	private TextView mPriceDay;
	private Handler mHandler;
	private ItemOwnerCar mItemOwnerCar;

	/**
	 * OPEN_DOOR and CLOSE_DOOR choose both the endpoint and the handler message type in
	 * sendMsgToServer.
	 */
	private static final int OPEN_DOOR = 0;
	private static final int CLOSE_DOOR = 1;

	private static final String POSITION = "position";

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.act_cardetail_31);
		initHandler();
		// initHandler runs first so mHandler exists before any button can start a door request.
		initAll(saveInstanceState);
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(POSITION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so changes made by ActCarDetail or other child screens to the
		// shared list are shown.
		mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);
		setDataToView();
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

	private void initAll(Bundle savedInstanceState) {
		// The image loader gets its own Volley request queue, with bitmaps held in a
		// BitmapLruCache.
		mImageLoader = new ImageLoader(Volley.newRequestQueue(this),
				new BitmapLruCache());
		Object positionObject = IntentHelper
				.getObjectForKey("car_owner_specific_info");
		if (positionObject != null) {
			mPosition = (Integer) positionObject;
		}

		// A saved Bundle index takes precedence over the IntentHelper value read just above.
		tryToRecoverData(savedInstanceState);
		mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);

		mCarThumbnail = (NetworkImageView) findViewById(R.id.cardetail31_thumbnail);
		mCarBrand = (TextView) findViewById(R.id.cardetail31_brand);
		mIsAuto = (TextView) findViewById(R.id.cardetail31_auto);
		mCarNumber = (TextView) findViewById(R.id.cardetail31_number);
		mAddress = (TextView) findViewById(R.id.cardetail31_address);
		mPriceDay = (TextView) findViewById(R.id.cardetail31_price);

		FButton btn_alter_baseinfo = (FButton) findViewById(R.id.cardetail31_alter_basicinfo);
		FButton btn_check_location = (FButton) findViewById(R.id.cardetail31_checklocation);
		FButton btn_set_rentabletime = (FButton) findViewById(R.id.cardetail31_rentabletime);
		FButton btn_openclose_door = (FButton) findViewById(R.id.cardetail31_openclose_door);

		// The thumbnail URL is set once here; onResume refreshes only the text views.
		mCarThumbnail.setImageUrl(mItemOwnerCar.getCover_list(), mImageLoader);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null for branches that only show a dialog, so no activity is started for
				// them.
				Intent intent = null;
				switch (v.getId()) {
				case R.id.cardetail31_alter_basicinfo:
					intent = new Intent(ActCarDetail31.this, ActCarDetail.class);
					break;
				case R.id.cardetail31_checklocation:
					if(mItemOwnerCar.getGps_car_id().equals("0"))
					{
						showNoGpsDialog();
					}else {
						intent = new Intent(ActCarDetail31.this, ActOwnerCheckLoc.class);
					}
					break;
				case R.id.cardetail31_rentabletime:
					intent = new Intent(ActCarDetail31.this,
					ActSetRentableTime.class);
					break;
				case R.id.cardetail31_openclose_door: {
					// Checks run in order: a car with GPS id "0" gets only the no-GPS dialog even
					// if it also lacks door support, and only a car passing both sees the door
					// choice.
					if (mItemOwnerCar.getGps_car_id().equals("0")) {
						showNoGpsDialog();
						break;
					}
					if(mItemOwnerCar.getAuto_get_car().equals("0"))
					{
						noSupportDoorOperDialog();
						break;
					}
					buildDialogThenShow();
					break;
				}
				default:
					break;
				}
				// The car index is published only when a screen is about to start.
				if (intent != null) {
					IntentHelper.addObjectForKey("car_owner_specific_info",
							mPosition);
					startActivity(intent);
				}
			}
		};
		btn_alter_baseinfo.setOnClickListener(onClickListener);
		btn_check_location.setOnClickListener(onClickListener);
		btn_set_rentabletime.setOnClickListener(onClickListener);
		btn_openclose_door.setOnClickListener(onClickListener);
	}
	
	private void noSupportDoorOperDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您的爱车不支持开关门功能，无法进行操作！");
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

	private void showNoGpsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您的爱车没有安装GPS，无法进行相关操作！");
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

	private void setDataToView() {
		mCarBrand.setText(mItemOwnerCar.getBrand());
		// An Is_auto of "1" shows the automatic label; any other value shows manual.
		if (mItemOwnerCar.getIs_auto().equals("1")) {
			mIsAuto.setText("自动档");
		} else {
			mIsAuto.setText("手动档");
		}
		// The plate is the province, code and number joined with no separator.
		mCarNumber.setText(mItemOwnerCar.getLicence_pro()
				+ mItemOwnerCar.getLicence_code()
				+ mItemOwnerCar.getLicence_number());
		mAddress.setText(mItemOwnerCar.getFormattedAddress());
		// Appends a yuan-per-day unit to the daily price.
		mPriceDay.setText(mItemOwnerCar.getPrice_day() + "元/天");
	}

	public void buildDialogThenShow() {
		final ArrayList<String> dataArr = new ArrayList<String>();
		dataArr.add("开门");
		dataArr.add("关门");
		// Rows come from dataArr in order, so row 0 is open door and row 1 is close door, which
		// buildConfirmDialogThenShow relies on.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				ActCarDetail31.this, R.layout.dialog_list_item);
		for (String str : dataArr) {
			arrayAdapter.add(str);
		}
		String[] dataArray = new String[dataArr.size()];
		for (int i = 0; i < dataArr.size(); i++) {
			dataArray[i] = dataArr.get(i);
		}

		final MaterialDialog materialDialog = new MaterialDialog(
				ActCarDetail31.this);
		ListView listView = new ListView(ActCarDetail31.this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		float scale = getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels with rounding: at density 2.0, 8 × 2 + 0.5 = 16.5, which
		// truncates to 16.
		int dpAsPixels = (int) (8 * scale + 0.5f);
		listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The loop matches only the tapped row, so the list dialog closes once and the
				// confirmation opens for that operation's label and position.
				for (int counter = 0; counter < dataArr.size(); counter++) {
					if (counter == position) {
						materialDialog.dismiss();
						buildConfirmDialogThenShow(
								dataArr.get(position), position);
					}
				}
			}
		});

		materialDialog.setTitle("开关门操作");
		materialDialog.setCanceledOnTouchOutside(true);
		materialDialog.setBackground(new ColorDrawable(Color
				.rgb(255, 255, 255)));
		materialDialog.setContentView(listView);
		materialDialog.show();
	}
	
	public void buildConfirmDialogThenShow(final String operstr, final int position)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				ActCarDetail31.this);
		// The message embeds the operation name twice, warning that it affects vehicle safety and
		// asking the user to confirm it.
		dialogBuilder.setMessage(operstr + "操作涉及车辆安全问题，请确认是否真的要" +operstr);
		dialogBuilder.setTitle("安全提示");
		dialogBuilder.setPositiveButton("确认"+operstr,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Maps the list row to a command: 0 opens, 1 closes, and any other
						// position sends nothing.
						switch (position) {
						case 0:
							sendMsgToServer(OPEN_DOOR);
							break;
						case 1:
							sendMsgToServer(CLOSE_DOOR);
							break;
						default:
							break;
						}
					}
				});
		dialogBuilder.setNegativeButton("取消操作",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.create().show();
	}

	private void sendMsgToServer(int type) {
		final int t_type = type;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message t_msg = new Message();
					HttpPost t_httppost = null;
					// Callers pass only OPEN_DOOR or CLOSE_DOOR, both from the confirmation
					// dialog.
					switch (t_type) {
					case OPEN_DOOR: {
						t_msg.what = HandlerMsgType.DOOR_OPEN;
						t_httppost = new HttpPost(
								"https://www.app-server.example/app.php/Car/doOpenDoor");
						break;
					}
					case CLOSE_DOOR:
						t_msg.what = HandlerMsgType.DOOR_CLOSE;
						t_httppost = new HttpPost(
								"https://www.app-server.example/app.php/Car/doCloseDoor");
						break;
					default:
						break;
					}
					// Identifies the request with the logged-in owner's id, the car's id and the
					// stored login password under the field epw.
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("owner_id",
							LoginInfo.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("car_id",
							mItemOwnerCar.getCar_id()));
					t_nameValuePair.add(new BasicNameValuePair("epw",
							LoginInfo.getInstance().getPassword()));
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
					// A default client with no timeouts is used here, unlike ActCarDetail, which
					// sets its own.
					HttpClient t_client = new DefaultHttpClient();
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					String result_str = CustomHandleJson
							.getStringFromBufferReader(t_reader).toString();
					// The raw body is passed as obj; handleDoorOperRet compares it as a String.
					t_msg.obj = result_str;
					if (mHandler != null) {
						mHandler.sendMessage(t_msg);
					} else {
						CustomLog.error(LOG_TAG, "mHandler is null 111");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 初始化Handler对象
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Open and close replies share the same result handling.
				case HandlerMsgType.DOOR_OPEN:
					handleDoorOperRet(msg);
					break;
				case HandlerMsgType.DOOR_CLOSE:
					handleDoorOperRet(msg);
					break;
				}
			}
		};
	}

	private void handleDoorOperRet(Message msg) {
		// Succeeds only when the body is exactly T_OK wrapped in double quotes; any other text,
		// extra whitespace included, gives the failure toast.
		if (((String) msg.obj).equals("\"T_OK\"")) {
			Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The caller always receives RESULT_OK on back.
		setResult(RESULT_OK);
		finish();
	}
}
