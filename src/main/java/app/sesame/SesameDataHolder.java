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
     * Permission 0 is the owner.
     */
    @Override
    public boolean isOwned() {
        return this.sesameData.getPermission() == 0;
    }

    /**
     * The lock is reachable over Wi-Fi when its gateway is enabled.
     */
    @Override
    public boolean isWifiReady() {
        return this.sesameData.enableGateway();
    }
}
