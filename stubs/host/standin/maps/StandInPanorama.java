// Stand-in for Play services' Street View renderer behind one
// com.google.android.gms.maps.StreetViewPanorama (not the app's code): it answers
// IStreetViewPanoramaDelegate, keeps the position asked for and the panorama camera (animateTo
// takes effect at once, its duration is kept), and tells the app's listeners on the main looper.
package standin.maps;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Answers a StreetViewPanorama's delegate calls from memory. Position requests ignore radius and
 * source and always land exactly on the asked LatLng with a made-up panorama id, and a request by
 * id keeps the current position. Play services looks the panorama up instead and may report none.
 */
public final class StandInPanorama extends StandInMaps.Bag {
    public final StreetViewPanorama panorama;
    /** The duration of the last animateTo, -1 before any. */
    public long lastAnimationMs = -1;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private StreetViewPanoramaLocation location;

    StandInPanorama() {
        super(IStreetViewPanoramaDelegate.class, "ZoomGesturesEnabled", true, "PanningGesturesEnabled", true,
                "UserNavigationEnabled", true, "StreetNamesEnabled", true);
        panorama = new StreetViewPanorama((IStreetViewPanoramaDelegate) proxy);
        StandInMaps.add(this);
    }

    public LatLng position() { return location == null ? null : location.position; }
    public StreetViewPanoramaCamera camera() { return camera; }
    @Override public Object fire(String key, Object... a) { return super.fire(key, a); }

    @Override Object call(String n, Object[] a) {
        if (n.startsWith("enable")) {
            String k = n.substring(6);
            p.put(k + (k.equals("Zoom") || k.equals("Panning") ? "GesturesEnabled" : "Enabled"), a[0]);
            return null;
        }
        switch (n) {
            case "animateTo":
                camera = (StreetViewPanoramaCamera) a[0];
                lastAnimationMs = (Long) a[1];
                StandInMaps.post(() -> fire("OnStreetViewPanoramaCameraChangeListener", camera));
                return null;
            case "getPanoramaCamera": return camera;
            case "getStreetViewPanoramaLocation": return location;
            case "setPositionWithID":
                return at(position(), (String) a[0]);
            case "setPosition": case "setPositionWithRadius": case "setPositionWithSource": case "setPositionWithRadiusAndSource":
                LatLng l = (LatLng) a[0];
                return at(l, "standin:" + l.latitude + "," + l.longitude);
            case "pointToOrientation": case "orientationToPoint":
                throw new UnsupportedOperationException("the stand-in panorama has no " + n + " (the app does not use it)");
            default: return NONE;
        }
    }

    private Object at(LatLng l, String panoId) {
        location = new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], l, panoId);
        StandInMaps.post(() -> fire("OnStreetViewPanoramaChangeListener", location));
        return null;
    }
}
