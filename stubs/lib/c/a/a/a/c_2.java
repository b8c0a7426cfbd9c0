// Stand-in for the crash-reporting SDK's start-up entry point (Fabric.with), which the code names
// by its obfuscated name. That SDK is not served here; this only records the kits it was given.
// No network.
package c.a.a.a;

import android.content.Context;

public class c_2 {
    public static Context context;
    public static Object[] kits;

    public static void a(Context context, Object... kits) {
        c_2.context = context;
        c_2.kits = kits;
    }
}
