package app.sesame;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * Wraps a host that can be an Activity or a FragmentActivity. The getters cast without checking, so
 * callers test with isActivity or isFragment first.
 */
public final class ComponentHost {

    private Object host;

    public ComponentHost(Activity host) {
        this.host = host;
    }

    /**
     * Returns true if owner is Activity
     */
    public final boolean isActivity() {
        return host instanceof Activity;
    }

    /**
     * Returns true if owner is a FragmentActivity
     */
    public final boolean isFragment() {
        return host instanceof FragmentActivity;
    }

    /**
     * Returns Activity owner
     */
    public final Activity getActivity() {
        return ((Activity) host);
    }

    /**
     * Returns FragmentActivity owner
     */
    public final FragmentActivity getFragment() {
        return ((FragmentActivity) host);
    }
}
