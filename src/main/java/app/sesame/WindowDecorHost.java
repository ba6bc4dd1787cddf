/*
 * Host window decor contract: overflow menu showing, hiding and pending checks, popup dismissal,
 * feature init, menu installation and preparation, window callback, and title.
 */
package app.sesame;

import android.support.v7.view.menu.MenuPresenter;
import android.view.Menu;
import android.view.Window;

public abstract interface WindowDecorHost
{
	public abstract boolean canShowOverflowMenu();
	public abstract void dismissPopups();
	public abstract boolean hideOverflowMenu();
	public abstract void initFeature(int paramInt);
	public abstract boolean isOverflowMenuShowPending();
	public abstract boolean isOverflowMenuShowing();
	public abstract void setMenu(Menu paramMenu, MenuPresenter.Callback paramMenuPresenter_Callback);
	public abstract void setMenuPrepared();
	public abstract void setWindowCallback(Window.Callback paramWindow_Callback);
	public abstract void setWindowTitle(CharSequence paramCharSequence);
	public abstract boolean showOverflowMenu();
}
