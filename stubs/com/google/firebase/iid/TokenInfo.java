// Stand-in for Firebase's instance-id token record (not served in a usable version on Maven Central):
// a token with the app version it was issued for and when.
package com.google.firebase.iid;

public final class TokenInfo {
    /** A token older than this is refreshed: one week, in milliseconds. */
    public static final long refreshPeriod = 604800000L;

    public final String token;
    public final String appVersion;
    public final long timestamp;

    TokenInfo(String token, String appVersion, long timestamp) {
        this.token = token;
        this.appVersion = appVersion;
        this.timestamp = timestamp;
    }
}
