package app.sesame;

import co.elvotor.sesame.model.SesameData;

/**
 * Device state that keeps the latest SesameData; subclasses define how updates are applied.
 */
public abstract class SesameDataHolder extends DeviceState
{
    protected SesameData sesameData;
    
    public final SesameData getSesameData() {
        return this.sesameData;
    }
    
    public abstract void updateData(final SesameData p0);

    /**
     * Applies the stored record of this device again.
     */
    public final void reloadData() {
        updateData(SesameData.getSesameData(this.deviceId));
    }

    /**
     * Permission 0 is the owner.
     */
    @Override
    public boolean isOwned() {
        return this.sesameData.getPermission() == 0;
    }

    /**
     * Anyone the lock still grants a permission (owner 0, manager 1, guest 2) may open it;
     * -1 means the permission was withdrawn.
     */
    public final boolean hasUnlockPermission() {
        return this.sesameData.getPermission() != -1;
    }

    /**
     * Permission 2 is a guest.
     */
    public final boolean isGuest() {
        return this.sesameData.getPermission() == 2;
    }

    /**
     * The lock is reachable over Wi-Fi when its gateway is enabled.
     */
    @Override
    public boolean isWifiReady() {
        return this.sesameData.enableGateway();
    }
}
