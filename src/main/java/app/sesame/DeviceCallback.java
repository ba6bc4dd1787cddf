/*
 * Marker interface that ties device callbacks to the Play Services listener type.
 */
package app.sesame;

import com.google.android.gms.common.api.Api;

public interface DeviceCallback extends Api.Listener {
}
