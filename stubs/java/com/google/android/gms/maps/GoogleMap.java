// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (Play services is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the markers and the camera of a MapFragment, which shows them. */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera;
    private Runnable onChange;

    GoogleMap() {
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The markers now on the map (not in Play services' API; for what the fragment shows). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
