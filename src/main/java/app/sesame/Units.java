package app.sesame;

/**
 * Turns the lock's raw readings into display units. Angles and positions count 1024 steps per
 * full turn of the knob; the battery is reported in millivolts.
 */
public final class Units {
    private static final double STEPS_PER_TURN = 1024.0;

    private Units() {
    }

    /** Raw steps as degrees (1024 steps = 360 degrees). */
    public static double toDegrees(int raw) {
        return raw * 360.0 / STEPS_PER_TURN;
    }

    /** The status record's battery byte, which is a percentage already. */
    public static double toPercent(int raw) {
        return raw;
    }

    /** Raw battery reading (millivolts) as volts. */
    public static double toVolts(int raw) {
        return raw / 1000.0;
    }
}
