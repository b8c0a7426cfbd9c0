// Stand-in for Play services' map renderer behind one com.google.android.gms.maps.GoogleMap (not
// the app's code): it answers IGoogleMapDelegate, keeping the camera, a Web-Mercator projection of a
// 1080x1920 px screen at density 3, the markers, UiSettings and the listeners the app and
// android-maps-utils set, and lets a test act as the user. Camera moves take effect at once; the
// camera listeners hear of them on the main looper.
package standin.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.RemoteException;
import android.view.View;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.model.*;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * Keeps a GoogleMap's camera, markers, UI settings and listeners in memory and runs the listeners
 * the way a user's taps and the renderer would, but draws no tiles or markers. Projections and
 * bounds fits always use the fixed screen size, not the laid-out size of the map view as in Play
 * services.
 */
public final class StandInMap extends StandInMaps.Bag {
    public static final int WIDTH = 1080, HEIGHT = 1920;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    static final int GESTURE = GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE,
            API = GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION,
            DEVELOPER = GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;

    /** One camera change: kind "move" or "animate" (by the app; durationMs -1 = the default) or "user". */
    public static final class Move {
        public final String kind;
        public final CameraPosition to;
        public final int durationMs;
        Move(String kind, CameraPosition to, int durationMs) { this.kind = kind; this.to = to; this.durationMs = durationMs; }
        @Override public String toString() { return kind + " " + to; }
    }

    /** A GoogleMap over the delegate the app's map uses. */
    public final GoogleMap map;
    public final List<Move> moves = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final List<Mark> marks = new ArrayList<>();
    private Mark shown;
    private int ids, reason;
    private boolean pending;
    private final Object ui = new StandInMaps.Bag(IUiSettingsDelegate.class, "CompassEnabled", true, "MyLocationButtonEnabled", true,
            "IndoorLevelPickerEnabled", true, "ScrollGesturesEnabled", true, "ZoomGesturesEnabled", true, "TiltGesturesEnabled", true,
            "RotateGesturesEnabled", true, "ScrollGesturesEnabledDuringRotateOrZoom", true, "MapToolbarEnabled", true) {
        @Override Object call(String n, Object[] a) {
            if (n.equals("setAllGesturesEnabled")) for (String g : new String[] {"Scroll", "Zoom", "Tilt", "Rotate"}) p.put(g + "GesturesEnabled", a[0]);
            return NONE;
        }
    }.proxy;

    StandInMap(CameraPosition start) {
        super(IGoogleMapDelegate.class, "MapType", GoogleMap.MAP_TYPE_NORMAL, "IndoorEnabled", true, "BuildingsEnabled", true);
        if (start != null) camera = start;
        map = new GoogleMap((IGoogleMapDelegate) proxy);
        StandInMaps.add(this);
    }

    // ---- for tests ----
    public CameraPosition camera() { return camera; }
    public LatLngBounds visibleBounds() { return region(camera).latLngBounds; }
    public Point toScreen(LatLng l) { return toScreen(camera, l); }
    /** The markers on the map, oldest first; each equals the app's Marker for it. */
    public List<Marker> markers() {
        List<Marker> r = new ArrayList<>();
        for (Mark k : marks) r.add(k.marker);
        return r;
    }
    public StandInMaps.Icon icon(Marker m) { return mark(m).icon; }
    public Marker infoWindowMarker() { return shown == null ? null : shown.marker; }
    public View infoWindowView() { return shown == null ? null : shown.view; }
    /** key: the setter's name without "set", e.g. OnCameraIdleListener, OnMarkerClickListener, InfoWindowAdapter. */
    public boolean hasListener(String key) { return p.get(key) != null; }
    @Override public Object fire(String key, Object... a) { return super.fire(key, a); }

    /** A tap on a shown marker: its click listener, and unless that returns true, the info window and a centring animation. */
    public boolean clickMarker(Marker m) {
        Mark k = mark(m);
        if (!Boolean.TRUE.equals(k.p.get("Visible"))) throw new IllegalStateException("a hidden marker cannot be tapped");
        if (Boolean.TRUE.equals(fire("OnMarkerClickListener", k.proxy))) return true;
        showInfo(k);
        set(at(camera, (LatLng) k.p.get("Position"), camera.zoom), "animate", -1);
        changed(API);
        return false;
    }

    public void clickInfoWindow(Marker m) {
        Mark k = mark(m);
        if (shown != k) throw new IllegalStateException("the info window of " + k.id + " is not shown");
        fire("OnInfoWindowClickListener", k.proxy);
    }

    /** A tap on the map: closes an open info window, then the map click listener. */
    public void clickMap(LatLng l) {
        Mark k = shown;
        shown = null;
        if (k != null) fire("OnInfoWindowCloseListener", k.proxy);
        fire("OnMapClickListener", l);
    }

    public void longClickMap(LatLng l) { fire("OnMapLongClickListener", l); }

    /** The user drags or pinches the camera to c: move-started (gesture), move, change and idle, at once. */
    public void moveCameraByUser(CameraPosition c) {
        set(c, "user", 0);
        events(GESTURE);
    }

