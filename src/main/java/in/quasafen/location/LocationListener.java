/*
 * Abstract set of callbacks for location events: each fix, tagged with its LocationType and
 * whether it came from continuous updates, a timed-out request, provider enable, disable or status
 * changes, and unavailable providers.
 */
package in.quasafen.location;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Listener for location updates.
 */
public abstract class LocationListener
{
	/**
	 * isContinuousUpdate tells a one-shot fix apart from one that arrived during continuous
	 * updates.
	 */
	public abstract void onLocationUpdate(Location location, LocationProvider.LocationType type, boolean isContinuousUpdate);

	/**
	 * Called when the location update timeout is exceeded.
	 */
	public abstract void onLocationUpdateTimeoutExceeded(LocationProvider.LocationType type);

	public abstract void onProviderDisabled(String provider);
	public abstract void onProviderEnabled(String provider);
	public abstract void onProviderUnavailable(ArrayList<Integer> errors);
	public abstract void onStatusChanged(String provider, int status, Bundle extras);
}
