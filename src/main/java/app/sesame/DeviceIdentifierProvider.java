/*
 * Supplies device identifier strings, each keyed by its DeviceIdentifier.Type.
 */
package app.sesame;

import java.util.Map;

public interface DeviceIdentifierProvider {
    Map<DeviceIdentifier.Type, String> getDeviceIdentifiers();
}
