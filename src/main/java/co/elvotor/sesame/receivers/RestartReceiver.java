/*
 * Reacts to any broadcast it receives by making sure the app state and manager instances exist.
 * When a saved session is found, it turns location monitoring on only if auto-unlock is enabled in
 * preferences and at least one device has auto-unlock on, and off otherwise.
 */
package co.elvotor.sesame.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.elvotor.sesame.model.SesameData;

import app.sesame.AppState;
import app.sesame.LocationMonitor;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.SesameManager;

public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("RestartReceiver", "received:" + intent.getAction());

        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (AppState.Holder.hasSavedSession()) {
            // make sure the manager instance exists
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }

            // location monitoring follows the auto-unlock setting
            LocationMonitor locationMonitor = LocationMonitor.getInstance();
            if (MemberPreference.preferences == null) {
                // Preferences must be set up before this runs; otherwise the receiver throws.
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            boolean enabled = MemberPreference.preferences.getBoolean("auto_unlock_enabled", false)
                    && !SesameData.getAutoUnlockEnabledSesameDataList().isEmpty();
            locationMonitor.monitoringEnabled.set(enabled);
            // The message sent matches the flag just set, 8001 when enabled and 8002 when not.
            locationMonitor.handler.sendEmptyMessage(enabled ? 8001 : 8002);
        }
    }
}
