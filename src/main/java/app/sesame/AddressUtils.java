package app.sesame;

/**
 * Bluetooth addresses in the form device ids take: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
 */
public final class AddressUtils {
    private AddressUtils() {
    }

    public static String formatAddress(String address) {
        return address.replace(":", "").toLowerCase();
    }
}
