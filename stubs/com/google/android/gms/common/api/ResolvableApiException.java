// Stand-in for Google Play services' com.google.android.gms.common.api.ResolvableApiException (not served on Maven Central).
package com.google.android.gms.common.api;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }
}
