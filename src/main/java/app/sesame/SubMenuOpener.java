/*
 * Runnable that first closes the given cascading menu. Then, if the item is enabled and has a
 * submenu, it asks the menu builder to perform that item's action with flag 4.
 */
package app.sesame;

import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

final class SubMenuOpener implements Runnable
{
  final CascadingPopup owner;
  final CascadingPopup.MenuInfo holder;
  final MenuItem menuItem;
  final MenuBuilder subMenuHelper;

  SubMenuOpener(CascadingPopup owner, CascadingPopup.MenuInfo holder, MenuItem menuItem, MenuBuilder subMenuHelper)
  {
    this.owner = owner;
    this.holder = holder;
    this.menuItem = menuItem;
    this.subMenuHelper = subMenuHelper;
  }

  @Override
  public final void run()
  {
    if (holder != null) {
      // Set only around close(false) and cleared right after, so the owner sees immediate closing
      // for this call alone.
      owner.closeImmediately = true;
      holder.menu.close(false);
      owner.closeImmediately = false;
    }
    if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
      subMenuHelper.performItemAction(menuItem, null, 4);
    }
  }
}
