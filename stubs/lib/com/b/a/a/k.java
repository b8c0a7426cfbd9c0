// Stand-in for the crash-reporting SDK's custom event under the obfuscated name the code uses.
// That SDK is not served here; this only holds the name and values set on it.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {
    public final String name;
    public final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public k(String name) {
        this.name = name;
    }

    public k a(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
