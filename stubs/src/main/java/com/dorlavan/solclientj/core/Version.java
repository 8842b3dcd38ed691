// Stand-in for the native messaging API's (solclientj) version information.
package com.dorlavan.solclientj.core;

/**
 * All values are fixed text, not real versions.
 */
public class Version {
    public String getVersion() {
        return "in-process stand-in";
    }

    public String getBuildDate() {
        return "-";
    }

    public String getNativeVersion() {
        return "none (pure Java)";
    }

    public String getNativeBuildDate() {
        return "-";
    }

    public String getNativeVariant() {
        return "in-memory host";
    }
}
