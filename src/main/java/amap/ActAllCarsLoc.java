/*
 * Shows every car from a JSON list as a marker on an AMap map, along with the user's live
 * location. onCreate takes the list from IntentHelper or the saved state.
 * tryToDownLoadDataFromServer then either posts a cached list to the handler or fetches a new list
 * on a worker thread and posts the result as a Message. The handler caches the list and runs
 * initMap, which sets up the location layer, the listeners and the markers. Each marker carries
 * its car's JSONObject, which getInfoWindow renders and onInfoWindowClick passes on to the detail
 * page. Location fixes are stored in the AmapGps singleton and in shared preferences, where later
 * fetches read them.
 */
package amap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import cardetail.ActCarDetailPage;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import constants.HandlerMsgType;

import customview.CreateDialogContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CustomHandleJson;
import util.CustomLog;
import util.DataCache;
import util.ImageDownLoader;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActAllCarsLoc extends Activity implements LocationSource,
                                    AMapLocationListener, OnMarkerClickListener, OnInfoWindowClickListener,
                                    OnMapLoadedListener, OnCameraChangeListener, InfoWindowAdapter,
                                    Animation.AnimationListener, View.OnClickListener,
                                    OnMapClickListener {
    /**
     * Bundle key under which the car list is saved as a JSON string when the Activity is
     * recreated.
     */
    private static final String JSON_ARRAY = "json_array";
    private MapView mMapView;
    private AMap mAmap;
    private LocationManagerProxy mLocationManager;
    private OnLocationChangedListener mLocationChangeListener;
    private Handler mHandler;

    private JSONArray mJsonArray;
    private Animation mCenterAnimation;
    private UiSettings mUiSettings;
    private ImageView mCenterImageView;
    private ImageView mLocateImgView;
    /**
     * Position sent with the car-list request; it comes from AmapGps or, failing that, from shared
     * preferences.
     */
    private LatLngPair mLatLngPair;
    /**
     * Last clicked marker, kept so that a tap on the map can hide its info window.
     */
    private Marker mCurrentMarker;
    private Dialog mDialog = null;
    /**
     * Set when the loading dialog is cancelled, so the handler drops the next car-list result; it
     * is a Boolean object that is auto-unboxed in the checks.
     */
    private Boolean mIsUserCancelled = false;
    /**
     * Latest fix from onLocationChanged; the locate button does nothing until this is set.
     */
    private AMapLocation mAmapLocation;

    private static final String LOG_TAG = ActAllCarsLoc.class.getName();

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.act_allcars_loc);
        mMapView = (MapView)findViewById(R.id.amap_allcars_loc);
        // The MapView must receive the Activity's lifecycle calls, starting with onCreate here, as
        // the overrides below forward them.
        mMapView.onCreate(savedBundle);

        // tryToDownLoadDataFromServer later assigns the cached list, possibly null, to mJsonArray,
        // so this value and the recovered one last only until then.
        mJsonArray = (JSONArray)IntentHelper.getObjectForKey("intent_car_info_json");
        tryToRecoverData(savedBundle);
        mCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
        mCenterImageView = (ImageView)findViewById(R.id.amap_center_marker);
        mLocateImgView = (ImageView)findViewById(R.id.amap_locate);
        // The handler must exist before the download starts, because both the cache path and the
        // worker thread post to it.
        initHandler();
        tryToDownLoadDataFromServer();
    }

    /**
     * Restores the list saved by onSaveInstanceState; a malformed string is only printed and
     * leaves mJsonArray as it was.
     */
    private void tryToRecoverData(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(JSON_ARRAY)) {
            String t_string = savedInstanceState.getString(JSON_ARRAY);
            try {
                mJsonArray = new JSONArray(t_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        mMapView.onSaveInstanceState(outState);
        // Only a non-null list is saved, so the containsKey check in tryToRecoverData fails when
        // there was none.
        if (mJsonArray != null) {
            outState.putString(JSON_ARRAY, mJsonArray.toString());
        }
    }

    private void initHandler() {

        // Created on the main thread during onCreate, so messages from the worker thread are
        // handled on the UI thread, where views and the map may be touched.
        mHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg){

                    switch (msg.what) {
                        default:
                            break;
                        // Both a timeout and any other download failure arrive here: msg.obj holds
                        // the toast text, and then the screen closes.
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            Toast.makeText(ActAllCarsLoc.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                            ActAllCarsLoc.this.finish();
                            break;
                        case HandlerMsgType.GET_CARS_LIST_FORAMAP:
                            // A cancel has already called finish, so the flag is cleared and the
                            // result is neither cached nor drawn; the return also skips the dialog
                            // dismissal below.
                            if (mIsUserCancelled) { //user cancel this Dialog
                                mIsUserCancelled = false;
                                return;
                            }
                            mJsonArray = (JSONArray) msg.obj;
                            // Caching under this key lets later visits skip the network in
                            // tryToDownLoadDataFromServer.
                            DataCache.getInstance().cacheData("CAR_INFO_FOR_AMAP", mJsonArray);
                            initMap();
                            break;
                    }

                    // Dismisses the loading dialog after either outcome; on the cache path no
                    // dialog was shown, so mDialog is still null.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }

            }
        };
    }

    /**
     * Prefers the process-wide cache and posts a cached list to the handler, so initMap runs along
     * the same path as after a download. Otherwise it needs a position and a network connection,
     * shows the loading dialog and posts the server's answer from a worker thread.
     */
    private void tryToDownLoadDataFromServer() {
        mJsonArray = (JSONArray)DataCache.getInstance().getCachedData("CAR_INFO_FOR_AMAP");
        if (mJsonArray != null) {
            Message msg = new Message();
            msg.what = HandlerMsgType.GET_CARS_LIST_FORAMAP;
            msg.obj = mJsonArray;
            // sendMessage only queues the message, so initMap runs after onCreate returns, not
            // inside it.
            if (mHandler != null)
                mHandler.sendMessage(msg);
            else
                CustomLog.error(LOG_TAG, "mHandler is null");

        } else {
            mLatLngPair = AmapGps.getInstance().getLatLngPair();
            if (mLatLngPair == null) {
                CustomLog.error(LOG_TAG, "mLatLngPair is null, get gps info from shareprefrence");
                // Falls back to the last fix saved by onLocationChanged, or to fixed default
                // coordinates when none was ever stored.
                SharedPreferences t_preference = getSharedPreferences(AmapGps.GPS_PREFRENCE, Context.MODE_PRIVATE);
                String t_longitude = t_preference.getString(AmapGps.LONGITUDE, "114.0623080000");
                String t_latitude = t_preference.getString(AmapGps.LATITUDE, "22.5419024337");

                // Arguments go latitude first, then longitude, the same order onLocationChanged
                // uses.
                mLatLngPair = new LatLngPair(Double.parseDouble(t_latitude), Double.parseDouble(t_longitude));
            }

            if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
                // With no connection only a toast appears; no dialog, request or message follows,
                // so initMap never runs.
                Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            } else {
                popupLoadingDialog();
                Thread t_thread = new Thread(new Runnable() {
                    public void run() {
                        Message msg = new Message();

                        try {
                            HttpParams httpParams = new BasicHttpParams();
                            // Timeouts in milliseconds: 1000 to obtain a connection from the
                            // manager, 3000 to connect and 20000 of read inactivity.
                            ConnManagerParams.setTimeout(httpParams, 1000);
                            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            HttpConnectionParams.setSoTimeout(httpParams, 20000);
                            HttpClient httpClient = new DefaultHttpClient(httpParams);
                            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                            // Coordinates are sent as decimal strings built by string
                            // concatenation.
                            nameValuePairList.add(new BasicNameValuePair("lat", "" + mLatLngPair.getGeoLat()));
                            nameValuePairList.add(new BasicNameValuePair("lng", "" + mLatLngPair.getGeoLng()));
                            HttpPost httpPost = new HttpPost("https://www.appserver.example/app.php/Car/doGetCarList/");
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));
                            HttpResponse response = httpClient.execute(httpPost);
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                            String t_dataStr = CustomHandleJson.getStringFromBufferReader(bufferedReader).toString();
                            msg.what = HandlerMsgType.GET_CARS_LIST_FORAMAP;
                            // The body must parse as a top-level JSON array; anything else throws
                            // JSONException and is treated as a failure.
                            msg.obj = new JSONArray(t_dataStr);
                        } catch (SocketTimeoutException e) {
                            msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            msg.obj = "网络连接超时，请稍后重试";
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomLog.error(LOG_TAG, "error in loading json data");
                            msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            msg.obj = "网络连接超时，请稍后重试";
                        }

                        if (mHandler != null)
                            mHandler.sendMessage(msg);
                        else
                            CustomLog.error(LOG_TAG, "mHandler is null");
                    }
                });

                t_thread.start();
            }
        }
    }

    /**
     * Modal loading dialog: a touch outside does not close it, but back does, which sets
     * mIsUserCancelled and finishes the Activity while the request may still be running.
     */
    private void popupLoadingDialog() {
            LinearLayout t_viewContent = new CreateDialogContent().createContent(this, "正在加载网络数据...");
            mDialog = new Dialog(this, R.style.FullHeightDialog);
            mDialog.setContentView(t_viewContent);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mIsUserCancelled = true;
                    ActAllCarsLoc.this.finish();
                }
            });
            mDialog.show();
    }

    /**
     * Runs from the handler each time a list arrives; the map and its UiSettings are fetched only
     * on the first call.
     */
    private void initMap() {
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            mUiSettings = mAmap.getUiSettings();
        }

        mAmap.setMyLocationRotateAngle(180);
        // Once the location layer is enabled below, the map calls this Activity's activate and
        // deactivate to start and stop fixes.
        mAmap.setLocationSource(this);// 设置定位监听
        mUiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mAmap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        initMapListener();
        addMarkersToMap();
    }

    private void initMapListener() {
        mAmap.setOnMapLoadedListener(this);
        mAmap.setOnCameraChangeListener(this);
        mAmap.setOnMarkerClickListener(this);
        mAmap.setOnInfoWindowClickListener(this);
        mAmap.setInfoWindowAdapter(this);
        mAmap.setOnMapClickListener(this);
        mCenterAnimation.setAnimationListener(this);
        mLocateImgView.setOnClickListener(this);
    }

    /**
     * Adds one marker per car; an entry whose lat or lng is missing throws JSONException, which is
     * printed, and that entry is skipped.
     */
    private void addMarkersToMap() {
        if (mJsonArray == null) {
            return;
        }
        for (int i = 0; i < mJsonArray.length(); i++) {
            try {
                JSONObject t_JObj = mJsonArray.getJSONObject(i);
                double lat = Double.parseDouble(t_JObj.getString("lat"));
                double lng = Double.parseDouble(t_JObj.getString("lng"));
                LatLng latlng = new LatLng(lat, lng);
                MarkerOptions markerOption = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(latlng)
                        .draggable(false)
                        .period(50);

                // An is_auto value of "1" selects the automatic-gearbox icon; any other value
                // selects the manual one.
                if (CustomHandleJson.getJsonString(t_JObj, "is_auto", LOG_TAG).equals("1")) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_auto));
                } else {
                    markerOption.icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.amap_not_auto));
                }
                markerOption.title("default");
                Marker marker = mAmap.addMarker(markerOption);
                // The car's JSONObject is attached to the marker, and getInfoWindow and
                // onInfoWindowClick read it back.
                marker.setObject(t_JObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        // Stops location updates and dismisses any dialog still showing, so the dialog does not
        // outlive its window.
        super.onDestroy();
        mMapView.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.destroy();
        }
        mLocationManager = null;

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Fixes are handled only by the AMapLocation overload below; these inherited callbacks are
     * left empty.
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

    /**
     * location changed listener
     * */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null) {
            mAmapLocation = aLocation;
            // Each fix updates the shared AmapGps position and the stored preferences, which
            // tryToDownLoadDataFromServer reads as fallbacks, and is then forwarded to the map's
            // location layer.
            AmapGps.getInstance().setLatLngPair(new LatLngPair(aLocation.getLatitude(), aLocation.getLongitude()));
            getSharedPreferences(AmapGps.GPS_PREFRENCE, Context.MODE_PRIVATE).edit()
                    .putString(AmapGps.LATITUDE, "" + aLocation.getLatitude())
                    .putString(AmapGps.LONGITUDE, "" + aLocation.getLongitude()).apply();
            if (mLocationChangeListener != null) {
                mLocationChangeListener.onLocationChanged(aLocation);
            }
        }
    }

    /**
     * activate location listener
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mLocationChangeListener = listener;
        // Repeated activate calls only swap the listener; an existing manager keeps its current
        // request.
        if (mLocationManager == null) {
            mLocationManager = LocationManagerProxy.getInstance(this);
            // 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
            mLocationManager.requestLocationUpdates(
                    LocationProviderProxy.AMapNetwork, 2000, 10, this);
        }
    }
    /**
     * deactivate listener
     */
    @Override
    public void deactivate() {
        // Dropping both the listener and the manager lets a later activate create a new request.
        mLocationChangeListener = null;
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.destory();
        }
        mLocationManager = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default handling, which shows this marker's info
        // window.
        mCurrentMarker = marker;
        return false;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Unused, because getInfoWindow always returns a view.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated without a parent, since the map takes ownership of the returned view.
        View t_ret = getLayoutInflater().inflate(R.layout.amap_custom_info_window, null);
        String img_url = null;
        JSONObject t_car = (JSONObject)marker.getObject();
        try {
            JSONObject t_cover = t_car.getJSONObject("cover");
            // list_pic is a path appended to the server host; if cover or list_pic is missing,
            // img_url stays null and null is passed to the downloader.
            img_url = "http://www.appserver.example" + t_cover.getString("list_pic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalImg_url = img_url;
        final ImageView t_img = (ImageView)t_ret.findViewById(R.id.amap_car_thumbnail);
        // the window shows at once; the thumbnail is set on the UI thread once downloaded
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap t_bitmap = ImageDownLoader.loadImageFromNetwork(finalImg_url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        t_img.setImageBitmap(t_bitmap);
                    }
                });
            }
        }).start();
        try {
            TextView t_brandView = (TextView)t_ret.findViewById(R.id.amap_car_brand);
            t_brandView.setText(t_car.getString("brand"));

            String t_isauto = null;
            // getString throws when is_auto is missing, which skips the price and gearbox fields
            // while the brand set above stays.
            if (t_car.getString("is_auto").equals("1")) {
                t_isauto = "自动档";
            } else {
                t_isauto = "手动档";
            }

            TextView t_priceView = (TextView)t_ret.findViewById(R.id.amap_car_price);
            // price_day is shown as it stands, followed by a per-day suffix.
            t_priceView.setText(t_car.getString("price_day") + "￥/天");

            TextView t_autoView = (TextView)t_ret.findViewById(R.id.amap_iscar_auto);
            t_autoView.setText(t_isauto);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return t_ret;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The car is handed over through IntentHelper, under the same key this screen reads in
        // onCreate, instead of as an Intent extra.
        JSONObject t_jobject = (JSONObject)marker.getObject();
        IntentHelper.addObjectForKey("intent_car_info_json", t_jobject);
        Intent t_intent = new Intent(this, ActCarDetailPage.class);
        startActivity(t_intent);
    }

    @Override
    public void onMapLoaded() {
        // Once the tiles have loaded, the center marker animation starts and the camera zooms to
        // level 16.
        mCenterImageView.startAnimation(mCenterAnimation);
        mAmap.animateCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Replays the center marker animation after each camera move ends.
        mCenterImageView.startAnimation(mCenterAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mCenterImageView.setImageResource(R.mipmap.amap_penguin);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mCenterImageView.setImageResource(R.mipmap.amap_penguin);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            default:
                break;
            case R.id.amap_locate:
                if (mAmapLocation != null) {
                    // Moves the camera to the last fix and keeps the current zoom.
                    mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAmapLocation.getLatitude(), mAmapLocation.getLongitude())));
                }
            break;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the map closes the info window of the last clicked marker, if there is one.
        if (mCurrentMarker != null) {
            mCurrentMarker.hideInfoWindow();
        }
    }
}
