/*
 * Gateway command set, pairing each numeric command code with a readable label. The 29 constants
 * use consecutive codes from 0x0302 to 0x031E, and each label is the constant's own name. There is
 * no lookup from a code back to a constant, so code that receives a raw code has to compare it
 * against the code field.
 */
package app.sesame;

public enum GatewayCommand {
    /**
     * Codes here are written in hex; 0x0302 is 770 in decimal.
     */
    CMD_SET_SSID(0x0302, "CMD_SET_SSID"),
    CMD_GET_SSID(0x0303, "CMD_GET_SSID"),
    CMD_SET_WIFI_PW(0x0304, "CMD_SET_WIFI_PW"),
    CMD_GET_WIFI_PW(0x0305, "CMD_GET_WIFI_PW"),
    CMD_SET_SESAME(0x0306, "CMD_SET_SESAME"),
    CMD_GET_SESAME_LIST(0x0307, "CMD_GET_SESAME_LIST"),
    CMD_REBOOT(0x0308, "CMD_REBOOT"),
    CMD_RESET_ALL(0x0309, "CMD_RESET_ALL"),
    CMD_SET_NICK_NAME(0x030A, "CMD_SET_NICK_NAME"),
    CMD_SET_WIFI_TX(0x030B, "CMD_SET_WIFI_TX"),
    CMD_SET_WIFI_RX(0x030C, "CMD_SET_WIFI_RX"),
    CMD_OTA_START(0x030D, "CMD_OTA_START"),
    CMD_SET_ABORT_TRANSFER(0x030E, "CMD_SET_ABORT_TRANSFER"),
    CMD_OTA_FINISH(0x030F, "CMD_OTA_FINISH"),
    CMD_OTA_READ(0x0310, "CMD_OTA_READ"),
    CMD_GENERAL_DCT_WRITE(0x0311, "CMD_GENERAL_DCT_WRITE"),
    CMD_GENERAL_DCT_READ(0x0312, "CMD_GENERAL_DCT_READ"),
    CMD_SET_GATEWAY_ID(0x0313, "CMD_SET_GATEWAY_ID"),
    CMD_GENERAL_SET_MAC(0x0314, "CMD_GENERAL_SET_MAC"),
    CMD_GENERAL_SET_PKI_CERT(0x0315, "CMD_GENERAL_SET_PKI_CERT"),
    CMD_GENERAL_GET_PKI_CERT(0x0316, "CMD_GENERAL_GET_PKI_CERT"),
    CMD_GENERAL_SET_PKI_KEY(0x0317, "CMD_GENERAL_SET_PKI_KEY"),
    CMD_GENERAL_GET_PKI_KEY(0x0318, "CMD_GENERAL_GET_PKI_KEY"),
    CMD_GENERAL_GET_MAC(0x0319, "CMD_GENERAL_GET_MAC"),
    CMD_GENERAL_SET_MFG_INFO(0x031A, "CMD_GENERAL_SET_MFG_INFO"),
    CMD_GENERAL_GET_MFG_INFO(0x031B, "CMD_GENERAL_GET_MFG_INFO"),
    CMD_GENERAL_UPDATE_SESAME(0x031C, "CMD_GENERAL_UPDATE_SESAME"),
    CMD_WRITE_SIG(0x031D, "CMD_WRITE_SIG"),
    CMD_LONG_WRITE(0x031E, "CMD_LONG_WRITE");

    /**
     * Numeric value that identifies the command; no two constants share one.
     */
    public final int code;
    /**
     * Same text as the constant's name.
     */
    public final String label;

    GatewayCommand(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
