package app.sesame;

import android.support.v7.view.menu.MenuBuilder;

/**
 * A popup showing a menu and its open submenus side by side.
 */
final class CascadingPopup {
    /** Set while a submenu opens, so the closing menus go away without their animation. */
    boolean closeImmediately;

    /** One menu shown by the popup. */
    static final class MenuInfo {
        final MenuBuilder menu;

        MenuInfo(MenuBuilder menu) {
            this.menu = menu;
        }
    }
}
