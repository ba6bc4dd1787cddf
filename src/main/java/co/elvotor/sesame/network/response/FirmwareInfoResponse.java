/*
 * Decodes firmware info and compares its version, read as a date, with an expected one.
 */
package co.elvotor.sesame.network.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FirmwareInfoResponse {
    public String description;
    public String android_app;
    public String version;
    public long size;

    /**
     * Parses both strings with the pattern yyyy-M-dd in the US locale and returns true when the
     * version date is later than or equal to the expected date. Identical strings therefore return
     * true. A null or empty version, a ParseException or a null parse result gives false.
     */
    public boolean isAfterOrEqualsVersion(String expectedVersion) {
        // SimpleDateFormat is not thread-safe, so creating it inside the method keeps concurrent
        // calls independent.
        DateFormat dtFormatter = new SimpleDateFormat("yyyy-M-dd", Locale.US);
        if (version == null || version.isEmpty()) {
            return false;
        } else {
            try {
                Date date = dtFormatter.parse(version);
                Date expectedDate = dtFormatter.parse(expectedVersion);
                if (date == null || expectedDate == null) {
                    return false;
                }
                return date.after(expectedDate) || date.equals(expectedDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
