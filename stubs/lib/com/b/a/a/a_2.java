// Stand-in for the crash-reporting SDK's event logger (Answers) under the obfuscated name the code
// uses. That SDK is not served here; this keeps the last event logged. No network.
package com.b.a.a;

public class a_2 {
    private static final a_2 instance = new a_2();
    public Object lastEvent;

    public static a_2 c() {
        return instance;
    }

    public void a(p event) {
        lastEvent = event;
    }

    public void a(k event) {
        lastEvent = event;
    }

    public void a(ac event) {
        lastEvent = event;
    }
}
