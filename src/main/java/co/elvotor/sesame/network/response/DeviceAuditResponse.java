/*
 * Groups a device history reply into keychain, lock and battery lists. The keychain and lock
 * getters return an empty immutable list when the reply lacks that section, so callers iterate
 * without a null check.
 */
package co.elvotor.sesame.network.response;

import java.util.Collections;
import java.util.List;

public class DeviceAuditResponse {
    private List<DeviceAuditKeychain> keychain;
    private List<DeviceAuditLock> lock;
    private List<DeviceAuditBattery> battery;

    public List<DeviceAuditKeychain> getKeychain() {
        if (keychain == null) {
            return Collections.emptyList();
        }
        return keychain;
    }

    public List<DeviceAuditLock> getLock() {
        if (lock == null) {
            return Collections.emptyList();
        }
        return lock;
    }
}
