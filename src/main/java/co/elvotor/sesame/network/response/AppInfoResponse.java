/*
 * Holds the android section of the version reply. Each getter returns an empty array when the
 * section or the array is absent, so callers check length instead of null.
 */
package co.elvotor.sesame.network.response;

public class AppInfoResponse {
    private class AndroidVersionInfo {
        private int[] minimal;
        private int[] recommend;
    }

    private AndroidVersionInfo android;

    public int[] getMinimal() {
        if (android != null && android.minimal != null) {
            return android.minimal;
        } else {
            return new int[]{};
        }
    }

    public int[] getRecommend() {
        if (android != null && android.recommend != null) {
            return android.recommend;
        } else {
            return new int[]{};
        }
    }
}
