/*
 * Hosts a prebuilt Dialog inside a support DialogFragment, so that the fragment manager shows it
 * and cancellation reaches an optional listener through the fragment.
 */
package app.sesame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public final class SimpleDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public SimpleDialogFragment() {
    }

    public static SimpleDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Dialog dialog2 = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // The dialog's own cancel and dismiss listeners are cleared, so that only the fragment's
        // handling of those events runs.
        dialog2.setOnCancelListener(null);
        dialog2.setOnDismissListener(null);
        fragment.dialog = dialog2;
        if (listener != null) {
            fragment.cancelListener = listener;
        }
        return fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceBundle) {
        // With no dialog, as when the system recreates the fragment through the empty constructor,
        // dialog display is turned off and null is returned.
        if (this.dialog == null) {
            setShowsDialog(false);
        }
        return this.dialog;
    }

    @Override
    public final void show(FragmentManager xmppTasks, String str) {
        super.show(xmppTasks, str);
    }
}
