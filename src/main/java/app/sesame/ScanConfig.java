package app.sesame;

/**
 * How BleAdvParser reads scan results. Mode 1 parses the advertisements of locks, gateways and
 * the extended service; any other mode parses none.
 */
public final class ScanConfig {
    public static int mode = 1;

    private ScanConfig() {
    }
}
