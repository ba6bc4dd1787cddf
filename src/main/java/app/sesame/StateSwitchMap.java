package app.sesame;

final class StateSwitchMap {
    static final int[] modeMap = new int[GoogleSignInClientWrapper.State.values().length];

    static {
        try {
            // Each lookup sits in its own try so a constant missing at run time leaves its slot 0
            // instead of aborting the table.
            modeMap[GoogleSignInClientWrapper.State.first - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeMap[GoogleSignInClientWrapper.State.second - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
