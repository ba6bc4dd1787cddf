package app.sesame;

import android.os.Build;

/**
 * バージョン互換性を取る為の下位互換クラス.
 */
public class BuildCompat {

	/**
	 * Returns true if the device is running O_MR1 (API 27) or later.
	 * 
	 * @return true if the device is running O_MR1 (API 27) or later
	 */
	@Deprecated
	public static boolean isAtLeastOMr1() {
		// Checks the raw API level (27) directly against the running device.
		return Build.VERSION.SDK_INT >= 27;
	}
}