    // ---- the delegate ----
    @Override Object call(String n, Object[] a) {
        switch (n) {
            case "getCameraPosition": return camera;
            // Fixed at 21 and 2 here. Play services gives zoom limits that vary with the map type
            // and the location the camera targets.
            case "getMaxZoomLevel": return MAX_ZOOM;
            case "getMinZoomLevel": return MIN_ZOOM;
            case "moveCamera": move(a[0], "move", 0, null); return null;
            case "animateCamera": move(a[0], "animate", -1, null); return null;
            case "animateCameraWithCallback": move(a[0], "animate", -1, a[1]); return null;
            case "animateCameraWithDurationAndCallback": move(a[0], "animate", (Integer) a[1], a[2]); return null;
            case "addMarker": return new Mark((MarkerOptions) a[0]).proxy;
            case "clear": for (Mark k : new ArrayList<>(marks)) k.remove(); return null;
            case "getUiSettings": return ui;
            case "getProjection": return projection(camera);
            case "setMyLocationEnabled":
                Context c = RuntimeEnvironment.getApplication();
                if ((Boolean) a[0] && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                return NONE;
            case "resetMinMaxZoomPreference": p.remove("MinZoomPreference"); p.remove("MaxZoomPreference"); return null;
            // Play services adds these overlays and returns snapshot bitmaps. Here each of these
            // calls throws UnsupportedOperationException instead.
            case "addPolyline": case "addPolygon": case "addCircle": case "addGroundOverlay": case "addTileOverlay": case "snapshot": case "snapshotForTest":
                throw new UnsupportedOperationException("the stand-in map has no " + n + " (the app does not use it)");
            default: return NONE;
        }
    }

    /** The first render: the camera listeners hear of the starting camera, then the map-loaded callback. */
    void loaded() {
        changed(0);
        StandInMaps.post(() -> fire("OnMapLoadedCallback"));
    }

    private void move(Object w, String kind, int ms, Object cb) {
        set(((Update) ObjectWrapper.unwrap((IObjectWrapper) w)).apply(camera), kind, ms);
        changed(DEVELOPER);
        if (cb != null) StandInMaps.post(() -> {
            try { ((zzc) cb).onFinish(); } catch (RemoteException e) { throw new RuntimeException(e); }
        });
    }

    private void set(CameraPosition c, String kind, int ms) {
        Float lo = (Float) p.get("MinZoomPreference"), hi = (Float) p.get("MaxZoomPreference");
        float z = Math.max(lo == null ? MIN_ZOOM : Math.max(MIN_ZOOM, lo), Math.min(hi == null ? MAX_ZOOM : Math.min(MAX_ZOOM, hi), c.zoom));
        camera = new CameraPosition(c.target, z, c.tilt, c.bearing);
        moves.add(new Move(kind, camera, ms));
    }

    /** Tells the camera listeners once, on the main looper, however many moves came first. */
    private void changed(int why) {
        if (why != 0) reason = why;
        if (pending) return;
        pending = true;
        StandInMaps.post(() -> { pending = false; int r = reason; reason = 0; events(r); });
    }

    private void events(int why) {
        if (why != 0) {
            fire("OnCameraMoveStartedListener", why);
            fire("OnCameraMoveListener");
        }
        fire("OnCameraChangeListener", camera);
        fire("OnCameraIdleListener");
    }

    /** Shows k's info window: the adapter's view if it gives one, else only when k has a title or snippet. */
    private void showInfo(Mark k) {
        zzh ad = (zzh) p.get("InfoWindowAdapter");
        View v = null;
        try {
            if (ad != null) v = ObjectWrapper.unwrap(ad.zzh((zzt) k.proxy)); // getInfoWindow
            if (ad != null && v == null) v = ObjectWrapper.unwrap(ad.zzi((zzt) k.proxy)); // getInfoContents
        } catch (RemoteException e) { throw new RuntimeException(e); }
        String t = (String) k.p.get("Title"), s = (String) k.p.get("Snippet");
        if (v == null && (t == null || t.isEmpty()) && (s == null || s.isEmpty())) return;
        shown = k;
        k.view = v;
    }

    private Mark mark(Marker m) {
        for (Mark k : marks) if (k.marker.equals(m)) return k;
        throw new IllegalArgumentException("the marker is not on this map (removed?)");
    }

    /** A marker's delegate (IMarkerDelegate, named zzt in this Play services version). */
    private final class Mark extends StandInMaps.Bag {
        final Marker marker;
        final String id = "m" + ids++;
        StandInMaps.Icon icon;
        Object tag = ObjectWrapper.wrap(null);
        View view;

        Mark(MarkerOptions o) {
            super(zzt.class, "Position", o.getPosition(), "Title", o.getTitle(), "Snippet", o.getSnippet(), "Draggable", o.isDraggable(),
                    "Visible", o.isVisible(), "Flat", o.isFlat(), "Rotation", o.getRotation(), "Alpha", o.getAlpha(), "ZIndex", o.getZIndex());
            if (o.getPosition() == null) throw new IllegalArgumentException("no position in MarkerOptions");
            icon = StandInMaps.icon(o.getIcon() == null ? null : o.getIcon().zzb());
            marker = new Marker((zzt) proxy);
            marks.add(this);
        }

        void remove() {
            marks.remove(this);
            if (shown == this) shown = null;
        }

        @Override Object call(String n, Object[] a) {
            switch (n) {
                case "remove": remove(); return null;
                case "getId": return id;
                case "zzj": return a.length == 1 ? (Object) (a[0] == proxy) : (Object) System.identityHashCode(this); // equals / hashCode
                case "zzg": icon = StandInMaps.icon((IObjectWrapper) a[0]); return null; // setIcon
                case "zze": tag = a[0]; return null; // setTag
                case "zzk": return tag; // getTag
                case "showInfoWindow": showInfo(this); return null;
                case "hideInfoWindow": if (shown == this) shown = null; return null;
                case "isInfoWindowShown": return shown == this;
                default: return NONE;
            }
        }
    }

    // ---- camera updates and the projection ----
    interface Update { CameraPosition apply(CameraPosition c); }

    /** The effect of CameraUpdateFactory's method n, carried by the CameraUpdate. */
    static Update update(String n, Object[] a) {
        switch (n) {
            case "zoomIn": return c -> at(c, c.target, c.zoom + 1);
            case "zoomOut": return c -> at(c, c.target, c.zoom - 1);
            case "zoomTo": return c -> at(c, c.target, (Float) a[0]);
            case "zoomBy": return c -> at(c, c.target, c.zoom + (Float) a[0]);
            case "scrollBy": return c -> at(c, fromScreen(c, WIDTH / 2.0 + (Float) a[0], HEIGHT / 2.0 + (Float) a[1]), c.zoom);
            case "newCameraPosition": return c -> (CameraPosition) a[0];
            case "newLatLng": return c -> at(c, (LatLng) a[0], c.zoom);
            case "newLatLngZoom": return c -> at(c, (LatLng) a[0], (Float) a[1]);
            // Play services throws IllegalStateException for newLatLngBounds with padding only
            // before the map view has been laid out. Here it never throws and always fits the
            // bounds to the fixed screen.
            case "newLatLngBounds": return c -> fit((LatLngBounds) a[0], WIDTH, HEIGHT, (Integer) a[1]);
            case "newLatLngBoundsWithSize": return c -> fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
            default: throw new UnsupportedOperationException("the stand-in has no CameraUpdateFactory." + n);
        }
    }

    static CameraPosition at(CameraPosition c, LatLng target, float zoom) { return new CameraPosition(target, zoom, c.tilt, c.bearing); }

    static CameraPosition fit(LatLngBounds b, int w, int h, int pad) {
        double dx = wx(b.northeast.longitude) - wx(b.southwest.longitude), dy = wy(b.southwest.latitude) - wy(b.northeast.latitude);
        double k = Math.min((w - 2.0 * pad) / Math.max(dx < 0 ? dx + 1 : dx, 1e-12), (h - 2.0 * pad) / Math.max(dy, 1e-12)) / 768;
        return new CameraPosition(b.getCenter(), k > 0 ? (float) (Math.log(k) / Math.log(2)) : MIN_ZOOM, 0, 0);
    }

    /** World size in px at a zoom: 256 dp tiles at density 3. */
    static double scale(float zoom) { return 768 * Math.pow(2, zoom); }
    static double wx(double lng) { return (lng + 180) / 360; }
    static double wy(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng fromScreen(CameraPosition c, double x, double y) {
        double s = scale(c.zoom), px = wx(c.target.longitude) + (x - WIDTH / 2.0) / s;
        double py = Math.max(0, Math.min(1, wy(c.target.latitude) + (y - HEIGHT / 2.0) / s));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py)))), (px - Math.floor(px)) * 360 - 180);
    }

    static Point toScreen(CameraPosition c, LatLng l) {
        double s = scale(c.zoom), dx = wx(l.longitude) - wx(c.target.longitude);
        dx -= Math.rint(dx); // the nearer copy of the world
        return new Point((int) Math.round(WIDTH / 2.0 + dx * s), (int) Math.round(HEIGHT / 2.0 + (wy(l.latitude) - wy(c.target.latitude)) * s));
    }

    static VisibleRegion region(CameraPosition c) {
        LatLng nl = fromScreen(c, 0, HEIGHT), fr = fromScreen(c, WIDTH, 0);
        return new VisibleRegion(nl, fromScreen(c, WIDTH, HEIGHT), fromScreen(c, 0, 0), fr, new LatLngBounds(nl, fr));
    }

    /** A snapshot of the projection at camera c, as the real Projection is. */
    private static Object projection(CameraPosition c) {
        return new StandInMaps.Bag(IProjectionDelegate.class) {
            @Override Object call(String n, Object[] a) {
                if (n.equals("fromScreenLocation")) {
                    Point pt = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return fromScreen(c, pt.x, pt.y);
                }
                if (n.equals("toScreenLocation")) return ObjectWrapper.wrap(toScreen(c, (LatLng) a[0]));
                return n.equals("getVisibleRegion") ? region(c) : NONE;
            }
        }.proxy;
    }
}
