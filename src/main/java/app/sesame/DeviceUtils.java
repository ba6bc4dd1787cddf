/*
 * Static helpers that describe the running device to the rest of the app: a dotted-version
 * comparison against a fixed local version string, the user's primary locale, a display name for
 * the device and the default time zone as text. The locale and name lookups pick their data source
 * by Android API level and fall back step by step, so they return the platform default rather than
 * null when the preferred source is empty. The device-name path below API 25 may create the shared
 * BleManager instance as a side effect.
 */
package app.sesame;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceUtils {

    public DeviceUtils() {}

    /**
     * 동일 버전이 아닌경우 버전 값을 확인하고 0번 index부터 . 로 구분된 버전 값을 비교 - 자체 구분자 "-"가 올 경우 뒷부분의 값은 무시
     * @param upstreamVersion - 비교할 버전
     * @return upstreamVersion이 현재 버전보다 높으면 true
     */
    public static boolean isNewerVersion(String upstreamVersion) {
        // Fixed local version that every upstream string is compared against; changing it shifts
        // every result of this method.
        String currentVersion = "1.2.36";
        boolean isNewer = false;

        // A null upstream is never newer.
        if (upstreamVersion == null) {
            return isNewer;
        }

        //자체 구분자 "-"가 올 경우 뒷부분의 값은 무시
        int splitIndex = currentVersion.indexOf("-");
        // Only the local version has its "-" suffix removed; the upstream string is split as
        // given.
        if (splitIndex > 0) {
            currentVersion = currentVersion.substring(0, splitIndex);
        }

        // Example: upstream "1.3.0" gives [1,3,0] against [1,2,36]; index 0 differs by 0, index 1
        // by 1, so the result is true.
        String[] split = currentVersion.split("\\.");
        String[] upStreamSplit = upstreamVersion.split("\\.");

        for (int i=0; i<split.length; i++) {
            String currentStr = split[i];
            if (upStreamSplit.length <= i) {
                isNewer = false;
                break;
            }

            String upStreamStr = upStreamSplit[i];

            int upStreamInt;
            int currentInt;
            try {
                upStreamInt = Integer.parseInt(upStreamStr);
                currentInt = Integer.parseInt(currentStr);
            } catch (Exception e) {
                // A part that is not an integer stops the comparison, and isNewer is still false
                // here because any earlier difference would already have ended the loop.
                break;
            }

            // The first non-zero difference decides the result; equal parts move on to the next
            // index.
            int result = upStreamInt - currentInt;

            if (result != 0) {
                isNewer = result > 0;
                break;
            }
        }

        return isNewer;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getLocale(Context context) {
        Locale locale;

        // From API 24 the first entry of the configuration's LocaleList is the primary locale;
        // older levels read the single legacy locale field.
        if (SdkVersionCheck.isNewerThanOrEqualToNougat()) {
            LocaleList list = context.getResources().getConfiguration().getLocales();
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } else {
            if (context.getResources().getConfiguration().locale != null) {
                return context.getResources().getConfiguration().locale;
            }
        }

        // Reached on an empty list or a null legacy locale, so the method does not return null.
        locale = Locale.getDefault();
        return locale;
    }


    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static String getDeviceName(Context context) {
        // From API 25 the global device-name setting is used, with the model name as fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (deviceName != null && !deviceName.isEmpty()) {
                return deviceName;
            }

            return Build.MODEL;
        } else {
            String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);

            if (deviceName != null && !deviceName.isEmpty()) {
                return deviceName;
            } else {
                // Below API 25 the Bluetooth adapter name is tried next, so the shared BleManager
                // is created here if it does not exist yet.
                if (BleManager.instance == null) {
                    //BleManager 초기화
                    BleManager.instance = new BleManager();
                }

                String bluetoothDeviceName = BleManager.instance.bluetoothAdapter.getName();
                if (bluetoothDeviceName != null && !bluetoothDeviceName.isEmpty()) {
                    return bluetoothDeviceName;
                } else {
                    return Build.MODEL;
                }
            }
        }
    }

    public static String getTimeZoneInfo() {
        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset excludes daylight saving; an offset of 9 hours, 32400000 ms, becomes
        // "32400", giving "32400,<zone id>".
        String timeZoneOffset = "" + (timeZone.getRawOffset() / 1000); // 밀리세컨 값으로 가져와서 1/1000로 나눠줌
        String timeZoneId = timeZone.getID();

        return timeZoneOffset + "," + timeZoneId;
    }

    /**
     * Set only by the two-argument constructor; the static helpers do not read it.
     */
    private String label;
    private int level;

    public DeviceUtils(String tag, int priority) {
        this.label = tag;
        this.level = priority;
    }
}
