/*
 * Builds intents that send the user to a package's Play Store page with an optional campaign tag,
 * to its app settings page, or to the wearable update screen.
 */
package app.sesame;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that resolve a Play services problem: its store page, its settings page, or the watch
 * update screen.
 */
final class ResolutionIntents {
    private ResolutionIntents() {
    }

    static Intent forPackageWithTag(String packageName, String tag) {
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        // A null or empty tag adds no pcampaignid parameter.
        if (tag != null && !tag.isEmpty()) {
            uri.appendQueryParameter("pcampaignid", tag);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // Setting the package limits the view to the Play Store app.
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    static Intent forPackage(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Builds a package: URI such as package:com.example, which the details screen expects.
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    static Intent alternate() {
        Intent intent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
        intent.setPackage("com.google.android.wearable.app");
        return intent;
    }
}
