/* Stand-in for the AMap 3D map SDK (com.amap.api.maps): keeps the camera and the markers, reports camera moves
   and converts screen points to LatLng by Web Mercator (256 px tiles) around the camera target. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * moveCamera replaces the camera and fires both change callbacks at once; click, called by
 * MapView, projects the camera target to Web Mercator world pixels, offsets them by the tap's
 * distance from the view centre and projects back, with latitude clamped to ±85°.
 */
public final class AMap {
    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.9087, 116.3975), 10, 0, 0);
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnCameraChangeListener cameraListener;

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        longClickListener = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    void click(float x, float y, boolean longPress) {
        double world = 256 * Math.pow(2, camera.zoom);
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, camera.target.latitude))));
        double wx = (camera.target.longitude + 180) / 360 * world + x - view.getWidth() / 2.0;
        double wy = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world + y - view.getHeight() / 2.0;
        LatLng point = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world)))), wx / world * 360 - 180);
        if (longPress && longClickListener != null) {
            longClickListener.onMapLongClick(point);
        } else if (!longPress && clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }
}
