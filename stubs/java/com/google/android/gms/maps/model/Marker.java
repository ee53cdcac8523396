// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Play services is not available here).
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap. */
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
