/*
 * Mutable carrier extending Procedure.ProcedureContext. Its public fields hold a device header,
 * type and flag bytes, name and label, gateway data, and key, IV and data byte arrays.
 */
package app.sesame;

import co.elvotor.sesame.model.GatewayData;

public final class RequestPayload extends Procedure.ProcedureContext {
    public RequestPayload(int i) {
        super(i);
    }
    public SesameDevice2 header;
    public byte typeCode, flagBits;
    public String name, label;
    public GatewayDevice  attributes;
    public GatewayData gatewayData;
    public byte[]   keyBytes, ivBytes, dataBytes;
}
