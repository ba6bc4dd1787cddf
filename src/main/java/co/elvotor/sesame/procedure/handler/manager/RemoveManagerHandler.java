/*
 * Removes a manager from a device in three ordered steps: a GATT remove-user command to the
 * device, an HTTP request that revokes the device client on the server, and an XMPP notice that
 * revokes the manager key. onStepStarted sends each step's command using the TypedMessage context,
 * whose header carries the device and whose payload string names the user. onStepCompleted matches
 * incoming GATT, protocol or HTTP result events to the current step and marks the context done and
 * successful or failed. The resultCode and errorMessage fields live on the shared singleton, and
 * onFail copies them into the failure event it posts.
 */
package co.elvotor.sesame.procedure.handler.manager;

import android.util.Base64;

import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.network.AccountInterface;

import java.util.AbstractMap;
import java.util.HashMap;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.CommandType;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure;
import app.sesame.ProtocolMessage;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;
import app.sesame.XmppSender;

import retrofit2.Call;

public class RemoveManagerHandler extends ProcedureHandler {

  /**
   * One handler is created on the first getInstance call and reused after that, so its fields
   * carry over from one run of the procedure to the next.
   */
  private static RemoveManagerHandler instance;
  private String errorMessage;
  /**
   * Each step sets this to its own code when it starts, and a failed reply overwrites it with a
   * failure code; onFail reports whatever value it holds at that moment.
   */
  private int resultCode;
  /**
   * The array order sets the step index that the callbacks receive: 0 is GATT, 1 is HTTP and 2 is
   * XMPP. Each step carries the value 10000.
   */
  private final Procedure.ProcedureStep[] commands = new Procedure.ProcedureStep[]{
      new Procedure.ProcedureStep(STEP_GATT_SEND_CMD_REMOVE_USER, 10000),
      new Procedure.ProcedureStep(STEP_HTTP_SEND_CMD_REMOVE_MANAGER, 10000),
      new Procedure.ProcedureStep(STEP_XMPP_SEND_CMD_REVOKE_MANAGER_KEY, 10000)
  };

  private static final String STEP_XMPP_SEND_CMD_REVOKE_MANAGER_KEY = "XMPP_SEND_CMD_REVOKE_MANAGER_KEY";
  private static final String STEP_HTTP_SEND_CMD_REMOVE_MANAGER = "HTTP_SEND_CMD_REMOVE_MANAGER";
  private static final String STEP_GATT_SEND_CMD_REMOVE_USER = "GATT_SEND_CMD_REMOVE_USER";

  private RemoveManagerHandler() {
  }

  public static RemoveManagerHandler getInstance() {
    if (instance == null) {
      instance = new RemoveManagerHandler();
    }
    return instance;
  }

  @Override
  public final Procedure.ProcedureStep[] getProcedures() {
    return commands;
  }

