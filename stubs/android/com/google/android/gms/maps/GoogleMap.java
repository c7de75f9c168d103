// Stand-in for Google Maps' GoogleMap: keeps markers, polylines, camera and map type where a run can read them,
// draws them on a plain view (Web Mercator, no tiles), and lets a run tap markers, info windows and the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final int TILE_DP = 256;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private int nextId;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private MapView view;

    GoogleMap() {
    }

    /** The view a SupportMapFragment shows; made anew for each fragment view. */
    View createView(Context context) {
        view = new MapView(context, this);
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, "m" + nextId++, options);
        markers.add(m);
        refresh();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, "pl" + nextId++, options);
        polylines.add(p);
        refresh();
        return p;
    }

    /** Not in the real API: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Not in the real API: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Not in the real API: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Used by Marker: opens the info window of one marker (null closes it). */
    public void setInfoWindowMarker(Marker marker) {
        infoWindowMarker = marker;
        refresh();
    }

    /** Used by Marker and Polyline to take themselves off the map. */
    public void removeShape(Object shape) {
        if (markers.remove(shape) | polylines.remove(shape)) refresh();
    }

    /** Used by Marker and Polyline after a change, to redraw the map view. */
    public void refresh() {
        if (view != null) view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : 0, h = view != null && view.getHeight() > 0 ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        if (w == 0 || h == 0) {
            // not laid out yet: assume the map fills the screen
            w = view != null ? view.getResources().getDisplayMetrics().widthPixels : 360;
            h = view != null ? view.getResources().getDisplayMetrics().heightPixels : 640;
        }
        CameraPosition p = update.move.apply(camera, w, h, density);
        camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
        refresh();
    }

    /** Moves at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Not in the real API: a tap on a marker. The listener is asked first; when it does not
     * consume the tap, the map opens the marker's info window and centres on it, as the real map does.
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Not in the real API: a tap on the map away from markers; it closes the open info window. */
    public void clickMap(LatLng point) {
        setInfoWindowMarker(null);
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Not in the real API: a tap on the open info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    // Web Mercator: x and y as fractions of the world square, y growing southwards.
    static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static final class MapView extends FrameLayout {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = getResources().getDisplayMetrics().density;
            setWillNotDraw(false);
            setClickable(true);
        }

        private double world() {
            return TILE_DP * density * Math.pow(2, map.camera.zoom);
        }

        private float[] toScreen(LatLng p) {
            double world = world();
            return new float[]{(float) ((worldX(p.longitude) - worldX(map.camera.target.longitude)) * world + getWidth() / 2.0),
                    (float) ((worldY(p.latitude) - worldY(map.camera.target.latitude)) * world + getHeight() / 2.0)};
        }

        private Bitmap icon(Marker m) {
            BitmapDescriptor d = m.getIcon();
            if (d == null || d.getBitmap() != null) return d == null ? null : d.getBitmap();
            return d.getResourceId() != 0 ? BitmapFactory.decodeResource(getResources(), d.getResourceId()) : null;
        }

        private List<Marker> byZ() {
            List<Marker> sorted = new ArrayList<>(map.markers);
            Collections.sort(sorted, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
            return sorted;
        }

        /** Screen box of a marker: left, top, right, bottom. */
        private float[] box(Marker m) {
            float[] p = toScreen(m.getPosition());
            Bitmap b = icon(m);
            float w = b != null ? b.getWidth() : 24 * density, h = b != null ? b.getHeight() : 36 * density;
            float l = p[0] - m.getAnchorU() * w, t = p[1] - m.getAnchorV() * h;
            return new float[]{l, t, l + w, t + h};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(map.mapType == MAP_TYPE_SATELLITE || map.mapType == MAP_TYPE_HYBRID ? 0xff3d4f35 : 0xffeae6df);
            List<Polyline> lines = new ArrayList<>(map.polylines);
            Collections.sort(lines, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (Polyline l : lines) {
                if (!l.isVisible() || l.getPoints().size() < 2) continue;
                Path path = new Path();
                for (LatLng p : l.getPoints()) {
                    float[] s = toScreen(p);
                    if (path.isEmpty()) path.moveTo(s[0], s[1]); else path.lineTo(s[0], s[1]);
                }
                paint.setColor(l.getColor());
                paint.setStrokeWidth(l.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker m : byZ()) {
                if (!m.isVisible()) continue;
                float[] b = box(m);
                Bitmap bm = icon(m);
                if (bm != null) {
                    canvas.drawBitmap(bm, b[0], b[1], paint);
                } else {
                    BitmapDescriptor d = m.getIcon();
                    paint.setColor(Color.HSVToColor(new float[]{d != null && d.getHue() >= 0 ? d.getHue() : 0f, 0.85f, 0.9f}));
                    float r = (b[2] - b[0]) / 2;
                    canvas.drawCircle(b[0] + r, b[1] + r, r, paint);
                    canvas.drawRect(b[0] + r - r / 4, b[1] + r, b[0] + r + r / 4, b[3], paint);
                }
            }
            Marker open = map.infoWindowMarker;
            if (open != null && open.isVisible()) {
                float[] b = box(open);
                paint.setTextSize(14 * density);
                String text = open.getSnippet() != null ? open.getTitle() + " - " + open.getSnippet() : open.getTitle();
                float tw = paint.measureText(text), pad = 8 * density, cx = (b[0] + b[2]) / 2;
                paint.setColor(Color.WHITE);
                canvas.drawRect(cx - tw / 2 - pad, b[1] - 2 * pad - paint.getTextSize(), cx + tw / 2 + pad, b[1], paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(text, cx - tw / 2, b[1] - pad, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            List<Marker> sorted = byZ();
            for (int i = sorted.size() - 1; i >= 0; i--) {
                Marker m = sorted.get(i);
                float[] b = box(m);
                if (m.isVisible() && e.getX() >= b[0] && e.getX() <= b[2] && e.getY() >= b[1] && e.getY() <= b[3]) {
                    map.clickMarker(m);
                    return true;
                }
            }
            double world = world();
            double x = worldX(map.camera.target.longitude) + (e.getX() - getWidth() / 2.0) / world;
            double y = worldY(map.camera.target.latitude) + (e.getY() - getHeight() / 2.0) / world;
            map.clickMap(new LatLng(latOf(y), x * 360 - 180));
            return true;
        }
    }
}
