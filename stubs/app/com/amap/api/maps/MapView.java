/*
 * Stand-in for the map SDK's MapView (com.amap.api.maps): a plain view that draws no map. It lists
 * its AMap's markers, one line each with the marker's title (its position when it has none), and
 * the info window of the marker last tapped below its line. Tapping a line is a marker click,
 * tapping elsewhere a map click.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends LinearLayout {
	private static final String CAMERA = "com.amap.api.maps.MapView.camera";
	private final AMap mMap;
	private boolean mLoaded;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mMap = new AMap(this);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.clickMap();
			}
		});
	}

	public AMap getMap() {
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
		double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA);
		if (camera != null) {
			mMap.mCamera = new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = mMap.getCameraPosition();
		outState.putDoubleArray(CAMERA, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
	}

	/** Nothing is drawn continuously, so there is nothing to pause. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.destroy();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!mLoaded) {
			mLoaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					mMap.loaded();
				}
			});
		}
	}

	void refresh() {
		removeAllViews();
		for (final Marker marker : mMap.mMarkers) {
			TextView line = new TextView(getContext());
			line.setText(marker.getTitle() != null ? marker.getTitle() : String.valueOf(marker.getPosition()));
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.clickMarker(marker);
				}
			});
			addView(line);
			if (marker == mMap.mInfoMarker) {
				addView(mMap.mInfoWindow);
			}
		}
	}
}
