package app.sesame;

import android.content.DialogInterface;

final class FinishOnDismiss implements DialogInterface.OnDismissListener {
  private AutoUnlockMapFragment host;

  FinishOnDismiss(AutoUnlockMapFragment fragment) {
    host = fragment;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    // Closes the whole host activity once the warning dialog is dismissed.
    host.getActivity().finish();
  }
}
