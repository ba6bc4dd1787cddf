/*
 * A request callback registered with code 1538 that also treats a failed result with statusCode 0
 * as success.
 */
package app.sesame;

public final class GatewayVoidCallback extends
    RequestPayloadCallback<Void> {
  private GatewayManager manager;

  public GatewayVoidCallback(GatewayManager gatewayManager, Class cls) {
    super(cls, 1538);
    this.manager = gatewayManager;
  }
  
  @Override
  public boolean isSuccess() {
    boolean result = super.isSuccess();
    if (!result) {
      // Only a nonzero statusCode keeps a failure.
      if (this.statusCode != 0) {
        return false;
      }
    }
    return true;
  }
}