  @Override
  public final void onStepStarted(int step, Procedure.ProcedureContext context) {
    TypedMessage msg = (TypedMessage) context;
    String stepName = "";
    // If the step index is out of range, stepName stays empty, so no case matches and nothing is
    // sent.
    try { stepName = getProcedures()[step].name; } catch (Exception e) { }

    switch (stepName) {
      case STEP_GATT_SEND_CMD_REMOVE_USER:
        resultCode = 1297;
        synchronized (msg) {
          if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
          }
          // The Holder instance is created first if it is absent, as in every step, before the
          // static getAccessIdBytes call turns the payload and device id into the bytes that are
          // sent.
          byte[] byteArray = AppState.Holder.getAccessIdBytes((String) msg.payload, msg.header.deviceId);
          // The reply comes back either as a GattEvent with commandCode 306 or as a
          // ProtocolMessage on port 306, and onStepCompleted handles both.
          msg.header.sendCommand(SesameCommand2.CMD_REMOVE_USER.code, byteArray, 0, 0);
        }
        break;
      case STEP_HTTP_SEND_CMD_REMOVE_MANAGER:
        resultCode = 1317;
        synchronized (msg) {
          AbstractMap bodyParams = new HashMap<>();
          if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
          }
          byte[] byteArray = AppState.Holder.getAccessIdBytes((String) msg.payload, msg.header.deviceId);
          // Base64.DEFAULT adds line breaks, including a trailing newline, to the encoded access
          // id text.
          String accessIdText = Base64.encodeToString(byteArray, Base64.DEFAULT);
          bodyParams.put("access_id", accessIdText);
          if (ApiClient2.accountInterface == null) {
            // The Retrofit interface is built once and cached in ApiClient2.accountInterface for
            // later calls.
            ApiClient2.accountInterface = ApiClient2.getRetrofit().create(AccountInterface.class);
          }
          Call<Void> call = ApiClient2.accountInterface.revokeDeviceClient(msg.header.getSesameData().getUUID(), bodyParams);
          // Request code 1607 is how onStepCompleted recognises the ResultEvent for this request.
          new ApiCallback<>(Void.class, 1607).enqueue(call);
        }
        break;
      case STEP_XMPP_SEND_CMD_REVOKE_MANAGER_KEY:
        resultCode = 1308;
        synchronized (msg) {
          // The notice is sent only when the sender state equals 4. Either way the step is then
          // marked done and successful straight away, so it never waits for a reply, and
          // onStepCompleted has no case for it.
          if (XmppSender.getInstance().state == 4) {
            HashMap<String, Object> bodyParams = new HashMap<>();
            bodyParams.put("type", CommandType.CMD_REVOKE_MANAGER_KEY);
            bodyParams.put("device_id", msg.header.deviceId.toUpperCase());
            String message = "Your manager key \"" + msg.header.getSesameData().getDeviceName() + "\" is revoked by \" from ";
            if (AppState.Holder.instance == null) {
              AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
              // Throwing here leaves the step unmarked, so it is neither done nor successful.
              throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            message = message + MemberPreference.preferences.getString("user_id", "") + ".";
            XmppSender.getInstance().sendCommand(bodyParams, (String) msg.payload, message);
          }
          // set current step to done
          msg.done = true;
          msg.success = true;
        }
        break;
    }
  }

  // handles the events that arrive while a step is running
  @Override
  public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
    TypedMessage msg = (TypedMessage) context;
    GattEvent gattEvent = null;
    ResultEvent resultEvent = null;
    ProtocolMessage protocolMessage = null;

    // split incoming event
    switch (event.code) {
      // The event code decides which cast is made: 270 becomes a GattEvent, 769 a ResultEvent and
      // 1040 a ProtocolMessage. Any other code is ignored.
      case 270:
        gattEvent = (GattEvent) event;
        break;
      case 769:
        resultEvent = (ResultEvent) event;
        break;
      case 1040:
        protocolMessage = (ProtocolMessage) event;
        break;
      default:
        return;
    }
    // stop if event from wrong sesame
    if (gattEvent != null) {
      // contentEquals needs an exact, case-sensitive match between the event address and the
      // device id.
      if (!gattEvent.address.contentEquals(msg.header.deviceId)) { // if event from another device skip
        return;
      }
    }

    // handle incoming event
    String stepName = "";
    try{ stepName = getProcedures()[step].name; }catch (Exception e){ }
    boolean isSuccess;
    switch (stepName)  {
      case STEP_GATT_SEND_CMD_REMOVE_USER:
        // try Gatt Event
        if (gattEvent != null) {
          if (gattEvent.code == 270) {
            // Only command 306 finishes the step. A failed command changes resultCode to 1296.
            if (gattEvent.commandCode == 306) {
              Logger.debug(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
              isSuccess = false;
              synchronized (msg) {
                if (gattEvent.success) {
                  isSuccess = true;
                } else { // remove sesame manager failed
                  isSuccess = false;
                  resultCode = 1296;
                }
                msg.success = isSuccess;
                msg.done = true; // set we are done to true
              }
            }
          }
        }

        // try Protocol Message
        if (protocolMessage != null) {
          if (protocolMessage.code == 1040) {
            if (protocolMessage.port == 306) {
              // A protocol reply counts only when its description equals the device id. The secure
              // flag decides success; on failure resultCode becomes 1356 and the flags value,
              // turned into a string, becomes errorMessage.
              if (protocolMessage.description.equals(msg.header.deviceId)) {
                Logger.debug(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + protocolMessage.secure + ", result: " + protocolMessage.flags);
                isSuccess = false;
                synchronized (msg) {
                  if (protocolMessage.secure) {
                    isSuccess = true;
                  } else { // remove sesame manager failed
                    isSuccess = false;
                    resultCode = 1356;
                    errorMessage = protocolMessage.flags + "";
                  }
                  msg.success = isSuccess;
                  msg.done = true; // set we are done to true
                }
              }
            }
          }
        }
        break;
      case STEP_HTTP_SEND_CMD_REMOVE_MANAGER:
        if (resultEvent != null) {
          if (resultEvent.code == 769) {
            if (resultEvent.requestCode == 1607) {
              isSuccess = resultEvent.success;
              Logger.debug(tag, "handleHttpSendCmdRemoveManagerResult[+], commandSuccess: " + isSuccess);
              synchronized (msg) {
                if (resultEvent.success) {
                  isSuccess = true;
                  // Only a successful response resets the stored permission data for this device
                  // and the payload user.
                  UserData.resetUserDataPermission(msg.header.deviceId, (String) msg.payload);
                } else { // current failed
                  isSuccess = false;
                  resultCode = 1307;
                }
                msg.success = isSuccess;
                msg.done = true; // set we are done to true
              }
            }
          }
        }
        break;
    }
  }

  @Override
  public final void onSuccess(Procedure.ProcedureContext context) {
    // Success and failure both post a ConnectResultEvent with code 1302, and the success flag
    // tells them apart.
    ConnectResultEvent event = new ConnectResultEvent(1302);
    event.success = true;
    EventBus.getInstance().post(event);
  }

  @Override
  public final void onFail(int step, Procedure.ProcedureContext context) {
    // Unlike in the step callbacks, this index is not guarded, so step must be between 0 and 2.
    Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_ADD_GUEST_DONE, step: " + getProcedures()[step].name);
    ConnectResultEvent event = new ConnectResultEvent(1302);
    event.success = false;
    event.step = step;
    event.errorCode = resultCode;
    event.errorMessage = errorMessage;
    EventBus.getInstance().post(event);
  }
}
