/*
 * Subclassing fixes the element type at runtime despite erasure, so a top-level JSON array decodes
 * straight into DeviceClient items.
 */
package co.elvotor.sesame.network.response;

import java.util.ArrayList;

public class DeviceClients extends ArrayList<DeviceClient> {
}
