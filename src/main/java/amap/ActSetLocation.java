/*
 * Lets the user pick a location by panning the map or typing an address, and returns it to the
 * caller as lat, lng and addr string extras. Whenever a camera move ends, the map centre is stored
 * in mLatitude and mLongitude and reverse geocoded, and the answer fills the text box. Typing
 * requests Inputtips suggestions for the box's dropdown. The submit button forward geocodes the
 * typed text, and onGeocodeSearched sets the result and finishes. Location fixes go two ways: a
 * separate listener pans to the first fix, and the LocationSource callbacks feed the map's
 * my-location layer.
 */
package amap;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import superclass.ActSuper;

public class ActSetLocation extends ActSuper implements AMap.OnMapLoadedListener, LocationSource, 
AMap.OnCameraChangeListener, AMapLocationListener, AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {
	private static final String LOG_TAG = ActSetLocation.class.getName();
	/**
	 * Extra keys for the result intent built in onGeocodeSearched.
	 */
	public static final String RESSULT_LAT = "lat";
	public static final String RESULT_LNG = "lng";
	public static final String RESULT_ADDR = "addr";
	private MapView mMapView;
	private UiSettings mUiSettings;
	private AMap mAmap;
	private AMapLocation mAmapLocation;
	/**
	 * Set true in initAmap and cleared by the first non-null fix, so the camera moves to the user
	 * only once.
	 */
	private Boolean mIsFirstLoc;
	private LocationManagerProxy mLocationManager;
	private GeocodeSearch geocoderSearch;
	private String mAddressName;
	/**
	 * Kept as strings because they go straight into the result intent; the latest of getAddress or
	 * a successful forward geocode wins.
	 */
	private String mLatitude;
	private String mLongitude;
	private AutoCompleteTextView mEditLocation;
	private FButton mBtnSubmit;
	/**
	 * Address for the result: set by reverse geocoding, overwritten by a successful forward
	 * geocode, then suffixed with the typed text.
	 */
	private String mAddress;
	private AMapLocationListener mAMapLocationListener;
	private LocationSource.OnLocationChangedListener mLocationChangeListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry so the map is not covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		setContentView(R.layout.act_location_oper);
		mMapView = (MapView)findViewById(R.id.amap_main_map);
		mMapView.onCreate(savedInstanceState);
		// initAmap must run before initAll, because the location listener built there reads
		// mIsFirstLoc and mAmap, which initAmap sets.
		initAmap();
		initAll();
		tryToRecoverData(savedInstanceState);
	}

	/**
	 * Empty; only the map's own state is restored, by mMapView.onCreate.
	 */
	private void tryToRecoverData(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	
	private void initAll(){
		mBtnSubmit = (FButton)findViewById(R.id.amap_submit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is returned from onGeocodeSearched, once the typed address is answered.
				getLatlon(mEditLocation.getText().toString());
			}
		});
		mEditLocation = (AutoCompleteTextView)findViewById(R.id.amap_selected_location);
		mEditLocation.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString().trim();
				
				// Every text change starts a new suggestion request; answers arrive asynchronously
				// in onGetInputtips.
				Inputtips inputTips = new Inputtips(ActSetLocation.this, new Inputtips.InputtipsListener() {
					@Override
					public void onGetInputtips(List<Tip> tipList, int rCode) {
						// Only rCode 0 is handled; any other code leaves the current suggestions
						// as they are.
						if (rCode == 0) {
							List<String> tipNames = new ArrayList<String>();
							for (int i = 0; i < tipList.size(); i++) {
								tipNames.add(tipList.get(i).getName());
							}
							// A fresh adapter of tip names replaces the previous one on each
							// answer.
							ArrayAdapter<String> tipAdapter =  new ArrayAdapter<String>(
									getApplicationContext(), R.layout.amap_setloc_autotext, tipNames);
							mEditLocation.setAdapter(tipAdapter);
							tipAdapter.notifyDataSetChanged();
						}
					}
				});
				
				try {
					inputTips.requestInputtips(newText, mEditLocation.getText().toString());
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable textstr) {}
		});
		
		mAMapLocationListener = new AMapLocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onLocationChanged(Location location) {}

			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location != null) {
					// Without this flag every fix, up to one each 2 s, would recenter the camera
					// and undo the user's panning.
					if (mIsFirstLoc) {
						mIsFirstLoc = false;
						mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), 
								location.getLongitude())));
					}
				} else {
					Log.e(LOG_TAG, "onLocationChanged error, location == null");
				}
			}
		};
		
		mLocationManager = LocationManagerProxy.getInstance(this);
        // 网络定位，每2秒或移动10米回调一次mAMapLocationListener
        mLocationManager.requestLocationData("lbs", 2000, 10, mAMapLocationListener);
	}
	
	private void initAmap(){
		mIsFirstLoc = true;
		mAmap = mMapView.getMap();
		mUiSettings = mAmap.getUiSettings();
		mAmap.setMyLocationRotateAngle(180);
		// Registering this as the LocationSource makes the map call activate once the my-location
		// layer is enabled on the next line.
		mAmap.setLocationSource(this);
        mAmap.setMyLocationEnabled(true);
        mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        
        // One searcher serves both forward and reverse geocoding, answered in onGeocodeSearched
        // and onRegeocodeSearched.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        
        initMapListener();
	}
	
	private void initMapListener() {
		mAmap.setOnMapLoadedListener(this);//设置amap地图加载地图回调
		mAmap.setOnCameraChangeListener(this);//设置地图状态监听类
		mAmap.setOnMapClickListener(this);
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
		// Each non-null fix is passed to the listener from activate, which draws the my-location
		// marker; after deactivate the listener is null and fixes are only stored.
		if (aLocation != null) {
			mAmapLocation = aLocation;
			if (mLocationChangeListener != null) {
				mLocationChangeListener.onLocationChanged(aLocation);
			}
		}
	}
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mLocationChangeListener = listener;
		// A manager is created and subscribed only if none exists yet.
		if (mLocationManager == null) {
			mLocationManager = LocationManagerProxy.getInstance(this);
			mLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}
	@Override
	public void deactivate() {
		mLocationChangeListener = null;
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
		}
		mLocationManager = null;
	}
	@Override
	public void onMapLoaded() {
		mAmap.animateCamera(CameraUpdateFactory.zoomTo(16));
	}
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {}
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// The point under the map centre is what gets reverse geocoded, so panning the map is how
		// a location is picked.
		LatLng latLng = mAmap.getCameraPosition().target;
		LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		getAddress(latLonPoint);
	}
	@Override
	public void onMapClick(LatLng latLng) {}
	
	public void getLatlon(final String name) {
		GeocodeQuery query =  new GeocodeQuery(name, "0755");
		// Asynchronous; the answer, success or not, arrives in onGeocodeSearched, which ends the
		// activity.
		geocoderSearch.getFromLocationNameAsyn(query);
	}
	
	/**
	 * 地理编码查询回调; submit's answer, so it returns the result and finishes.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// Only the first match is used: the camera moves to it at zoom 15 and lat, lng and
		// mAddress are overwritten from it.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null && 
					result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				mAmap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						AMapUtil.convertToLatLng(address.getLatLonPoint()), 15));
				mLatitude = "" + address.getLatLonPoint().getLatitude();
				mLongitude = "" +address.getLatLonPoint().getLongitude();
				mAddressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:"
						+ address.getFormatAddress();
				mAddress = address.getFormatAddress();
			} 
		} else if (rCode != 27 && rCode != 32) {
			Toast.makeText(this, getString(R.string.error_other), Toast.LENGTH_SHORT).show();
		}
		
		// Reached for every rCode, so the result holds the first match's values or else those from
		// the last reverse geocode; e.g. mAddress "A" with typed text "B" gives "A(B)".
		mAddress = mAddress + "(" +mEditLocation.getText()+ ")";
		Intent resultIntent = new Intent();
		resultIntent.putExtra(RESSULT_LAT, mLatitude);
		resultIntent.putExtra(RESULT_LNG, mLongitude);
		resultIntent.putExtra(RESULT_ADDR, mAddress);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * 响应逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// Coordinates are stored before the query is sent, so they follow the map centre even if
		// reverse geocoding fails.
		mLatitude = "" + latLonPoint.getLatitude();
		mLongitude = "" + latLonPoint.getLongitude();
		// Looks up the address within a radius of 200 around the point in AMap coordinates;
		// answered in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}
	/**
	 * 逆地理编码回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null 
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				mAddressName = result.getRegeocodeAddress().getFormatAddress();
				// Text after the first 市 goes into the box, e.g. "X省Y市Z区W路" becomes "Z区W路"; with
				// no 市, indexOf gives -1 and the whole address is kept.
				int index = mAddressName.indexOf("市");
				String str = mAddressName.substring(index + 1, mAddressName.length());
				mEditLocation.setText(str);
				// mAddress keeps the full address, not the shortened text shown in the box.
				mAddress = mAddressName;
			} 
		} else if (rCode != 27 && rCode != 32) {
			// Unlike the forward geocode toast, this one appends the rCode.
			Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
		}
	}
}
