/*
 * Procedure event carrying a device id, which stays the empty string when null is passed.
 */
package app.sesame;

public final class DisconnectEvent extends Procedure.ProcedureEvent {
  public String deviceId = "";
  
  public DisconnectEvent(int paramInt, String paramString) {
    super(paramInt);
    if (paramString != null)
       this.deviceId = paramString; 
  }
}
