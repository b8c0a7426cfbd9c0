// Stand-in for the crash-reporting kit (Crashlytics) under the obfuscated name the code uses.
// That SDK is not served here; this keeps the last user values and log line. No network.
package com.b.a;

public class a_2 {
    private static final a_2 instance = new a_2();
    public static String userId;
    public static String email;
    public static String nickname;
    public static String lastLog;

    public static a_2 e() {
        return instance;
    }

    public static void b(String userId) {
        a_2.userId = userId;
    }

    public static void d(String email) {
        a_2.email = email;
    }

    public static void c(String nickname) {
        a_2.nickname = nickname;
    }

    public static void a(String message) {
        lastLog = message;
    }
}
