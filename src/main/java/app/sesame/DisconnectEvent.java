package app.sesame;

public final class DisconnectEvent extends Events.ProcedureEvent {
  /**
   * Never null: a null argument leaves the empty string.
   */
  public String message = "";
  
  public DisconnectEvent(int paramInt, String paramString) {
    super(paramInt);
    if (paramString != null)
       this.message = paramString; 
  }
}
