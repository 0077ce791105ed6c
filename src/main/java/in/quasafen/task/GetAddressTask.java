/*
 * Turns a latitude and longitude into a one-line address off the main thread and hands it to a
 * callback on the main thread. The caller passes latitude then longitude to execute. The callback
 * receives either the formatted address or a fixed error text, unless setRunning(false) or
 * detach() came before the result.
 */
package in.quasafen.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import in.quasafen.utils.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<Double, Void, String> {
    private static final String TAG = LogUtils.makeLogTag(GetAddressTask.class);
    Context mContext;
    /**
     * Set true in onPreExecute. Clearing it with setRunning(false) stops onPostExecute from
     * delivering.
     */
    boolean running;
    GetAddressTaskCallback mGetAddressTaskCallback;

    public GetAddressTask(Context mContext,GetAddressTaskCallback getAddressTaskCallback) {
        super();
        this.mContext = mContext;
        this.mGetAddressTaskCallback = getAddressTaskCallback;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;

    }

    @Override
    protected String doInBackground(Double... params) {

        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        String locationName = "";

        List<Address> currentAddress = null;

        try {
            LogUtils.LOGD(TAG,"lat:"+params[0]+"long:"+params[1]);
            // At most one match is requested, so only the first address is ever used.
            currentAddress = geocoder.getFromLocation(params[0], params[1], 1);

        } catch (IOException e) {
            Log.e("LocationSampleActivity",
                    "IO Exception in getFromLocation()");
            e.printStackTrace();
            // Both exception paths return the same text as an empty result, so the callback cannot
            // tell the failures apart.
            return ("Error trying to get address");
        } catch (IllegalArgumentException e) {
            String errorString = "Illegal arguments "
                    + Double.toString(params[0]) + " , "
                    + Double.toString(params[1])
                    + " passed to address service";
            Log.e("LocationSampleActivity", errorString);
            e.printStackTrace();
            return ("Error trying to get address");

        }

        if (currentAddress != null && currentAddress.size() > 0) {
            Address address = currentAddress.get(0);

            // Joins three parts with ", ": the first address line, or an empty string when the
            // address has no lines (max index -1), then locality and country. A missing locality
            // or country is written by String.format as the text null.
            locationName = String.format(
                    "%s, %s, %s",
                    // If there's a street address, add it
                    address.getMaxAddressLineIndex() >= 0 ? address
                            .getAddressLine(0) : "",
                    // Locality is usually a city
                    address.getLocality(),
                    // generate country name from the country code
                    address.getCountryName());

        } else{
            locationName = "Error trying to get address";
        }
        return locationName;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(String locationName) {
        super.onPostExecute(locationName);
        if (this.running) {
            if (this.mGetAddressTaskCallback != null) {
                this.mGetAddressTaskCallback.setLocationName(locationName);
            }
        }
    }
    /**
     * Clearing the callback drops the pending result, since onPostExecute skips delivery when it
     * is null.
     */
    public void detach() {
        this.mGetAddressTaskCallback = null;
    }
    public interface GetAddressTaskCallback {
        public void setLocationName(String locationName);
    }
}
