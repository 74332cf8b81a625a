// Stand-in for com.google.android.gms.maps.GoogleMap (Play services maps): camera, markers and
// click listeners of a map shown by a MapView. Screen points and positions are related by the Web
// Mercator projection around the camera target (256 dp world width at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps API, moveCamera here takes the zoom as given without clamping it, and
 * setMyLocationEnabled only stores the flag, with no permission check and no location dot.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    MapView view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is accepted here, whereas the Maps API throws
        // IllegalArgumentException.
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    List<Marker> markers() {
        return markers;
    }

    void click(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    void longClick(LatLng point) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(point);
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    /** The position under a point given in dp from the view's centre. */
    LatLng positionAt(double dxDp, double dyDp) {
        double x = worldX(target) + dxDp / worldSize();
        double y = worldY(target) + dyDp / worldSize();
        y = Math.max(0, Math.min(1, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /** {dx, dy} in dp from the view's centre of a position. */
    double[] offsetOf(LatLng position) {
        return new double[]{(worldX(position) - worldX(target)) * worldSize(),
                (worldY(position) - worldY(target)) * worldSize()};
    }

    private static double worldX(LatLng position) {
        return (position.longitude + 180) / 360;
    }

    private static double worldY(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
