/*
 * Shows one car's position, read from a JSON object with lat, lng and formattedAddress keys, as a
 * marker on an AMap view, with the formatted address in a text view. onCreate takes the JSON from
 * IntentHelper and replaces it with the saved copy when the activity is recreated. initMap then
 * sets up location tracking, controls and listeners before adding the marker and panning to it.
 * Network fixes are kept in mAmapLocation so the locate button can recenter on the user. Each
 * finished camera move replays the centre image's animation.
 */
package amap;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cyralin.base2.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.CustomHandleJson;
import util.IntentHelper;

/**
 * 租客查看车辆地理位置
 */
public class ActRenterCheckLoc extends ActSuper implements AMapLocationListener, AMap.OnMarkerClickListener, 
AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, Animation.AnimationListener, View.OnClickListener, 
AMap.OnMapClickListener {
	private static final String LOG_TAG = ActRenterCheckLoc.class.getName();
	private static final String JSON_DATA = "json_data";
	private ImageView mCenterImageView;
	private ImageView mLocateImgView;
	private MapView mMapView;
	private LocationManagerProxy mLocationManager;
	private AMap mAmap;
	private UiSettings mUiSettings;
	private AMapLocation mAmapLocation;
	private Marker mCurrentMarker;
	private Animation mCenterAnimation;
	/**
	 * Car data; it must be non-null before initMap runs, because addMarkersToMap and
	 * onSaveInstanceState read it directly.
	 */
	private JSONObject mJsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rentercheck_location);
		mMapView = (MapView)findViewById(R.id.amap_main_map);
		// The MapView must get onCreate with the same bundle before initMap calls getMap; the
		// lifecycle methods below forward resume, pause, destroy and save the same way.
		mMapView.onCreate(savedInstanceState);

		mJsonObject = (JSONObject)IntentHelper.getObjectForKey("intent_car_info_json");
		// Runs after the intent lookup so that on recreation the JSON saved in onSaveInstanceState
		// replaces whatever IntentHelper returned.
		tryToRecoverData(savedInstanceState);
		
		mCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
		mCenterImageView = (ImageView)findViewById(R.id.amap_center_marker);
		mLocateImgView = (ImageView)findViewById(R.id.amap_locate);
		TextView textView = (TextView)findViewById(R.id.amap_detail_loc);
		String detail_loc = CustomHandleJson.getJsonString(mJsonObject, "formattedAddress", LOG_TAG);
		textView.setText(detail_loc);
		// Called last because initMapListener attaches listeners to mCenterAnimation and
		// mLocateImgView, which are only assigned above.
		initMap();
	}
	
	private void tryToRecoverData(Bundle savedInstanceState) {
		// On a fresh start the bundle is null and the intent JSON is kept; a parse failure is only
		// printed, leaving the earlier object in place.
		if (savedInstanceState != null) {
			String json_data = savedInstanceState.getString(JSON_DATA);
			try {
				mJsonObject = new JSONObject(json_data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
		
		// Saved as a string because a Bundle cannot hold a JSONObject; tryToRecoverData parses it
		// back under the same key.
		outState.putString(JSON_DATA, mJsonObject.toString());
	}

	private void initMap(){
		// The map and its settings are fetched only once; a repeated initMap reuses them.
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			mUiSettings = mAmap.getUiSettings();
		}
		
		mAmap.setMyLocationRotateAngle(180);
        mAmap.setMyLocationEnabled(true);
        mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mLocationManager = LocationManagerProxy.getInstance(this);
        // Network positioning with a 2000 ms minimum interval and 10 m minimum distance; fixes
        // arrive in onLocationChanged(AMapLocation).
        mLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
        
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
		initMapListener();
		
		addMarkersToMap();
	}
	
	private void initMapListener() {
		mAmap.setOnMapLoadedListener(this);//设置amap地图加载地图回调
		mAmap.setOnCameraChangeListener(this);//设置地图状态监听类
		mAmap.setOnMarkerClickListener(this);//设置点击marker事件监听器
		mAmap.setOnMapClickListener(this);
		mCenterAnimation.setAnimationListener(this);
		mLocateImgView.setOnClickListener(this);
	}
	
	private void addMarkersToMap(){
		try {
			// lat and lng are stored as strings and parsed here; a missing key throws
			// JSONException, which is only printed, so no marker is added and the camera does not
			// move.
			double lat = Double.parseDouble(mJsonObject.getString("lat"));
			double lng = Double.parseDouble(mJsonObject.getString("lng"));
			LatLng latlng = new LatLng(lat, lng);
			// Centre-anchored, non-draggable marker using the default icon tinted with hue 240.
			MarkerOptions markerOption = new MarkerOptions()
			.anchor(0.5f, 0.5f)
			.position(latlng)
			.icon(BitmapDescriptorFactory.defaultMarker(240.0f))
			.draggable(false)
			.period(50);
			mAmap.addMarker(markerOption);
			mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		if (mLocationManager != null) {
			// Unsubscribes this activity before destroying the manager; the field is cleared so no
			// later call reaches a destroyed manager.
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
		}
		mLocationManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Null fixes are ignored, so mAmapLocation keeps the last good fix.
		if (aLocation != null) {
			mAmapLocation = aLocation;
		}
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		mCurrentMarker = marker;
		// Returning false keeps the map's default marker click handling; the marker is remembered
		// so onMapClick can hide its info window.
		return false;
	}
	@Override
	public void onMapLoaded() {
		mCenterImageView.startAnimation(mCenterAnimation);
		// The zoom to level 16 is only applied once the map has finished loading.
		mAmap.animateCamera(CameraUpdateFactory.zoomTo(16));
	}
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {}
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		mCenterImageView.startAnimation(mCenterAnimation);
	}
	@Override
	public void onAnimationStart(Animation animation) {
		// Start and end both set the same image, so the view shows it whether or not the animation
		// completes.
		mCenterImageView.setImageResource(R.mipmap.amap_penguin);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationEnd(Animation animation) {
		mCenterImageView.setImageResource(R.mipmap.amap_penguin);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.amap_locate:
			// 尚未获得定位结果时不移动地图
			if (mAmapLocation != null) {
				mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAmapLocation.getLatitude(), 
						mAmapLocation.getLongitude())));
			}
			break;
		}
	}
	@Override
	public void onMapClick(LatLng latLng) {
		if (mCurrentMarker != null) {
			mCurrentMarker.hideInfoWindow();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
