/*
 * Wraps a platform WindowInsets held as a plain Object and casts it only after an SDK check. Below
 * API 20 the inset getters return 0 and replaceSystemWindowInsets2 returns null; below API 21
 * isConsumed2 returns false. wrap and unwrap pass null through, so unwrap(wrap(x)) gives back x,
 * and equality and hashing delegate to the wrapped object.
 */
package app.sesame;

import android.os.Build;
import android.view.WindowInsets;

public class WindowInsetsCompat {
    private final Object windowInsets;

    private WindowInsetsCompat(Object insets) {
        this.windowInsets = insets;
    }

    public int getSystemWindowInsetLeft2() {
        return Build.VERSION.SDK_INT >= 20 ? ((WindowInsets)this.windowInsets).getSystemWindowInsetLeft() : 0;
    }

    public int getSystemWindowInsetTop2() {
        return Build.VERSION.SDK_INT >= 20 ? ((WindowInsets)this.windowInsets).getSystemWindowInsetTop() : 0;
    }

    public int getSystemWindowInsetRight2() {
        return Build.VERSION.SDK_INT >= 20 ? ((WindowInsets)this.windowInsets).getSystemWindowInsetRight() : 0;
    }

    public int getSystemWindowInsetBottom2() {
        return Build.VERSION.SDK_INT >= 20 ? ((WindowInsets)this.windowInsets).getSystemWindowInsetBottom() : 0;
    }

    public boolean isConsumed2() {
        return Build.VERSION.SDK_INT >= 21 ? ((WindowInsets)this.windowInsets).isConsumed() : false;
    }

    public WindowInsetsCompat replaceSystemWindowInsets2(int left, int top, int right, int bottom) {
        // Callers must handle null below API 20; otherwise the replaced insets come back in a new
        // wrapper and this one keeps its own.
        return Build.VERSION.SDK_INT >= 20 ? new WindowInsetsCompat(((WindowInsets)this.windowInsets).replaceSystemWindowInsets(left, top, right, bottom)) : null;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(other != null && this.getClass() == other.getClass()) {
            WindowInsetsCompat that = (WindowInsetsCompat)other;
            // Two wrappers are equal when both hold null or the held objects are equal, so
            // separate wrappers of one insets object compare equal.
            return this.windowInsets == null?that.windowInsets == null:this.windowInsets.equals(that.windowInsets);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.windowInsets == null?0:this.windowInsets.hashCode();
    }

    static WindowInsetsCompat wrap(Object insets) {
        return insets == null?null:new WindowInsetsCompat(insets);
    }

    static Object unwrap(WindowInsetsCompat compat) {
        return compat == null?null:compat.windowInsets;
    }
}
