package app.sesame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.BundleCompat;

/**
 * An intent that opens a web page in a Custom Tab of the browser, with the app's toolbar colour;
 * a browser without Custom Tabs opens it as a plain page.
 */
public final class TabIntent {
    public final Intent intent;

    TabIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder() {
            // A null session binder marks the intent as a Custom Tabs request.
            Bundle extras = new Bundle();
            BundleCompat.putBinder(extras, "android.support.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
        }

        public Builder setToolbarColor(int color) {
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
            return this;
        }

        public TabIntent build() {
            return new TabIntent(intent);
        }
    }
}
