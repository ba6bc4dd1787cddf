/*
 * Decides whether a ViewGroup counts as a transition group, with the implementation chosen once by
 * API level when the class loads.
 */
package app.sesame;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;

import co.elvotor.sesame.R;

public final class TransitionUtils {

   static BaseHelper impl;

   static {
      if (Build.VERSION.SDK_INT >= 21) {
         TransitionUtils.impl = new Api21Helper();
      } else if (Build.VERSION.SDK_INT >= 18) {
         TransitionUtils.impl = new Api18Helper();
      } else {
         TransitionUtils.impl = new BaseHelper();
      }
   }

   public static boolean isTransitionGroup(final ViewGroup group ) {
      return TransitionUtils.impl.isTransitionGroup(group);
   }

   static class BaseHelper
   {
      /**
       * Below API 21 the group counts if it carries a true tag_transition_group tag, has a
       * background, or has a transition name; a missing tag counts as false.
       */
      public boolean isTransitionGroup(final ViewGroup group)
      {
         final Boolean tag = (Boolean) group.getTag(R.id.tag_transition_group);
         return (tag != null && tag) || group.getBackground() != null ||
               ViewCompat.getTransitionName(group) != null;
      }
   }

   /**
    * Adds nothing, so API 18 to 20 use the base check.
    */
   static class Api18Helper extends BaseHelper
   {
   }

   static class Api21Helper extends Api18Helper
   {
      @Override
      public boolean isTransitionGroup(final ViewGroup group)
      {
         return group.isTransitionGroup();
      }
   }
}
