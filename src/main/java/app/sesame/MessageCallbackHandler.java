/*
 * Wraps a Handler.Callback and forwards each message to it unchanged. The static initializer picks
 * the helper once, when the class loads: ApiHandlerImpl on API 18 and above, FallbackHandlerImpl
 * below that.
 */
package app.sesame;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

public final class MessageCallbackHandler implements Handler.Callback {

   static HandlerImpl handlerImpl;
   private Handler.Callback callback;

   /**
    * An instance built this way has no callback, so handleMessage needs one set before use.
    */
   MessageCallbackHandler()
   {
   }

   public MessageCallbackHandler(final Handler.Callback callback) {
      this.callback = callback;
   }

   static {
      if (Build.VERSION.SDK_INT >= 18) {
         MessageCallbackHandler.handlerImpl = new ApiHandlerImpl();
      } else {
         MessageCallbackHandler.handlerImpl = new FallbackHandlerImpl();
      }
   }

   @Override
   public final boolean handleMessage(final Message message) {
      return this.callback.handleMessage(message);
   }


}
