/*
 * Starts SignInActivity from the given activity with an explicit intent carrying no extras.
 */
package app.sesame;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the e-mail and password sign-in.
 */
public final class SignInNavigator {
    private SignInNavigator() {
    }

    public static void openSignIn(Activity activity) {
        activity.startActivity(new Intent(activity, SignInActivity.class));
    }
}
