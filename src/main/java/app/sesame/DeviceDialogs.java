package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialogs about one lock, opened from the settings screens.
 */
public final class DeviceDialogs {
    private DeviceDialogs() {
    }

    /**
     * Asks whether to turn auto-unlock on for the lock; on yes, the map opens to choose where it
     * unlocks. The settings list reloads when the map returns 300 with RESULT_OK.
     */
    public static void showConfirm(final AccountSettingFragment fragment, final String deviceId) {
        Context context = fragment.getActivity();
        DialogFactory.showConfirm(context, context.getString(R.string.title_auto_unlock_location),
                context.getString(R.string.msg_auto_unlock_choose_location),
                context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(fragment.getActivity(), AutoUnlockMapActivity.class);
                        intent.putExtra("deviceId", deviceId);
                        fragment.startActivityForResult(intent, 300);
                    }
                }, context.getString(R.string.button_cancel), null);
    }
}
