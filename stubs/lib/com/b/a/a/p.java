// Stand-in for the crash-reporting SDK's login event under the obfuscated name the code uses.
// That SDK is not served here; this only holds the values set on it.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class p {
    public String method;
    public boolean success;
    public final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public p a(String method) {
        this.method = method;
        return this;
    }

    public p a(boolean success) {
        this.success = success;
        return this;
    }

    public p a(String key, Number value) {
        attributes.put(key, value);
        return this;
    }
}
