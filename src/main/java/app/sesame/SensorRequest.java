package app.sesame;

/**
 * A sensor request: whether it is on, its interval, a threshold, a deadline and a maximum count.
 */
public final class SensorRequest {
    private final boolean enabled;
    private final long interval;
    private final float threshold;
    private final long deadline;
    private final int maxCount;

    SensorRequest(boolean enabled, long interval, float threshold, long deadline, int maxCount) {
        this.enabled = enabled;
        this.interval = interval;
        this.threshold = threshold;
        this.deadline = deadline;
        this.maxCount = maxCount;
    }
}
