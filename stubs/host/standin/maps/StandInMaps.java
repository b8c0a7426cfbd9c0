// Stand-in for Google Play services' map host (not the app's code): this machine has no Play
// services, so getMapAsync/getStreetViewPanoramaAsync would never answer. ShadowMapsCreator hands
// the maps library a renderer whose maps are StandInMap / StandInPanorama; this class answers
// CameraUpdateFactory and BitmapDescriptorFactory, and is where tests reach the maps.
package standin.maps;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class StandInMaps {
    private static final List<StandInMap> MAPS = new ArrayList<>();
    private static final List<StandInPanorama> PANORAMAS = new ArrayList<>();
    private static final AtomicInteger TASKS = new AtomicInteger();
    private static Application app;

    private StandInMaps() {}

    /** The maps / panoramas handed out in this test, oldest first. */
    public static List<StandInMap> maps() { fresh(); return MAPS; }
    public static StandInMap lastMap() { fresh(); return MAPS.isEmpty() ? null : MAPS.get(MAPS.size() - 1); }
    public static List<StandInPanorama> panoramas() { fresh(); return PANORAMAS; }
    public static StandInPanorama lastPanorama() { fresh(); return PANORAMAS.isEmpty() ? null : PANORAMAS.get(PANORAMAS.size() - 1); }

    /**
     * Runs the main looper (moving its clock up to 5 s on for delayed work such as marker
     * animations) until it and android-maps-utils' clustering and rendering threads are done.
     */
    public static void settle() {
        ShadowLooper main = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        long start = SystemClock.uptimeMillis();
        for (int i = 0, quiet = 0; i < 20000 && quiet < 2; i++) {
            boolean worked = !main.isIdle();
            main.idle();
            Duration at = main.getNextScheduledTaskTime();
            long next = at.toMillis() - SystemClock.uptimeMillis();
            if (worked || background()) quiet = 0;
            else if (at.isZero() || next > 1000 || SystemClock.uptimeMillis() - start > 5000) quiet++;
            else { main.idleFor(Duration.ofMillis(Math.max(1, next))); quiet = 0; continue; }
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static boolean background() {
        if (TASKS.get() > 0) return true;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread th = t.getKey(); // DefaultClusterRenderer starts a new Thread per render
            if (t.getValue().length == 0 && th.getState() == Thread.State.RUNNABLE && th.getName().startsWith("Thread-")) return true;
            for (StackTraceElement e : t.getValue()) if (e.getClassName().endsWith("DefaultClusterRenderer$RenderTask")) return true;
        }
        return false;
    }

    /** AsyncTask as Robolectric runs it, counting the tasks not yet done so that settle() waits for ClusterManager's. */
    @Implements(value = AsyncTask.class, isInAndroidSdk = false)
    public static class CountingAsyncTask<P, G, R> extends ShadowPausedAsyncTask<P, G, R> {
        @SafeVarargs @Override @Implementation
        protected final AsyncTask<P, G, R> executeOnExecutor(Executor exec, P... params) {
            return super.executeOnExecutor(r -> {
                TASKS.incrementAndGet();
                try { exec.execute(() -> { try { r.run(); } finally { TASKS.decrementAndGet(); } }); }
                catch (RuntimeException e) { TASKS.decrementAndGet(); throw e; }
            }, params);
        }
    }

    /** What a BitmapDescriptor was made from: kind resource (source: the id), bitmap, asset, file, path or default (source: hue or null). */
    public static final class Icon {
        public final String kind;
        public final Object source;
        Icon(String kind, Object source) { this.kind = kind; this.source = source; }
        @Override public String toString() { return kind + ":" + source; }
    }

    /** A marker's icon; the renderer decodes it when the marker is drawn, where a missing or non-bitmap resource fails. */
    static Icon icon(IObjectWrapper w) {
        Icon i = w == null ? new Icon("default", null) : ObjectWrapper.unwrap(w);
        if (i.kind.equals("resource")) {
            TypedValue v = new TypedValue();
            RuntimeEnvironment.getApplication().getResources().getValue((Integer) i.source, v, true);
            if (v.string == null || v.string.toString().endsWith(".xml"))
                throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap: " + v.string);
        }
        return i;
    }

    static final Object CAMERA_UPDATES = new Bag(ICameraUpdateFactoryDelegate.class) {
        @Override Object call(String n, Object[] a) { return ObjectWrapper.wrap(StandInMap.update(n, a)); }
    }.proxy;

    static final Object ICONS = new Bag(com.google.android.gms.internal.maps.zze.class) { // IBitmapDescriptorFactoryDelegate
        @Override Object call(String n, Object[] a) {
            Object s = a.length == 0 ? null : a[0];
            String kind = s == null || s instanceof Float ? "default" : s instanceof Integer ? "resource"
                    : s instanceof Bitmap ? "bitmap" : n.equals("zza") ? "asset" : n.equals("zzb") ? "file" : "path";
            return ObjectWrapper.wrap(new Icon(kind, s));
        }
    }.proxy;

    private static void fresh() {
        if (app != RuntimeEnvironment.getApplication()) { MAPS.clear(); PANORAMAS.clear(); app = RuntimeEnvironment.getApplication(); }
    }

    static void add(StandInMap m) { fresh(); MAPS.add(m); }
    static void add(StandInPanorama p) { fresh(); PANORAMAS.add(p); }
    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** The plain view shown where the renderer would draw. */
    static View placeholder(Context c, String label, int color) {
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(color);
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(0xFF263238);
        f.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        return f;
    }

    /** Answers a Play services interface through a Proxy: call() for what a stand-in handles, else a bag of set/get/is properties. */
    static class Bag implements InvocationHandler {
        static final Object NONE = new Object();
        final Map<String, Object> p = new HashMap<>();
        final Map<String, Class<?>> types = new HashMap<>();
        final Object proxy;

        Bag(Class<?> iface, Object... defaults) {
            proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, this);
            for (int i = 0; i < defaults.length; i += 2) p.put((String) defaults[i], defaults[i + 1]);
        }

        Object call(String n, Object[] a) { return NONE; }

        @Override public Object invoke(Object self, Method m, Object[] args) {
            String n = m.getName();
            Object[] a = args == null ? new Object[0] : args;
            if (m.getDeclaringClass() == Object.class)
                return n.equals("equals") ? self == a[0] : n.equals("hashCode") ? System.identityHashCode(self) : getClass().getName();
            Object r = call(n, a);
            if (r != NONE) return r;
            if (n.startsWith("set") && a.length == 1) {
                p.put(n.substring(3), a[0]);
                if (m.getParameterTypes()[0].isInterface()) types.put(n.substring(3), m.getParameterTypes()[0]);
                return m.getReturnType() == boolean.class ? true : null;
            }
            Object v = p.get(n.startsWith("is") ? n.substring(2) : n.startsWith("get") ? n.substring(3) : n);
            Class<?> t = m.getReturnType();
            if (v != null || !t.isPrimitive() || t == void.class) return v;
            return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : (Object) 0L;
        }

        /** Calls the listener set through set<key> as the renderer would; returns its answer, or null if none is set. */
        Object fire(String key, Object... a) {
            Object l = p.get(key);
            if (l == null) return null;
            for (Method m : types.get(key).getDeclaredMethods()) {
                if (m.getParameterCount() != a.length) continue;
                try { return m.invoke(l, a); }
                catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    if (e.getCause() instanceof Error) throw (Error) e.getCause();
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) { throw new RuntimeException(e); }
            }
            throw new IllegalStateException("no callback to fire on " + key);
        }
    }
}
