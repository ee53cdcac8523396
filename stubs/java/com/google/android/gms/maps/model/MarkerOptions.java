// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (Play services is not available here).
package com.google.android.gms.maps.model;

/** What a marker is made from. */
public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
