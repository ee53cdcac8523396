package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Turns a position into a postal address with the platform Geocoder; when it has none (no
 * service, no network, nothing found) the result is the coordinates as "lat, lon".
 */
public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

    public interface ReverseGeocodingListener {
        void onCompletion(String result);
    }

    private final Context context;
    private final ReverseGeocodingListener listener;

    public ReverseGeocodingTask(Context context, ReverseGeocodingListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(LatLng... positions) {
        LatLng position = positions[0];
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(position.latitude, position.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        String line = address.getAddressLine(i);
                        if (line != null && line.length() > 0) {
                            text.append(text.length() > 0 ? ", " : "").append(line);
                        }
                    }
                    if (text.length() > 0) {
                        return text.toString();
                    }
                }
            } catch (Exception e) {
                Log.w("ReverseGeocodingTask", "geocoder failed", e);
            }
        }
        return String.format(Locale.US, "%.6f, %.6f", position.latitude, position.longitude);
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onCompletion(result);
    }
}
