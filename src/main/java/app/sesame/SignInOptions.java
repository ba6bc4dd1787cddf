package app.sesame;

import com.google.android.gms.common.api.Api;

/**
 * Options of the internal sign-in API; a client built without options gets DEFAULT.
 */
final class SignInOptions implements Api.ApiOptions {
    static final SignInOptions DEFAULT = new SignInOptions();
}
