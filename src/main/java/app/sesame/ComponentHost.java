package app.sesame;

import android.app.Activity;

/**
 * Wraps a host that can be an Activity or a HostedFragment. The getters cast without checking, so
 * callers test with isActivity or isFragment first.
 */
public final class ComponentHost {

    private Object host;

    /**
     * Returns true if owner is Activity
     */
    public final boolean isActivity() {
        return host instanceof Activity;
    }

    /**
     * Returns true if owner is a HostedFragment
     */
    public final boolean isFragment() {
        return host instanceof HostedFragment;
    }

    /**
     * Returns Activity owner
     */
    public final Activity getActivity() {
        return ((Activity) host);
    }

    /**
     * Returns HostedFragment owner
     */
    public final HostedFragment getFragment() {
        return ((HostedFragment) host);
    }
}
