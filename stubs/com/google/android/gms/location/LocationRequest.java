// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not served on Maven
// Central): how often and how precisely location updates are wanted (the smallest displacement in metres);
// the static checkInterval checks an interval.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * These fields are public and unchecked, and the long constructor checks nothing; the public
     * class keeps them behind setters, which reject, for example, a negative interval.
     */
    public int priority;
    public long interval;
    public long fastestInterval;
    public boolean explicitFastestInterval;
    public long expireAt;
    public int numUpdates;
    public float smallestDisplacement;
    public long maxWaitTime;

    public LocationRequest() {
        this(PRIORITY_BALANCED_POWER_ACCURACY, 3600000L, 600000L, false, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0f, 0L);
    }

    public LocationRequest(int priority, long interval, long fastestInterval, boolean explicitFastestInterval,
            long expireAt, int numUpdates, float smallestDisplacement, long maxWaitTime) {
        this.priority = priority;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.explicitFastestInterval = explicitFastestInterval;
        this.expireAt = expireAt;
        this.numUpdates = numUpdates;
        this.smallestDisplacement = smallestDisplacement;
        this.maxWaitTime = maxWaitTime;
    }

    public static void checkInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
    }

    public final LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }
}
