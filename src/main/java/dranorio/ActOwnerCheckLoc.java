/*
 * Shows one owner's car on an AMap map. The car is taken from the shared
 * ActOwnerCarsList.mAllCarsItemList at an index that comes from IntentHelper or from saved state.
 * Its live position is fetched by a POST on a worker thread, and the raw reply goes to a Handler
 * on the UI thread. The handler reads X as longitude and Y as latitude, drops a marker, pans the
 * camera and starts an asynchronous reverse geocode, whose formatted address fills the location
 * text. The MapView is passed the activity's onCreate, onResume, onPause, onDestroy and
 * onSaveInstanceState calls.
 */
package dranorio;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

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
import org.json.JSONException;
import org.json.JSONObject;

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

/**
 * 车主查看车辆所在位置
 */
public class ActOwnerCheckLoc extends ActSuper implements AMapLocationListener,
											AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, Animation.AnimationListener,
											AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {
	private final static String LOG_TAG = ActOwnerCheckLoc.class.getName();
	private static final String POSITION = "position";
	private ItemOwnerCar mItemOwnerCar;	//对应具体的一辆车
	/**
	 * Created in initHandler during onCreate with the UI thread's looper, so replies posted by the
	 * fetch thread are handled on the UI thread.
	 */
	private Handler mHandler;
	private int mPosition;		//对应ActOwnerCarsList.mAllCarsItemList的下标值，便于获取对应的ItemOwnerCar对象

	//地图模块
	private MapView mMapView;
	private AMap mAmap;
	private UiSettings mUiSettings;
	private GeocodeSearch geocoderSearch;   //逆地理编码

	//地图中心定位相关
	private ImageView mCenterImageView;
	private Animation mCenterAnimation;
	/**
	 * Set only after a successful reverse geocode, as the formatted address with a "nearby"
	 * suffix.
	 */
	private String mAddressName ;

	private TextView mLocationText;  //车辆位置所对应的地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViewForSetContentView(savedInstanceState) ;

		// Runs after the intent read, so on re-creation the saved index overrides whatever the
		// intent supplied.
		tryToRecoverData(savedInstanceState) ;

		// mPosition stays 0 when neither the intent nor the bundle supplies it; get throws if the
		// shared list has no entry at that index.
		mItemOwnerCar=ActOwnerCarsList.mAllCarsItemList.get(mPosition) ;

		// 获取车辆位置的线程需要用到mItemOwnerCar
		getCarGpsLatLng();

		// Must be loaded before initMap, because initMapListener registers this activity on
		// mCenterAnimation and would fail on a null animation.
		mCenterAnimation=AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
		mCenterImageView=(ImageView) findViewById(R.id.owner_check_center_imgage);
		mLocationText=(TextView) findViewById(R.id.owner_check_location) ;

		initMap();
	}

	/**
	 * 初始化对应layout, 设置contentView
	 */
	private void initViewForSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.act_ownercheck_location);
		mMapView=(MapView) findViewById(R.id.owner_check_map);
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		// The handler has to exist before getCarGpsLatLng starts its thread, otherwise the fetched
		// result is only logged and never shown.
		initHandler();

		//从之前的Activity中获取对应参数, 获取之前Activity发送过来的Intent
		Object position = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (position != null) {
			// The stored object is unboxed through the int cast, so any value other than an
			// Integer throws ClassCastException here.
			mPosition	=	(int) position;
		}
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
		mMapView.onSaveInstanceState(outState);
		//将需要进行保持的参数进行保存
		outState.putInt(POSITION, mPosition);

	}

	/**
	 * 初始化地图数据源
	 */
	private void initMap() {
		// The map and its UiSettings are fetched once, but the geocoder and the listener
		// registration below run on every call.
		if (mAmap==null) {
			mAmap=mMapView.getMap();
			mUiSettings=mAmap.getUiSettings();
		}

		geocoderSearch =new GeocodeSearch(this) ;
		geocoderSearch.setOnGeocodeSearchListener(this);

		mAmap.setMyLocationRotateAngle(180);
		//显示定位图层
		mAmap.setMyLocationEnabled(true);
		mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		//不可以tilt
		mUiSettings.setTiltGesturesEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		//注册必要的监听接口
		initMapListener();
	}

	/**
	 * 注册必要的监听接口
	 */
	private void initMapListener() {
		mAmap.setOnMapLoadedListener(this);
		mAmap.setOnCameraChangeListener(this);
		mAmap.setOnMapClickListener(this);
		mCenterAnimation.setAnimationListener(this);

	}

	/**
	 * 在地图上标出车辆位置
	 */
	 private void addMarkersToMap(LatLonPoint latLonPoint) {
		 double lat = latLonPoint.getLatitude() ;
		 double lng = latLonPoint.getLongitude();
		 LatLng	latlng = new LatLng(lat, lng);
			// An anchor of 0.5, 0.5 centres the icon on the car's point rather than placing its
			// bottom edge there.
			MarkerOptions markerOption = new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(latlng)
					.icon(BitmapDescriptorFactory.defaultMarker(240))
					.draggable(false)
					.period(50);
			mAmap.addMarker(markerOption) ;
		mAmap.animateCamera(CameraUpdateFactory.changeLatLng(
				new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()))) ; //移动地图中心到车辆位置
		 // Reverse geocoding starts only after the marker is placed, and its answer arrives later
		 // in onRegeocodeSearched.
		 getAddress(latLonPoint);
	 }

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	/**
	 * All location callbacks are empty: initMap turns on the map's own location layer, but nothing
	 * in this class reacts to the device position.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {

	}

	/* AMap.OnMapLoadedListener */
	@Override
	public void onMapLoaded() {
		// Once the map is ready, the centre image pulses and the zoom jumps to level 16 without
		// animating.
		mCenterImageView.startAnimation(mCenterAnimation);
		mAmap.moveCamera(CameraUpdateFactory.zoomTo(16));  //设置缩放级别
	}

	/* AMap.OnCameraChangeListener */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	/* AMap.OnCameraChangeListener */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Every finished camera move replays the centre animation, including the pan started by
		// addMarkersToMap.
		mCenterImageView.startAnimation(mCenterAnimation);
	}

	/* Animation.AnimationListener */
	@Override
	public void onAnimationStart(Animation animation) {
		mCenterImageView.setImageResource(R.mipmap.amap_penguin);
	}

	/* Animation.AnimationListener */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/* Animation.AnimationListener */
	@Override
	public void onAnimationEnd(Animation animation) {
		mCenterImageView.setImageResource(R.mipmap.amap_penguin);
	}

	@Override
	public void onMapClick(LatLng latLng) {

	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only the position reply is handled here. The timeout message and the empty
				// message that the fetch thread can send both reach default and are ignored.
				switch (msg.what) {
					case HandlerMsgType.GET_CARGPS_LATLNT:
						handleResult((String) msg.obj);
						break;
					default:
						break;
				}
			}

		};
	}

	/**
	 * The reply is the raw body. The two error replies arrive as JSON string literals, so the
	 * comparisons include the quote characters. Any other body is parsed as an object; for
	 * example, X "116.3" and Y "39.9" give latitude 39.9 and longitude 116.3.
	 */
	private void handleResult(String result) {
		Log.e(LOG_TAG, "+++ result = " + result);
		if (result.equals("\"GPS_NOT_SET\"")) {
			Toast.makeText(this,"后台还没设置GPS信息，请及时提醒客服进行设置", Toast.LENGTH_SHORT).show();
		}else if (result.equals("\"GET_REALPOS_FAIL\"")) {
			Toast.makeText(this,"由于网络原因，获取位置失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}else {	//正确的获取到了车的坐标
			try {
				JSONObject jsonObject = new JSONObject(result);
				//获取经纬度
				String lng = CustomHandleJson.getJsonString(jsonObject, "X", LOG_TAG);
				String lat = CustomHandleJson.getJsonString(jsonObject, "Y", LOG_TAG);
				// LatLonPoint takes latitude first, so Y comes first. Non-numeric text makes
				// parseDouble throw NumberFormatException, which the JSONException catch does not
				// cover.
				LatLonPoint	latLonPoint = new LatLonPoint(Double.parseDouble(lat), Double.parseDouble(lng));
				addMarkersToMap(latLonPoint) ;
			} catch (JSONException e) {
				Log.e(LOG_TAG, "+++ get car gps latlng error");
				e.printStackTrace();
			}
		}

	}

	/**
	 * 获取车辆的GPS位置
	 */
	private void getCarGpsLatLng() {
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
						// All timeouts are in milliseconds: 1 s to obtain a connection from the
						// manager, 3 s to connect and 20 s waiting for data on the socket.
						ConnManagerParams.setTimeout(httpParams, 1000);
						// 连接超时
						HttpConnectionParams.setConnectionTimeout(httpParams,
								3000);
						// Socket超时
						HttpConnectionParams.setSoTimeout(httpParams,
								20000);
						HttpClient t_client = new DefaultHttpClient(httpParams);
						// 设置查询信息：车主、密码以及车辆
						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						t_nameValuePair.add(new BasicNameValuePair("owner_id",
								LoginInfo.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair("epw",
								LoginInfo.getInstance().getPassword()));
						// The worker thread reads mItemOwnerCar, which onCreate assigns before
						// getCarGpsLatLng starts the thread.
						t_nameValuePair.add(new BasicNameValuePair("carId", mItemOwnerCar.getCar_id()));
						// 设置发送方法
						HttpPost t_httppost = new HttpPost(
								"https://api.carshare.example/app.php/Car/doGetRealPosition");

						// No charset is given, so the form is encoded with HttpClient's default
						// charset.
						t_httppost.setEntity(new UrlEncodedFormEntity(
								t_nameValuePair));
						// 获取返回的状态值
						t_response = t_client.execute(t_httppost);
						// 获取返回的实体信息
						BufferedReader t_reader = new BufferedReader(
								new InputStreamReader(t_response.getEntity()
										.getContent()));
						String result_str = CustomHandleJson
								.getStringFromBufferReader(t_reader).toString();
						// 将获取到的结果返回给Handler
						t_msg.what = HandlerMsgType.GET_CARGPS_LATLNT;
						t_msg.obj = result_str;
					}catch (SocketTimeoutException e) {
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，请稍后重试";
					}catch (Exception e) {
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

	public void getAddress(final LatLonPoint latLonPoint) {
		// Asks for addresses within 200 metres of the point, in AMap coordinates. The call returns
		// at once and the result is delivered to onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}


	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Code 0 means success, and the label changes only if the formatted address is present.
		// Any other code except 27 and 32 is shown after the generic error string.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				mAddressName = result.getRegeocodeAddress().getFormatAddress() +"附近";
				mLocationText.setText(mAddressName);
			}
		} else if (rCode != 27 && rCode != 32) {
			Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}
}
