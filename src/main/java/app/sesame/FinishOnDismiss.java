/*
 * Finishes an activity when a dialog is dismissed: the fragment's host activity if built with the
 * fragment, otherwise the given GuestInviteActivity, since each constructor sets only one field.
 */
package app.sesame;

import android.content.DialogInterface;

final class FinishOnDismiss implements DialogInterface.OnDismissListener {
  private AutoUnlockMapFragment host;
  private GuestInviteActivity activity;

  FinishOnDismiss(AutoUnlockMapFragment fragment) {
    host = fragment;
  }

  FinishOnDismiss(GuestInviteActivity activity) {
    this.activity = activity;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    if (host != null) {
      host.getActivity().finish();
    } else {
      activity.finish();
    }
  }
}
