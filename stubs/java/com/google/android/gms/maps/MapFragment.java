// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment (Play services is not available here).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/** A map without tiles: its view names the markers and the camera position of its GoogleMap. */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private TextView view;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        view.setTextColor(Color.DKGRAY);
        map.setOnChange(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        show();
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setOnChange(null);
        view = null;
        super.onDestroyView();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Marker m : map.getMarkers()) {
            text.append(String.format(Locale.US, "\u25BC %.5f, %.5f\n", m.getPosition().latitude, m.getPosition().longitude));
        }
        // In this stub, getCameraPosition stays null until animateCamera is first called, so the
        // zoom line only appears after a camera move; Play services' GoogleMap always reports a
        // camera position.
        if (map.getCameraPosition() != null && map.getCameraPosition().target != null) {
            text.append(String.format(Locale.US, "zoom %.0f", map.getCameraPosition().zoom));
        }
        view.setText(text.toString().trim());
    }
}
