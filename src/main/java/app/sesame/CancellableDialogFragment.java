/*
 * Wraps a ready-made Dialog in a fragment and reports its cancellation through an optional
 * listener held by the fragment.
 */
package app.sesame;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A {@link DialogFragment} that shows a given {@link Dialog} and forwards
 * its cancel events to an optional listener.
 */
public final class CancellableDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    /**
     * Clears any cancel and dismiss listeners already set on the dialog, so cancellation reaches
     * the caller only through this fragment's onCancel. A null dialog throws from checkNotNull.
     */
    public static CancellableDialogFragment newInstance(Dialog dialog,
                                                        DialogInterface.OnCancelListener cancelListener) {
        CancellableDialogFragment frag = new CancellableDialogFragment();
        Dialog dialog2 = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog2.setOnCancelListener(null);
        dialog2.setOnDismissListener(null);
        frag.dialog = dialog2;
        if (cancelListener != null) {
            frag.cancelListener = cancelListener;
        }
        return frag;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog lives only in a field, so an instance rebuilt by the system has no dialog.
        // setShowsDialog(false) then keeps the fragment from trying to show one.
        if (this.dialog == null) {
            setShowsDialog(false);
        }
        return this.dialog;
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
