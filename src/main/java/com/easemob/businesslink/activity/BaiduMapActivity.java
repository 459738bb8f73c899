/*
 * Works in two modes, chosen by whether the intent has latitude. View mode shows the given address
 * and coordinates and hides send. Pick mode disables send, then takes the newest last-known fix
 * from any enabled provider, or else requests one network or GPS update. It resolves an address on
 * a worker thread, and only then enables send.
 */
package com.easemob.businesslink.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SMTLog;

import java.util.List;
import java.util.Locale;

/**
 * 位置界面（不带地图引擎）：
 * 带 latitude/longitude/address 时显示这个位置（聊天里点击位置消息）；
 * 不带时取当前位置，点发送返回RESULT_OK，带回 latitude、longitude、address。
 */
public class BaiduMapActivity extends BaseActivity {
	private static final String TAG = "BaiduMapActivity";
	/** 地图所在处，这里显示地址和经纬度 */
	private TextView mapView;
	private View sendButton;
	private LocationManager locationManager;
	private double latitude;
	private double longitude;
	private String address;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			located(location);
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
	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_baidumap;
	}

	@Override
	protected void findViewById() {
		mapView = (TextView) findViewById(R.id.bmapView);
		sendButton = findViewById(R.id.btn_location_send);
	}

	@Override
	protected void setUpView() {
		sendButton.setOnClickListener(this);
		// Only latitude is tested; longitude defaults to 0 when missing.
		if (getIntent().hasExtra("latitude")) {
			latitude = getIntent().getDoubleExtra("latitude", 0);
			longitude = getIntent().getDoubleExtra("longitude", 0);
			address = getIntent().getStringExtra("address");
			sendButton.setVisibility(View.GONE);
			show();
			return;
		}
		// 发送位置：取最近一次定位，没有则请求一次
		sendButton.setEnabled(false);
		mapView.setText(R.string.locating);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			// getProviders(true) lists only enabled providers. The loop keeps the fix with the
			// largest getTime, so a network fix from 10 s ago wins over a GPS fix from 5 min ago.
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			if (last != null) {
				located(last);
			} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Network is tried before GPS. Callbacks arrive on the main looper, so located
				// runs on the UI thread.
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
			} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
			} else {
				mapView.setText(R.string.unable_to_get_position);
			}
		} catch (SecurityException e) {
			SMTLog.e(TAG, e.getMessage());
			mapView.setText(R.string.unable_to_get_position);
		}
	}

	@Override
	protected void loadAndShowData() {
	}

	/** 得到当前位置：在后台线程把坐标解析成地址，解析不了用坐标代替 */
	private void located(final Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Geocoding can block on the network, so it runs off the UI thread. The coordinates are
		// stored first, so they are ready even if geocoding fails.
		new Thread(new Runnable() {
			public void run() {
				String found = null;
				try {
					if (Geocoder.isPresent()) {
						List<Address> list = new Geocoder(BaiduMapActivity.this, Locale.getDefault()).getFromLocation(
								latitude, longitude, 1);
						if (list != null && !list.isEmpty()) {
							Address a = list.get(0);
							StringBuilder sb = new StringBuilder();
							// getMaxAddressLineIndex is inclusive, hence <=. Lines are joined
							// without a separator, and -1 means no lines, which leaves nothing for
							// found and triggers the fallback below.
							for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
								sb.append(a.getAddressLine(i));
							}
							found = sb.toString();
						}
					}
				} catch (Exception e) {
					SMTLog.e(TAG, e.getMessage());
				}
				// The fallback is the coordinates, e.g. 39.9,116.4.
				address = found != null && found.length() > 0 ? found : latitude + "," + longitude;
				runOnUiThread(new Runnable() {
					public void run() {
						show();
						// Send is enabled only after address is set, so a sent result always
						// carries an address.
						sendButton.setEnabled(true);
					}
				});
			}
		}).start();
	}

	private void show() {
		// An address of Road 1 at 1.5,2.5 shows two lines: the address, then 1.5,2.5. A null
		// address shows only the coordinates.
		mapView.setText((address == null ? "" : address + "\n") + latitude + "," + longitude);
	}

	@Override
	protected void onClickEvent(View v) {
		if (v.getId() == R.id.btn_location_send) {
			setResult(RESULT_OK, new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude)
					.putExtra("address", address));
			finish();
		}
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			// Removes a pending single update so it cannot call back after the activity is gone.
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
}
