/*
 * Links a sesame to a gateway by running five steps in order: the gateway's sesame list is read
 * over GATT, the sesame is bonded, the bind is sent over HTTP, a user is added on the sesame, and
 * the sesame is written into the gateway. The procedure framework calls onStepStarted to send each
 * step's request and onStepCompleted with each incoming event, and both sides end a step by
 * setting success and done on the shared RequestPayload under its lock. In that payload,
 * attributes is the gateway and header is the sesame. onSuccess saves the link on both records,
 * restarts MQTT and posts a ConnectResultEvent, while onFail unbinds when the bind request has
 * been sent and posts a failed event. resultCode and failureMessage are fields of the single
 * shared instance, carried from step handling to onFail.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import android.bluetooth.BluetoothDevice;
import app.sesame.ApiClient;
import app.sesame.BleManager;
import app.sesame.GattEvent;
import app.sesame.ConnectResultEvent;
import app.sesame.SesameManager;
import app.sesame.DeviceRegistry;
import app.sesame.EventBus;
import app.sesame.GatewayDevice;
import app.sesame.RequestPayload;
import app.sesame.RequestPayloadCallback;
import app.sesame.GatewayCommand;
import app.sesame.GatewayManager;
import app.sesame.HexUtils;
import com.google.gson.Gson;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.MqttManager;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.SesameDevice2;
import app.sesame.SesameDevice2;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.GatewayInterface;
import co.elvotor.sesame.network.response.GatewayListResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkSesameHandler extends ProcedureHandler {
   /**
    * Set once by getInstance, so every procedure run shares this one handler and its resultCode
    * and failureMessage fields.
    */
   private static LinkSesameHandler instance;

   /**
    * Both step callbacks match these names as strings, so renaming a step also means changing
    * their case labels. Every step is given 10000 as its second argument.
    */
   private final Procedure.ProcedureStep[] actions =
     {
       // the "actions" order cannot be changed: onFail refers to the steps by index.
       new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_GET_SESAME_LIST", 10000),
       new Procedure.ProcedureStep("BT_CREATE_BOND", 10000),
       new Procedure.ProcedureStep("HTTP_BIND_SESAME_TO_GATEWAY", 10000),
       new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER", 10000),
       new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_SET_SESAME", 10000),
     };

   /**
    * Assigned only in the failed branch of the HTTP bind result, and read only by onFail for the
    * failed event.
    */
   private String failureMessage;

   /**
    * Error code that onFail reports. Each step's start stores a default for that step (1297, 1298
    * or 1317), and result handling can replace it with a more specific code such as 1282, 1296 or
    * the HTTP error code.
    */
   private int resultCode;

   /**
    * Private, so getInstance is the only way to get a handler.
    */
   private LinkSesameHandler(){
   }

   // singleton pattern.
   public static LinkSesameHandler getInstance() {
      // The handler is built on the first call and then reused on every later call.
      if (LinkSesameHandler.instance == null) {
         LinkSesameHandler.instance = new LinkSesameHandler();
      }
      return LinkSesameHandler.instance;
   }
                
   @Override
   public final Procedure.ProcedureStep[] getProcedures() {
      return actions;
   }

   @Override
   public final void onStepStarted(int step, Procedure.ProcedureContext context) {
      // Every step reads gateway data from attributes and sesame data from header of this payload.
      RequestPayload controlCommand = (RequestPayload)context;

      String actionName = "";
      // An index outside actions leaves the name empty, so no case matches and nothing is sent.
      try { actionName = getProcedures()[step].name; } catch (Exception e) {}

      switch (actionName) {
         case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST": {
            Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_GATT_SEND_WRITE_CMD_GET_SESAME_LIST.");
            resultCode = 1297;
            synchronized (controlCommand) {
               // When the gateway's Bluetooth link is not active, the step fails at once and
               // nothing is written.
               if (controlCommand.attributes.isBtActive()) {
                  // The argument is a single zero byte. onSuccess sends the same command with the
                  // same byte.
                  byte[] isExpiredCheck = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
                  controlCommand.attributes.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, isExpiredCheck);
               } else {
                  controlCommand.success = false;
                  controlCommand.done = true;
               }
            }
            break;
         }
         // Bonding is skipped as successful when the sesame's Bluetooth is not active or it is
         // already bonded. Only BOND_NONE starts a bond, and any other state, such as bonding in
         // progress, leaves done unset so the step waits for a bond-state event.
         case "BT_CREATE_BOND": {
            resultCode = 1298;
            synchronized (controlCommand) {
               if (controlCommand.header.isBtActive()) {
                  if (controlCommand.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                     boolean isCallCreateBondSuccess = false;
                     try {
                        if (BleManager.instance == null) {
                           BleManager.instance = new BleManager();
                        }
                        // A false return or any exception leaves isCallCreateBondSuccess false,
                        // which fails the step at once.
                        isCallCreateBondSuccess = BleManager.createBond(controlCommand.header.btContext.device);
                     } catch (Exception e) {}
                     if (!isCallCreateBondSuccess) {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                        controlCommand.success = false;
                        controlCommand.done = true;
                     }
                  } else if (controlCommand.header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                     Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                     controlCommand.success = true;
                     controlCommand.done = true;
                  }
               } else {
                  // Unlike the GATT steps, an inactive link here counts as success, so the
                  // procedure goes on to the HTTP bind.
                  Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                  controlCommand.success = true;
                  controlCommand.done = true;
               }
            }
            break;
         }
         case "HTTP_BIND_SESAME_TO_GATEWAY": {
            Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_HTTP_BIND_SESAME_TO_GATEWAY.");
            // Default error code for this step. A failed HTTP result replaces it with that
            // result's error code.
            resultCode = 1317;
            synchronized (controlCommand) {
               Logger.info(tag, "gatewayAddress: " + controlCommand.attributes.hardwareId);
               Logger.info(tag, "deviceId: " + controlCommand.header.deviceId);
               if (GatewayManager.instance == null) {
                  GatewayManager.instance = new GatewayManager();
               }
               GatewayManager gatewayManager = GatewayManager.instance;
               String gatewayAddress = controlCommand.attributes.hardwareId;
               // The sesame id is sent upper-case and the gateway address lower-case. For example,
               // a deviceId of "ab12cd" goes into the body as "AB12CD".
               String sesameId = controlCommand.header.deviceId.toUpperCase();
               if (gatewayAddress == null) {
                  Logger.info("GatewayManager", "bindGateway gatewayId required");
               } else {
                  // The request body is JSON with one key: {"new_sesame":"AB12CD"} for the example
                  // above.
                  AbstractMap<String, String> body = new HashMap<>();
                  body.put("new_sesame", sesameId.toUpperCase());
                  if (ApiClient.gatewayInterface == null) {
                     ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
                  }
                  GatewayInterface gatewayInterface = ApiClient.gatewayInterface;
                  if (MemberPreference.preferences == null) {
                     // Thrown from inside onStepStarted, so a missing preferences init stops this
                     // step with an exception rather than a failed result.
                     throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                  }
                  // The stored authorization string, or an empty string when none is saved, is
                  // passed with the request. The callback tags the reply with request code 1538,
                  // which onStepCompleted checks before it accepts an HTTP result.
                  gatewayInterface.bindGateway(MemberPreference.preferences.getString("authorization", ""), gatewayAddress.toLowerCase(),
                    new Gson().toJson(body, body.getClass())).enqueue(new RequestPayloadCallback<>(Void.class, 1538));
               }
            }
            break;
         }
         case "GATT_SEND_CMD_ADD_USER": {
            Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_GATT_SEND_CMD_ADD_USER.");
            resultCode = 1297;
            synchronized (controlCommand) {
               Logger.info(tag, "sesame: " + controlCommand.header.deviceId);
               if (controlCommand.header.isBtActive()) {
                  // The buffer is sized exactly for one type byte, the gateway's randomToken and
                  // dataBytes. A 4-byte token with 16 data bytes gives a 21-byte payload that
                  // starts with 4.
                  ByteBuffer buffer = ByteBuffer.allocate(1 + controlCommand.attributes.randomToken.length + controlCommand.dataBytes.length);
                  buffer.put((byte) 4);
                  buffer.put(controlCommand.attributes.randomToken);
                  buffer.put(controlCommand.dataBytes);
                  // Sent to the sesame through header, so its reply is expected from the sesame's
                  // address with command 305.
                  controlCommand.header.sendCommand(SesameCommand2.CMD_ADD_USER.code, buffer.array(), 0, 0);
               } else {
                  controlCommand.success = false;
                  controlCommand.done = true;
               }
            }
            break;
         }
         // Writes the sesame into the gateway's table. This needs typeCode from the sesame-list
         // step and the same dataBytes used for the user added on the sesame.
         case "GATT_SEND_WRITE_CMD_SET_SESAME": {
            Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_GATT_SEND_WRITE_CMD_SET_SESAME.");
            resultCode = 1297;
            synchronized (controlCommand) {
               if (controlCommand.attributes.isBtActive()) {
                  byte type = controlCommand.typeCode;
                  // The sesame's deviceId is read as hex, so its bytes go into the payload as the
                  // address.
                  byte[] mac = HexUtils.toBytes(controlCommand.header.deviceId);
                  byte[] b = controlCommand.dataBytes;
                  Logger.info(tag, "mac: " + HexUtils.toHex(mac));

                  // Layout: typeCode, then 0x1, then the address bytes, then dataBytes. With
                  // typeCode 2, a 6-byte address and 16 data bytes, the payload is 24 bytes.
                  // Little-endian order changes nothing here, because only single bytes and byte
                  // arrays are put.
                  byte[] data = ByteBuffer.allocate(2 + mac.length + b.length)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(type)
                    .put((byte) 0x1)
                    .put(mac)
                    .put(b)
                    .array();
                  controlCommand.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_SESAME, data);
               } else {
                  controlCommand.success = false;
                  controlCommand.done = true;
               }
            }
            break;
         }
      }
   }

   @Override
   public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
      RequestPayload controlCommand = (RequestPayload)context;
      switch (event.code) {
         // GATT results.
         case 270:
         case 271: {
            // Both 270 and 271 arrive as GattEvent. Only the add-user case tells the two apart.
            GattEvent btEvent = (GattEvent)event;
            String actionName = "";
            try { actionName = getProcedures()[step].name; } catch (Exception e) {}
            switch (actionName) {
               case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST": {
                  Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_GATT_SEND_WRITE_CMD_GET_SESAME_LIST.");
                  resultCode = 1297;
                  // Only a command 775 event from this gateway's device id counts as a result here.
                  // Other GATT events are ignored while the step waits.
                  if (btEvent.commandCode == 775 &&
                    btEvent.address.contentEquals(controlCommand.attributes.deviceId)) {
                     Logger.debug(tag, "handleGattSendWriteCmdGetSesameListResult[+], commandSuccess: " + btEvent.success + ", result: " + btEvent.result);

                     synchronized (controlCommand) {
                        if (btEvent.success) {
                           // A null sesameIds list counts as empty. The lookup uses the
                           // lower-cased sesame id, so the stored ids are compared in lower case.
                           List<String> sesameIdList = controlCommand.attributes.sesameIds == null ? new ArrayList<>() : controlCommand.attributes.sesameIds;
                           if (!sesameIdList.contains(controlCommand.header.deviceId.toLowerCase())) {
                              // Success here means the sesame is not yet listed on the gateway. A
                              // sesame that is already listed fails the step with 1282.
                              controlCommand.success = true;
                              controlCommand.done = true;

                              sesameIdList = controlCommand.attributes.sesameIds == null ? new ArrayList<>() : controlCommand.attributes.sesameIds;
                              // The slot is the number of ids already listed. With three listed
                              // ids, typeCode becomes 3 and is sent as the first byte of the
                              // SET_SESAME payload. The byte cast wraps any count above 127 to a
                              // negative value.
                              controlCommand.typeCode = (byte)sesameIdList.size();
                              Logger.debug(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesameStoredPosition: " + controlCommand.typeCode);
                           } else {
                              resultCode = 1282;
                              controlCommand.success = false;
                              controlCommand.done = true;
                           }
                        } else {
                           // A failed list command gives the same 1282 code as an already-listed
                           // sesame.
                           resultCode = 1282;
                           controlCommand.success = false;
                           controlCommand.done = true;
                        }
                     }
                  }
                  break;
               }
               case "GATT_SEND_WRITE_CMD_SET_SESAME": {
                  Logger.info(tag, "onExecute[+], SUB_ACTION_LINK_SESAME_GATT_SEND_WRITE_CMD_SET_SESAME.");
                  resultCode = 1297;
                  // Any command 774 event from this gateway completes the step, with
                  // btEvent.success as its outcome.
                  if (btEvent.commandCode == 774 &&
                    btEvent.address.contentEquals(controlCommand.attributes.deviceId)) {
                     Logger.debug(tag, "handleGattSendWriteCmdSetSesameResult[+], commandSuccess: " + btEvent.success + ", result: " + btEvent.result);

                     synchronized (controlCommand) {
                        controlCommand.success = btEvent.success;
                        controlCommand.done = true;
                     }
                  }
                  break;
               }
               case "GATT_SEND_CMD_ADD_USER": {
                  // Only event type 270 with command 305 from the sesame's own id is taken as the
                  // add-user reply. The rest is dropped.
                  if (btEvent.code == 270) {
                     if (btEvent.commandCode == 305 &&
                       btEvent.address.contentEquals(controlCommand.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdAddUserResult[+], commandSuccess:" + btEvent.success + ", result:" + btEvent.result);

                        synchronized (controlCommand) {
                           if (btEvent.success) {
                              // Success here leaves resultCode at the 1297 default set when the
                              // step started.
                              controlCommand.success = true;
                           } else {
                              // Only a failed add-user reply sets 1296. Replies that are not from
                              // the sesame, or are not 305, keep the step waiting.
                              resultCode = 1296;
                              controlCommand.success = false;
                           }
                           controlCommand.done = true;
                        }
                     }
                  }
                  break;
               }
            }
            break;
         }
         // bond state changes.
         case 256: {
            // Bond-state events come in as GattEvent, and bondState carries the new state.
            GattEvent btEvent = (GattEvent)event;
            String actionName = "";
            try { actionName = getProcedures()[step].name; } catch (Exception e) {}
            switch (actionName) {
               case "BT_CREATE_BOND": {
                  Logger.info(tag, "handleBtCreateBondResult[+], bond state: " + btEvent.bondState);
                  // Only bond changes for this sesame's address count. A BOND_BONDING update
                  // matches neither branch and keeps the step waiting.
                  if (btEvent.address.contentEquals(controlCommand.header.deviceId)) {
                     synchronized (controlCommand) {
                        if (btEvent.bondState == BluetoothDevice.BOND_BONDED) {
                           controlCommand.success = true;
                           controlCommand.done = true;
                        } else if (btEvent.bondState == BluetoothDevice.BOND_NONE) {
                           // A bond that falls back to none fails the step with the same 1298
                           // default set at its start.
                           resultCode = 1298;
                           controlCommand.success = false;
                           controlCommand.done = true;
                        }
                     }
                  }
                  break;
               }
            }
            break;
         }
         // HTTP results.
         case 769: {
            // HTTP replies come in as ResultEvent and are matched by request code, not by address.
            ResultEvent resultEvent = (ResultEvent)event;
            String actionName = "";
            try { actionName = getProcedures()[step].name; } catch (Exception e) {}
            switch (actionName) {
               case "HTTP_BIND_SESAME_TO_GATEWAY": {
                  // 1538 is the code given to the bind callback in onStepStarted, so replies to
                  // other requests are ignored.
                  if (resultEvent.requestCode == 1538) {
                     Logger.debug(tag, "handleHttpBindSesameToGatewayResult[+], commandSuccess: " + resultEvent.success);
                     synchronized (controlCommand) {
                        // Success needs both the success flag and a non-null result. Otherwise the
                        // event's error code and message are copied into the fields onFail
                        // reports.
                        if (resultEvent.success && (resultEvent).result != null) {
                           Logger.info(tag, "response: " + (resultEvent).result);
                           controlCommand.success = true;
                        } else {
                           resultCode = resultEvent.errorCode;
                           controlCommand.success = false;
                           failureMessage = resultEvent.errorMessage;
                        }
                        controlCommand.done = true;
                     }
                  }
                  break;
               }
            }
            break;
         }
      }
   }

   @Override
   public final void onSuccess(Procedure.ProcedureContext context) {
      Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_LINK_SESAME_DONE.");
      RequestPayload command = (RequestPayload)context;

      // Only the sesame's link is closed here. The gateway's link in attributes stays in use for
      // the list request further down.
      command.header.disconnectBt();

      if (SesameManager.instance == null) {
         SesameManager.instance = new SesameManager();
      }

      // store the gateway on the sesame's data.
      String gatewayId = command.attributes.deviceId;
      String gatewayCommonName = command.attributes.gatewayData.getCommonName();
      // The gateway id and common name are saved on the stored sesame record. A registered device
      // object gets the new data under its own lock, and an unregistered id skips that update.
      SesameData sesameData = SesameData.getSesameData(command.header.deviceId);
      sesameData.setGatewayId(gatewayId);
      sesameData.setGatewayCommonName(gatewayCommonName);
      sesameData.save();
      String sesameId = sesameData.getDeviceId();

      if (DeviceRegistry.instance == null) {
         DeviceRegistry.instance = new DeviceRegistry();
      }
      SesameDevice2 sesameDevice = (SesameDevice2) DeviceRegistry.instance.getDevice(sesameId);
      if (sesameDevice != null) {
         synchronized (sesameDevice) {
            sesameDevice.updateData(sesameData);
         }
      }

      // add the sesame to the gateway's data.
      if (GatewayManager.instance == null) {
         GatewayManager.instance = new GatewayManager();
      }
      String linkedGatewayId = command.attributes.deviceId;
      String linkedSesameId = command.header.deviceId;
      GatewayData gatewayData = GatewayData.getGatewayData(linkedGatewayId);
      List<String> sesameIdList = gatewayData.getSesameIdList();
      // Gateway lists hold upper-case ids. The check keeps an id from being added twice, and the
      // record is saved only when an id was added.
      if (!sesameIdList.contains(linkedSesameId.toUpperCase())) {
         sesameIdList.add(linkedSesameId.toUpperCase());
         gatewayData.setSesames(GatewayListResponse.Gateway.getSesames(sesameIdList));
         gatewayData.save();
      }
      if (GatewayManager.instance == null) {
         GatewayManager.instance = new GatewayManager();
      }
      // A live gateway object, if one exists, gets the updated data under its own lock.
      GatewayDevice gateway = GatewayManager.instance.getGateway(linkedGatewayId);
      if (gateway != null) {
         synchronized (gateway) {
            gateway.setGatewayData(gatewayData);
         }
      }

      // The log entry is made with action code 11 and the gateway id.
      command.header.saveDeviceActionLog(11, command.attributes.deviceId, 0);

      // MQTT connect.
      if (MqttManager.getInstance().state != 4) {
         MqttManager mqttManager = MqttManager.getInstance();
         mqttManager.retryCount = 0;
         mqttManager.connect();
      } else {
         command.header.connectMqtt();
      }

      // refresh the gateway's sesame list.
      byte[] isExpiredCheck = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
      // The gateway is asked for its sesame list again with the same one-byte argument as step 0.
      command.attributes.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, isExpiredCheck);

      // procedure done.
      ConnectResultEvent connectResultEvent = new ConnectResultEvent(1293);
      connectResultEvent.deviceId = command.header.deviceId;
      connectResultEvent.gatewayId = command.attributes.deviceId;
      connectResultEvent.success = true;
      EventBus.getDefault().post(connectResultEvent);
   }

   @Override
   public final void onFail(int step, Procedure.ProcedureContext context) {
      RequestPayload command = (RequestPayload)context;
      synchronized (command) {
         Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_LINK_SESAME_DONE, step: " + getProcedures()[step].name);

         // Step indexes here follow the order of actions: 2 is the gateway bind over HTTP, 3 is
         // adding the user and 4 sets the sesame on the gateway. The bind request has already gone
         // out by any of these steps, so the gateway is unbound again. A failure at 0 or 1 sends
         // no unbind.
         switch (step) {
            case 2:      // HTTP_BIND_SESAME_TO_GATEWAY.
            case 3:      // GATT_SEND_CMD_ADD_USER.
            case 4: {    // GATT_SEND_WRITE_CMD_SET_SESAME.
               // HTTP unbind gateway command.
               if (GatewayManager.instance == null) {
                  GatewayManager.instance = new GatewayManager();
               }
               // Asks for the bind of this sesame to this gateway to be removed, using the gateway
               // id and then the sesame id.
               GatewayManager.unbindGateway(command.attributes.deviceId, command.header.deviceId);
               break;
            }
         }

         // The sesame's Bluetooth link is closed before the failure event is posted. disconnect(2)
         // is called after the event.
         synchronized (command.header) {
            if (command.header != null) {
               command.header.disconnectBt();

               ConnectResultEvent connectResultEvent = new ConnectResultEvent(1293);
               connectResultEvent.deviceId = command.header.deviceId;
               connectResultEvent.gatewayId = command.attributes.deviceId;
               connectResultEvent.success = false;
               connectResultEvent.step = step;
               // This holds the last code that was stored. For example, a timeout in step 0 keeps
               // the 1297 set when the step started, and a sesame already on the gateway reports
               // 1282.
               connectResultEvent.errorCode = resultCode;
               // This holds whatever the last failed HTTP bind stored, which can come from an
               // earlier run, because the handler is shared and nothing here clears the field.
               connectResultEvent.errorMessage = failureMessage;
               EventBus.getDefault().post(connectResultEvent);

               command.header.disconnect(2);
            }
         }
      }
   }
}
