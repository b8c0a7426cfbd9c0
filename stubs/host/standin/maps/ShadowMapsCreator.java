// Stand-in for the Play services maps module (not the app's code): a Robolectric shadow, listed in
// src/test/resources/robolectric.properties, of the maps library's lookup of the renderer in Play
// services (com.google.android.gms.maps.internal.zzbz in play-services-maps 17.0.0), which finds none
// here. It returns a creator whose fragment delegates show a plain coloured view and answer
// getMapAsync / getStreetViewPanoramaAsync later on the main looper, as Play services does, with a
// map over a StandInMap or a panorama over a StandInPanorama (one per fragment). SupportMapFragment,
// MapFragment, (Support)StreetViewPanoramaFragment and MapsInitializer run their own code around it.
package standin.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = zzbz.class, isInAndroidSdk = false)
public class ShadowMapsCreator {
    static final Object CREATOR = new StandInMaps.Bag(zze.class) {
        @Override Object call(String n, Object[] a) {
            switch (n) {
                case "zzc": return mapFragment();
                case "zzd": return panoramaFragment();
                case "zze": return StandInMaps.CAMERA_UPDATES;
                case "zzf": return StandInMaps.ICONS;
                case "zza": if (a[1] instanceof Integer) return null; // version handshake
                    throw new UnsupportedOperationException("the stand-in has no MapView / StreetViewPanoramaView (the app does not use them)");
                default: return NONE;
            }
        }
    }.proxy;

    @Implementation
    protected static zze zza(Context context) { return (zze) CREATOR; }

    interface Remote { void run() throws RemoteException; }

    static void later(Remote r) {
        StandInMaps.post(() -> {
            try { r.run(); } catch (RemoteException e) { throw new RuntimeException(e); }
        });
    }

    static Object view(Object inflater, String label, int color) {
        LayoutInflater i = ObjectWrapper.unwrap((IObjectWrapper) inflater);
        return ObjectWrapper.wrap(StandInMaps.placeholder(i.getContext(), label, color));
    }

    /** IMapFragmentDelegate: the lifecycle calls need nothing; the map starts at the GoogleMapOptions camera, if any. */
    static Object mapFragment() {
        return new StandInMaps.Bag(IMapFragmentDelegate.class) {
            GoogleMapOptions options;
            StandInMap map;

            @Override Object call(String n, Object[] a) {
                switch (n) {
                    case "onInflate": options = (GoogleMapOptions) a[1]; return null;
                    case "onCreate":
                        GoogleMapOptions o = a[0] == null ? null : ((Bundle) a[0]).getParcelable("MapOptions");
                        if (o != null) options = o;
                        return null;
                    case "onCreateView": return view(a[0], "map (stand-in)", 0xFFCDEBC5);
                    case "isReady": return true;
                    case "getMap": case "getMapAsync":
                        boolean first = map == null;
                        if (first) map = new StandInMap(options == null ? null : options.getCamera());
                        StandInMap m = map;
                        if (n.equals("getMapAsync")) later(() -> ((zzap) a[0]).zza((IGoogleMapDelegate) m.proxy));
                        if (first) m.loaded();
                        return n.equals("getMap") ? m.proxy : null;
                    default: return NONE;
                }
            }
        }.proxy;
    }

    /** IStreetViewPanoramaFragmentDelegate, the same way. */
    static Object panoramaFragment() {
        return new StandInMaps.Bag(IStreetViewPanoramaFragmentDelegate.class) {
            StandInPanorama panorama;

            @Override Object call(String n, Object[] a) {
                switch (n) {
                    case "onCreateView": return view(a[0], "street view (stand-in)", 0xFFCFD8DC);
                    case "isReady": return true;
                    case "getStreetViewPanorama": case "getStreetViewPanoramaAsync":
                        if (panorama == null) panorama = new StandInPanorama();
                        StandInPanorama p = panorama;
                        if (n.equals("getStreetViewPanorama")) return p.proxy;
                        later(() -> ((zzbp) a[0]).zza((IStreetViewPanoramaDelegate) p.proxy));
                        return null;
                    default: return NONE;
                }
            }
        }.proxy;
    }
}
