/*
 * Lookup table sized to the number of GoogleSignInClient.State values. The first and second
 * entries get 1 and 2, and a NoSuchFieldError leaves that entry at zero.
 */
package app.sesame;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

final class StateSwitchMap {
    static final int[] modeMap = new int[GoogleSignInClient.State.values().length];

    static {
        try {
            modeMap[GoogleSignInClient.State.first - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeMap[GoogleSignInClient.State.second - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
