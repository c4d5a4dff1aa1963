/*
 * Lets the owner edit one car's drop-off location, description and pickup instructions, then sends
 * them to the server. The car comes from ActOwnerCarsList.mAllCarsItemList at an index taken from
 * IntentHelper or from saved state, and its stored values fill the fields. The map button opens
 * ActSetLocation for a result; its lat, lng and addr replace the coordinates and address that will
 * be sent. On submit, both texts are truncated and written into the shared list entry, then
 * everything is posted from a worker thread. The activity finishes only when the reply is the
 * quoted T_OK.
 */
package dranorio;

import amap.ActSetLocation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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

import util.ActRequestCode;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * 设置位置和描述信息
 */
public class ActSetLocAndDescribe extends ActSuper {
	private final String LOG_TAG = ActSetLocAndDescribe.class.getName();
	private static final String POSITION = "position";
	private int mPosition;		//对应ActOwnerCarsList.mAllCarsItemList的下标值，便于获取对应的ItemOwnerCar对象
	private ItemOwnerCar mItemOwnerCar;	//对应具体的一辆车

	private TextView mAddress ;
	private EditText mHowTo;
	private EditText mDescript;
	private Handler mHandler;

	/**
	 * Start as the car's stored values in initAll and are replaced only when the map screen
	 * returns RESULT_OK; submitData sends whatever they hold at that moment.
	 */
	private String mLatitude ;
	private String mLongitude ;
	private String mAddressStr ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though both text fields are
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.act_setloc_describe);

		//从之前的Activity中获取对应参数, 获取之前Activity发送过来的Intent
		Object position = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (position != null) {
			mPosition	=	(int) position;
		}

		// Runs after the intent read, so a saved index wins when the activity is re-created.
		tryToRecoverData(savedInstanceState) ;

		// mPosition stays 0 if neither source supplied it; get throws when the shared list has no
		// entry at that index.
		mItemOwnerCar=ActOwnerCarsList.mAllCarsItemList.get(mPosition) ;

		initHandler() ;

		initAll();
	}

	/**
	 * 进行数据的恢复
	 */
	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPosition=savedInstanceState.getInt(POSITION);
		}

	}

	/**
	 * 在Activity杀死之前的时候进行相关参数的保存
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//将需要进行保持的参数进行保存
		outState.putInt(POSITION, mPosition);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped and the field is cleared, so a worker that finishes after
		// this point finds mHandler null and only logs.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler=null ;
	}

	/**
	 * 对各个变量进行初始化
	 */
	private void initAll() {
			mLatitude = mItemOwnerCar.getLat() ;
			mLongitude = mItemOwnerCar.getLng() ;
			mAddressStr = mItemOwnerCar.getFormattedAddress() ;

			mAddress=(TextView) findViewById(R.id.setloc_address);
			FButton mapBtn = (FButton) findViewById(R.id.setloc_location);
			FButton submitBtn = (FButton) findViewById(R.id.setloc_submit);
			mDescript = (EditText) findViewById(R.id.setloc_describe);
			mHowTo = (EditText) findViewById(R.id.setloc_howto);
			mDescript.setText(mItemOwnerCar.getDescription());
			mHowTo.setText(mItemOwnerCar.getGet_explain());

			// The province and city prefix is stripped from the stored address for display. For
			// example, province "P" and city "C" with the address "PC Road 5" show "Road 5". An
			// address equal to "PC" is shown whole, so the label never ends up empty.
			String oldAddress = mItemOwnerCar.getFormattedAddress() ;
			String oldProvinceCity = mItemOwnerCar.getProvince() + mItemOwnerCar.getCity() ;
			String addr;
			if (oldAddress.equals(oldProvinceCity)) {
				addr = oldProvinceCity ;
			}else {
				addr = oldAddress.replace(oldProvinceCity, "");
			}

			mAddress.setText("交车地点:" +addr);    // 初始化的时候进行赋值 address

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.setloc_location:
							//打开地图的Activity
							Intent intent= new Intent(ActSetLocAndDescribe.this,ActSetLocation.class);
							// The chosen location comes back in onActivityResult under this same
							// request code.
							startActivityForResult(intent, ActRequestCode.ACTSETLOCANDDESCRIBE_TO_ACTSETLOC);
							break;
						case R.id.setloc_submit:
							submitData();
							break;

						default:
							break;
					}
				}
			};

			//注册监听器
			mapBtn.setOnClickListener(onClickListener);
			submitBtn.setOnClickListener(onClickListener);
		}

	/**
	 * 将修改好的数据提交到后台
	 */
	private void submitData() {
		String describe_src = mDescript.getText().toString();
		String howTo_src = mHowTo.getText().toString();
		// Each text is capped at 255 UTF-16 chars. The capped values are used both locally and in
		// the request.
		if (describe_src.length() > 255) describe_src = describe_src.substring(0, 255);
		if (howTo_src.length() > 255) howTo_src = howTo_src.substring(0, 255);
		final String describe = describe_src;
		final String howTo = howTo_src;

		// 保存到本地
		ActOwnerCarsList.mAllCarsItemList.get(mPosition).setFormattedAddress(mAddressStr);
		ActOwnerCarsList.mAllCarsItemList.get(mPosition).setDescription(describe_src);
		ActOwnerCarsList.mAllCarsItemList.get(mPosition).setGet_explain(howTo);
		// 检查网络连接状态
		if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
		} else {
			// 开启线程进行数据网络获取
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpResponse t_response;
					// 创建消息
					Message t_msg = new Message();
					try {
						// 设置HttpClient超时时间
						HttpParams httpParams = new BasicHttpParams();
						ConnManagerParams.setTimeout(httpParams, 1000);
						// 连接超时
						HttpConnectionParams.setConnectionTimeout(httpParams,
								3000);
						// Socket超时
						HttpConnectionParams.setSoTimeout(httpParams,
								20000);
						HttpClient t_client = new DefaultHttpClient(httpParams);
						// 设置查询信息
						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						// memberId is taken from the car item and epw from LoginInfo.
						t_nameValuePair.add(new BasicNameValuePair("memberId", mItemOwnerCar.getMember_id()));
						t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair("formattedAddress", mAddressStr));
						t_nameValuePair.add(new BasicNameValuePair("lat", mLatitude));
						t_nameValuePair.add(new BasicNameValuePair("lng", mLongitude));
						t_nameValuePair.add(new BasicNameValuePair("carId", mItemOwnerCar.getCar_id()));
						t_nameValuePair.add(new BasicNameValuePair("description", describe));
						t_nameValuePair.add(new BasicNameValuePair("get_explain", howTo));
						// 设置发送方法
						HttpPost t_httppost = new HttpPost(
								"https://api.carshare.example/app.php/CarRegistration/doUpdateCarDescription");

						// UTF-8 is given explicitly so the address and free texts are encoded as
						// UTF-8 in the form body.
						t_httppost.setEntity(new UrlEncodedFormEntity(
								t_nameValuePair, "UTF-8"));
						// 获取返回的状态值
						t_response = t_client.execute(t_httppost);
						// 获取返回的实体信息
						BufferedReader t_reader = new BufferedReader(
								new InputStreamReader(t_response.getEntity()
										.getContent()));
						String result_str = CustomHandleJson
								.getStringFromBufferReader(t_reader).toString();
						// 将获取到的结果返回给Handler
						t_msg.what = HandlerMsgType.SUB_LOCANDDESCRIBE;
						t_msg.obj = result_str;
					}catch (SocketTimeoutException e) {
						// The timeout message type is not handled by this activity's handler, so
						// no toast follows it.
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，请稍后重试";
					}catch (Exception e) {
						// Other failures send a message with what 0, which the handler ignores.
						e.printStackTrace();
					}
					// 发送消息
					if (mHandler != null) {
						mHandler.sendMessage(t_msg);
					}else {
						CustomLog.error(LOG_TAG, "mHandler is null 111");
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// The reply is always a String here, because only the success path sets this
					// type.
					case HandlerMsgType.SUB_LOCANDDESCRIBE:
						handleResult(msg);
						break;

					default:
						break;
				}
			}

		};
	}

	/**
	 * 更新后台车辆描述信息后回来的原始字符串的处理
	 * @param msg
	 */
	private void handleResult(Message msg) {
		// The quotes are part of the compared text. Any other body, including an error text, shows
		// the failure toast and leaves the screen open for a retry.
		if (((String) msg.obj).equals("\"T_OK\"")) {
			// 成功更新位置信息
			Toast.makeText(this, "设置已成功提交到系统", Toast.LENGTH_SHORT)
					.show();
			this.finish();
		} else {
			Toast.makeText(this, "由于网络原因，设置失败，请稍后重试",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 对Activity返回后的数据的获取
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ActRequestCode.ACTSETLOCANDDESCRIBE_TO_ACTSETLOC:
				if (RESULT_OK == resultCode) {
					mLatitude=data.getStringExtra("lat");
					mLongitude=data.getStringExtra("lng");
					mAddressStr=data.getStringExtra("addr");
					// Only the display is shortened; mAddressStr keeps the full address for
					// submit. When the character is absent, indexOf returns -1 and substring(0)
					// shows the whole address. Otherwise everything after its first occurrence is
					// shown, so "X市Y Road" becomes "Y Road".
					int index = mAddressStr.indexOf("市");
					String str = mAddressStr.substring(index+1,mAddressStr.length()); //截取城市之后的数据
					mAddress.setText("交车地点:"+ str);
				}
				break;
			default:
				break;
		}
	}
}
