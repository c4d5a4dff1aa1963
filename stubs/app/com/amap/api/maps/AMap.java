/*
 * Stand-in for the map SDK's AMap (com.amap.api.maps): the map behind a MapView. It keeps its
 * markers, camera and listeners and calls them as a map does: loaded once the view is laid out,
 * camera callbacks when the camera moves, a marker click when a marker's line in the MapView is
 * tapped (then the info window from the InfoWindowAdapter, whose tap is an info-window click), a
 * map click when the MapView elsewhere is tapped, and its LocationSource activated while its
 * location layer is enabled.
 */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	/** Locate once and move the camera to the first fix. */
	public static final int LOCATION_TYPE_LOCATE = 1;

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	final List<Marker> mMarkers = new ArrayList<Marker>();
	Marker mInfoMarker;
	View mInfoWindow;
	/** Opens on Beijing, zoom 10, until the camera is moved. */
	CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);

	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private int mMyLocationType = LOCATION_TYPE_LOCATE;
	private boolean mLocated;
	private OnMapLoadedListener mOnMapLoadedListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapClickListener mOnMapClickListener;

	private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null && (!mLocated || mMyLocationType != LOCATION_TYPE_LOCATE)) {
				mLocated = true;
				animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	};

	AMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/** The plain MapView draws no location arrow to turn. */
	public void setMyLocationRotateAngle(float angle) {
	}

	public void setLocationSource(LocationSource source) {
		mLocationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		if (mLocationSource != null) {
			if (enabled) {
				mLocationSource.activate(mMyLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
	}

	public void setMyLocationType(int type) {
		mMyLocationType = type;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mOnMapLoadedListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		mView.refresh();
		return marker;
	}

	/** For Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (mInfoMarker == marker) {
			mInfoMarker = null;
			mInfoWindow = null;
			mView.refresh();
		}
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : mCamera.target;
		float zoom = Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom;
		mCamera = new CameraPosition(target, zoom);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
			mOnCameraChangeListener.onCameraChangeFinish(mCamera);
		}
	}

	/** The move ends after the current message, as an animation would. */
	public void animateCamera(final CameraUpdate update) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				moveCamera(update);
			}
		});
	}

	void loaded() {
		if (mOnMapLoadedListener != null) {
			mOnMapLoadedListener.onMapLoaded();
		}
	}

	void clickMap() {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(mCamera.target);
		}
	}

	void clickMarker(final Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		if (marker.getTitle() == null) {
			return;
		}
		View window = null;
		if (mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView title = new TextView(mView.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mInfoMarker = marker;
		mInfoWindow = window;
		mView.refresh();
	}

	void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		setMyLocationEnabled(false);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** true: handled, no info window */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}
}
