// Stand-in for the crash-reporting SDK's share event under the obfuscated name the code uses.
// That SDK is not served here; this only holds the values set on it.
package com.b.a.a;

public class ac {
    public String method;
    public String contentName;
    public String contentType;
    public String contentId;

    public ac a(String method) {
        this.method = method;
        return this;
    }

    public ac c(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ac d(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ac b(String contentId) {
        this.contentId = contentId;
        return this;
    }
}
