/*
 * Shows a menu for one car owned by the user and sends each button to a screen that edits or
 * inspects that car. The car is chosen by an index into ActOwnerCarsList.mAllCarsItemList. The
 * index arrives through IntentHelper under the key "car_owner_specific_info", a saved Bundle value
 * replaces it on recreation, and it is written back under the same key before each navigation so
 * the next screen reads the same car. The location button shows a dialog instead of navigating
 * when the car's GPS id is "0". A background HTTP helper reports to mHandler, which onDestroy
 * clears and nulls.
 */
package dranorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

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

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActCarDetail extends ActSuper {
	private final String LOG_TAG = ActCarDetail.class.getName();

	private Handler mHandler;
	private TextView mTitleText;
	/**
	 * Index into ActOwnerCarsList.mAllCarsItemList. It is static, so the value outlives an
	 * instance and is shared by every ActCarDetail; when IntentHelper has no entry the previous
	 * value is kept.
	 */
	private static int mPosition;
	private ItemOwnerCar mItemOwnerCar;
	
	/**
	 * Bundle key under which mPosition is saved in onSaveInstanceState and read back in
	 * tryToRecoverData.
	 */
	private static final String  POSITION = "position";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_owner_cardetail);
		
		initHandler();
		Object positionObject = IntentHelper.getObjectForKey("car_owner_specific_info");
		if(positionObject != null)
		{
			mPosition = (Integer)positionObject;
		}
		// Runs after the IntentHelper read so a restored Bundle wins, e.g. IntentHelper gives 2
		// but the Bundle saved 5, so mPosition ends as 5.
		tryToRecoverData(savedInstanceState);
		// Cached for tryToCheckCarLocation's GPS check; mPosition must be a valid index into the
		// shared list or get throws.
		mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);
		if(ActOwnerCarsList.mAllCarsItemList == null)
		{
			CustomLog.error(LOG_TAG, "00000000000000000000");
		}
		initView();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if(savedInstanceState != null)
		{
			mPosition = savedInstanceState.getInt(POSITION);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// The caller always receives RESULT_OK on back, whatever was or wasn't edited from this
		// menu.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mHandler != null)
		{
			// Passing null drops every pending message, so a reply the worker thread posts after
			// destroy is not handled; nulling mHandler sends later worker replies to the log
			// branch instead.
			mHandler.removeCallbacksAndMessages(null);
		}else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
	}
	
	private void initView()
	{
		mTitleText = (TextView)findViewById(R.id.add_newcar_toptitle);
		if(ActOwnerCarsList.mAllCarsItemList == null)
		{
			CustomLog.error(LOG_TAG, "11111111111111111");
		}
		if(ActOwnerCarsList.mAllCarsItemList.get(mPosition) == null)
		{
			CustomLog.error(LOG_TAG, "222222222222222222");
		}
		if(mTitleText == null)
		{
			CustomLog.error(LOG_TAG, "333333333333333333");
		}
		// The title is the brand read from the shared list, not from mItemOwnerCar.
		mTitleText.setText(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getBrand());
		
		FButton btn_carimg = (FButton)findViewById(R.id.owner_setdetail_carimg);
		FButton btn_detail = (FButton)findViewById(R.id.owner_setdetail_detail);
		FButton btn_auth = (FButton)findViewById(R.id.owner_setdetail_auth);
		FButton btn_setprice = (FButton)findViewById(R.id.owner_setdetail_price);
		FButton btn_describe = (FButton)findViewById(R.id.owner_setdetail_describe);
		FButton btn_curposition = (FButton)findViewById(R.id.owner_setdetail_curposition);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button except the location one publishes mPosition before its screen
				// starts; the location path publishes it inside tryToCheckCarLocation, and only
				// after the GPS check passes.
				if (v.getId() != R.id.owner_setdetail_curposition)
					IntentHelper.addObjectForKey("car_owner_specific_info", mPosition);
				switch (v.getId()) {
				case R.id.owner_setdetail_detail:
				{
					Intent intent = new Intent(ActCarDetail.this, ActAddOrModifyCar.class);
					startActivityForResult(intent, RESULT_OK);
				}
					break;
				case R.id.owner_setdetail_auth:
				{
					Intent intent = new Intent(ActCarDetail.this, ActAuthForCar.class);
					startActivityForResult(intent, RESULT_OK);
				}
					break;
				case R.id.owner_setdetail_carimg:
				{
					Intent intent = new Intent(ActCarDetail.this, ActSubCarImages.class);
					startActivityForResult(intent, RESULT_OK);
				}
					break;
				case R.id.owner_setdetail_price:
				{
					Intent intent = new Intent(ActCarDetail.this, ActSetRentPrice.class);
					startActivityForResult(intent, RESULT_OK);
				}
					break;
				case R.id.owner_setdetail_describe:
				{
					Intent intent = new Intent(ActCarDetail.this, ActSetLocAndDescribe.class);
					startActivityForResult(intent, RESULT_OK);
				}
					break;
				case R.id.owner_setdetail_curposition:
					tryToCheckCarLocation();
					break;
				default:
					break;
				}
			}
		};
		btn_carimg.setOnClickListener(onClickListener);
		btn_detail.setOnClickListener(onClickListener);
		btn_auth.setOnClickListener(onClickListener);
		btn_setprice.setOnClickListener(onClickListener);
		btn_describe.setOnClickListener(onClickListener);
		btn_curposition.setOnClickListener(onClickListener);
	}

	/**
	 * 尝试查询爱车的位置
	 */
	private void tryToCheckCarLocation() {
		// A GPS id of "0" means no GPS unit: a dialog tells the user the car's live position can't
		// be viewed, and the method returns without starting ActOwnerCheckLoc.
		if(mItemOwnerCar.getGps_car_id().equals("0"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您的爱车没有安装GPS，无法查看爱车实时位置哦！");
			builder.setTitle("提示");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			return;
		}
		IntentHelper.addObjectForKey("car_owner_specific_info", mPosition);
		Intent intent = new Intent(this, ActOwnerCheckLoc.class);
		startActivity(intent);
	}
	
	/**
	 * 尝试获取特定车辆的信息
	 */
	private void getSpecificCarInfo() {
		// When offline, only a toast is shown and no thread is started.
		if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT)
					.show();
		} else {

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message t_msg = new Message();
					try {
						HttpParams httpParams = new BasicHttpParams();
						// Waits at most 1 s for a pooled connection, 3 s to connect and 20 s
						// between bytes of the response.
						ConnManagerParams.setTimeout(httpParams, 1000);
						HttpConnectionParams.setConnectionTimeout(httpParams,
								3000);
						HttpConnectionParams.setSoTimeout(httpParams, 20000);
						HttpClient t_client = new DefaultHttpClient(httpParams);

						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						t_nameValuePair
								.add(new BasicNameValuePair("phone", null));
						HttpPost t_httppost = new HttpPost(
								"https://www.app-server.example/app.php/Car/doGetRentedDays");
						t_httppost.setEntity(new UrlEncodedFormEntity(
								t_nameValuePair));

						HttpResponse t_response = t_client.execute(t_httppost);
						BufferedReader t_reader = new BufferedReader(
								new InputStreamReader(t_response.getEntity()
										.getContent()));

						String result = CustomHandleJson
								.getStringFromBufferReader(t_reader).toString();
						// On success the message carries only its type; the response text is not
						// attached to it.
						t_msg.what = HandlerMsgType.LOAD_OWNER_CAR_DETAIL_DONE;
					} catch (SocketTimeoutException e) {
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，请稍后重试";
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Checked because onDestroy may null mHandler while this thread is still
					// running.
					if (mHandler != null) {
						mHandler.sendMessage(t_msg);
					} else {
						CustomLog.error(LOG_TAG, "mHandler is null 111");
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 初始化Handler对象
	 */
	private void initHandler() {
		// Created on the thread running onCreate, so handleMessage runs on the UI thread; the
		// switch lists no cases, so every message arriving here is ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}

}
