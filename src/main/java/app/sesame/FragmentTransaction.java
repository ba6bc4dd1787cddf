/*
 * Abstract contract for a fragment transaction: add, replace and hide each return a
 * FragmentTransaction so calls can be chained, and one of the commit methods then applies the
 * queued changes.
 */
package app.sesame;

import android.support.v4.app.Fragment;

public abstract class FragmentTransaction {

   public abstract void commitNow();

   public abstract int commitAllowingStateLoss();

   public abstract int commit();

   public abstract FragmentTransaction hide(Fragment fragment);

   public abstract FragmentTransaction replace(int containerViewId, Fragment fragment);

   public abstract FragmentTransaction add(int containerViewId, Fragment fragment);

   public abstract FragmentTransaction add(int containerViewId, Fragment fragment, String tag);

   public abstract FragmentTransaction add(Fragment fragment, String tag);
}
