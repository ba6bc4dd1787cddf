// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served on Maven Central):
// names one API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
