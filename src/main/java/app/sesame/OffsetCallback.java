/*
 * Once layout is ready, passes the owner the lock and keychain log offsets stored under its
 * upper-cased SS5ID.
 */
package app.sesame;

import co.elvotor.sesame.model.DeviceActionLog;

final class OffsetCallback implements NotifyFlags.LayoutReadyListener {
    private HistoryFragment owner;

    OffsetCallback(HistoryFragment u) {
        owner = u;
    }

    @Override public final void onLayoutReady() {
        // A mode of zero leaves offsets unapplied.
        if (owner.mode != 0) {
            owner.appliedoffset(DeviceActionLog.getDeviceActionLogLockOffset(owner.SS5ID.toUpperCase()), DeviceActionLog.getDeviceActionLogKeychainOffset(owner.SS5ID.toUpperCase()));
        }
    }
}
