package in.quasafen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;

/**
 * {@link NecessaryTaskMixin} for the screens after set-up. Besides the shared tasks it binds the
 * XMPP service while the activity is started, and while the user has a soulmate it shares the
 * user's location with the server (/user/location), where the soulmate's sync picks it up.
 */
public class LocationNecessaryTaskMixin extends NecessaryTaskMixin {
	private static final String TAG = LogUtils.makeLogTag(LocationNecessaryTaskMixin.class);

	/**
	 * Location updates are asked for no more often than this, and only after this many metres.
	 */
	static final long LOCATION_MIN_TIME_MILLIS = 15 * 60 * 1000;
	static final float LOCATION_MIN_DISTANCE_METERS = 100;

	private Activity mActivity;
	private String mSoulmateJId;
	private boolean isListeningForLocation = false;
	private boolean isLocationDialogShown = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			sendLocation(location);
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
	public <T extends Activity & NecessaryTaskActivity> void onStart(T activity) {
		super.onStart(activity);
		mActivity = activity;
		connectToBackend(activity);
		updateLocationListening();
	}

	@Override
	public <T extends Activity & NecessaryTaskActivity> void onStop(T activity) {
		stopLocationListening();
		mActivity = null;
		super.onStop(activity);
	}

	/**
	 * The soulmate's jid, or null or empty when there is none; location is shared only while there
	 * is one.
	 */
	public void setSoulmateJId(String soulmateJId) {
		mSoulmateJId = soulmateJId;
		updateLocationListening();
	}

	/**
	 * Asks the user, once per screen, to turn location on when there is a soulmate to share it with
	 * and every location provider is off.
	 */
	public void showDialog() {
		if (mActivity == null || mActivity.isFinishing() || isLocationDialogShown
				|| TextUtils.isEmpty(mSoulmateJId) || isLocationEnabled(mActivity)) {
			return;
		}
		isLocationDialogShown = true;
		final Activity activity = mActivity;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_location_dialog_title)
				.setMessage(R.string.app_location_dialog_message)
				.setPositiveButton(R.string.app_location_dialog_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.app_location_dialog_cancel, null)
				.show();
	}

	private static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void updateLocationListening() {
		if (mActivity != null && !TextUtils.isEmpty(mSoulmateJId)) {
			startLocationListening();
		} else {
			stopLocationListening();
		}
	}

	private void startLocationListening() {
		if (isListeningForLocation
				|| ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location lastKnown = null;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (lm.getAllProviders().contains(provider)) {
				lm.requestLocationUpdates(provider, LOCATION_MIN_TIME_MILLIS, LOCATION_MIN_DISTANCE_METERS,
						mLocationListener);
				isListeningForLocation = true;
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
					lastKnown = location;
				}
			}
		}
		LogUtils.LOGD(TAG, "location listening:" + isListeningForLocation);
		if (lastKnown != null) {
			sendLocation(lastKnown);
		}
	}

	private void stopLocationListening() {
		if (isListeningForLocation && mActivity != null) {
			((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
		}
		isListeningForLocation = false;
	}

	/**
	 * The server keeps the timestamp in seconds; the soulmate's sync turns it back into
	 * milliseconds.
	 */
	private void sendLocation(Location location) {
		if (mActivity == null || TextUtils.isEmpty(mSoulmateJId)) {
			return;
		}
		LogUtils.LOGD(TAG, "sendLocation:" + location.getLatitude() + "," + location.getLongitude());
		VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(mActivity,
				new Response.Listener<Object>() {
					@Override
					public void onResponse(Object response) {
						LogUtils.LOGD(TAG, "sendLocation response:" + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.LOGD(TAG, "sendLocation error:" + error);
					}
				});
		volleyServiceSocket.sendUserLocation(String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()), String.valueOf(location.getTime() / 1000));
		volleyServiceSocket.processVolleyServiceRequest();
	}
}
