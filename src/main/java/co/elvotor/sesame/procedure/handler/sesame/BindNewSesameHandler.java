/*
 * Drives the fixed step sequence for binding a Sesame from one shared handler instance.
 * onStepStarted looks up the step name, sets errorCode and issues that step's request over XMPP,
 * as a GATT write through CmdEngine, through a gateway, or as an HTTP call; steps that do not
 * apply to this Sesame report success and done on the TypedMessage context at once.
 * onStepCompleted receives events, keeps only those whose code, command id or request code belongs
 * to the current step, and records the outcome on the same context under its lock. onFail and
 * onSuccess both post a ConnectResultEvent with code 1283: onFail after undoing device and cloud
 * state for the later steps, onSuccess after saving permission 0. The fields errorCode, gateway,
 * gatewayIndex and pendingRevokeCount carry state from a step's start to its completion and from
 * one step to the next.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import android.bluetooth.BluetoothDevice;
import app.sesame.BearerInterface;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.BleManager;
import app.sesame.CmdEngine;
import app.sesame.CommandType;
import app.sesame.GatewayCommand;
import app.sesame.DeviceStateMachineManager;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GatewayDevice;
import app.sesame.GatewayManager;
import app.sesame.GattEvent;
import app.sesame.GattWriteCommandTask;
import app.sesame.SesameCommand;
import app.sesame.XmppEvent;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ProtocolMessage;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.SesameManager;
import app.sesame.TypedMessage;
import app.sesame.XmppSender;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameNotification;
import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.network.AccountInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;

/**
 * Procedure that binds a new Sesame: checks its registration, pairs it over Bluetooth,
 * revokes existing keys, unbinds it from a gateway, registers it and writes the user key,
 * time and name to the device.
 */
public class BindNewSesameHandler extends ProcedureHandler {

	/**
	 * Created lazily by getInstance; because one instance serves every bind, the other fields keep
	 * values from earlier runs unless a step resets them.
	 */
	private static BindNewSesameHandler instance;
	/**
	 * Gateway the Sesame is bound to, resolved again whenever GET_SESAME_LIST or SET_SESAME_ZERO
	 * starts; onStepCompleted reads its sesameIds and deviceId to match gateway replies.
	 */
	private GatewayDevice gateway;
	/**
	 * Number of revoke replies still awaited in REVOKE_KEYS; set to the number of key records when
	 * the step starts and decremented for each successful reply.
	 */
	private int pendingRevokeCount = 0;
	/**
	 * Position of this Sesame in the gateway's sesame list, or -1 when not found; stored as a byte
	 * and read by SET_SESAME_ZERO, which fails on any negative value.
	 */
	private byte gatewayIndex = -1;
	private BindNewSesameHandler() {
	}

	/**
	 * Not synchronized; the first call creates the instance and later calls return the same one.
	 */
	public static BindNewSesameHandler getInstance() {
		if (instance == null) {
			instance = new BindNewSesameHandler();
		}
		return instance;
	}

	/**
	 * Steps run in this order, and later steps depend on earlier ones. GET_SESAME_LIST sets
	 * gatewayIndex, which SET_SESAME_ZERO reads. REVOKE_KEYS runs before UNREGISTER_SESAME.
	 * onFail matches these names as literal strings, so renaming a step here also means changing
	 * onFail and both switches. The second argument is given in multiples of 10000; steps
	 * without it use the ProcedureStep default.
	 */
	private final Procedure.ProcedureStep[] steps = new Procedure.ProcedureStep[] {
		new Procedure.ProcedureStep("XMPP_SEND_CMD_CHECK_SESAME_REG_STATUS", 10000 * 1),
		new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER_4_PREPARE", 10000 * 2),
		new Procedure.ProcedureStep("BT_CREATE_BOND", 10000 * 1),
		new Procedure.ProcedureStep("REVOKE_KEYS", 10000 * 1),
		new Procedure.ProcedureStep("HTTP_UNBIND_SESAME_FROM_GATEWAY", 10000 * 1),
		new Procedure.ProcedureStep("XMPP_SEND_CMD_UNREGISTER_SESAME", 10000 * 1),
		new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_GET_SESAME_LIST"),
		new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_SET_SESAME_ZERO"),
		new Procedure.ProcedureStep("XMPP_SEND_CMD_SESAME_REGISTER", 10000 * 1),	
		new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER", 10000 * 2),	
		new Procedure.ProcedureStep("GATT_SEND_CMD_SET_TIME", 10000 * 2),	
		new Procedure.ProcedureStep("GATT_SEND_CMD_SET_NAME", 10000 * 2),
		new Procedure.ProcedureStep("GATT_READ_CHARACTERISTIC_ILOCK_VERSION"),	
		new Procedure.ProcedureStep("HTTP_SEND_CMD_SESAME_STATUS")	
	};

	/**
	 * Returns the same array on every call, so the step index given to each callback maps to one
	 * fixed name.
	 */
	@Override
	public final Procedure.ProcedureStep[] getProcedures() {
		return steps;
	}

	/**
	 * Each step sets this when it starts, so onFail reports a code for the step that failed.
	 * Event handlers may overwrite it with a more specific code.
	 */
	private int errorCode;

	/**
	 * Runs with the index of the step that failed. Cleanup applies only to the five steps from
	 * GATT_SEND_CMD_ADD_USER onward, which come after the Sesame was registered over XMPP;
	 * failures in earlier steps only post the event.
	 */
	@Override
	public final void onFail(int step, Procedure.ProcedureContext _ctx) {
		Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_BIND_NEW_SESAME_DONE, step: " + getProcedures()[step].name);

		TypedMessage ctx = (TypedMessage) _ctx;

		String stepName = "";
		try {
			stepName = getProcedures()[step].name;

		} catch (Exception e) {}

		// Matched by literal name; an index outside the array leaves stepName empty, so no cleanup
		// runs.
		if (stepName.equals("GATT_SEND_CMD_ADD_USER") ||
				stepName.equals("GATT_SEND_CMD_SET_TIME") ||
				stepName.equals("GATT_SEND_CMD_SET_NAME") ||
				stepName.equals("GATT_READ_CHARACTERISTIC_ILOCK_VERSION") ||
				stepName.equals("HTTP_SEND_CMD_SESAME_STATUS")) {

			//Delete the registered key in device
			GattWriteCommandTask task = 
					new GattWriteCommandTask(
							SesameCommand2.CMD_CLEAR_USERS,
							null,
							ctx.header);
			// The clear-users write is queued on the command engine and unregisterSesame follows
			// immediately; neither outcome is waited for or checked here.
			CmdEngine.instance.submitCommand(task);

			//Unregister the Sesame
			SesameManager.getInstance().unregisterSesame(ctx.header.deviceId);
		}		

		// Same event code as the success path in onSuccess; listeners tell them apart by success,
		// and here they also get the failing step index and the last errorCode a step or handler
		// set.
		ConnectResultEvent evt = new ConnectResultEvent(1283);
		evt.success = false;
		evt.step = step;
		evt.errorCode = errorCode;

		EventBus.getDefault().post(evt);
	}

	/**
	 * Starts one step. errorCode is set first, then the request is sent; the result arrives later
	 * through onStepCompleted unless the branch sets success and done itself.
	 */
	@Override
	public final void onStepStarted(int step, Procedure.ProcedureContext _ctx) {

		TypedMessage ctx = (TypedMessage) _ctx;

		String stepName = "";
		try {
			stepName = getProcedures()[step].name;

		} catch (Exception e) {}

		// An empty stepName from an out-of-range index matches no case, so nothing is sent.
		switch (stepName) {
		case "XMPP_SEND_CMD_CHECK_SESAME_REG_STATUS":
			//Check device ownership status in cloud
			this.errorCode = 1308;

			// Completion is not set here; it comes from the XmppEvent for CMD_CHECK_DEVICE in
			// onStepCompleted.
			synchronized (ctx) {
				HashMap<String, Object> xmppCmdMsg = new HashMap<String, Object>();
				xmppCmdMsg.put("type", CommandType.CMD_CHECK_DEVICE);
				xmppCmdMsg.put("device_id", ctx.header.deviceId.toUpperCase());

				XmppSender.getInstance().sendCommand(xmppCmdMsg);
			}

			break;
		case "GATT_SEND_CMD_ADD_USER_4_PREPARE":
			// Writes the same CMD_ADD_USER payload that GATT_SEND_CMD_ADD_USER writes later, but
			// before bonding; onStepCompleted ends it on a reply with command code 305.
			this.errorCode = 1297;
			
			synchronized (ctx) {

				// The layout is one byte of value 1, then the access key, then the device password.
				// For example, a 4-byte key and a 16-byte password give a 21-byte buffer.
				ByteBuffer buf = 
						ByteBuffer.allocate(1 + ctx.header.accessKey.length + ctx.header.devicePassword.length);
				buf.put((byte)1);
				buf.put(ctx.header.accessKey);
				buf.put(ctx.header.devicePassword);

				GattWriteCommandTask task = 
						new GattWriteCommandTask(
								SesameCommand2.CMD_ADD_USER,
								buf.array(),
								ctx.header);
				CmdEngine.instance.submitCommand(task);
			}

			break;
		case "BT_CREATE_BOND":
			this.errorCode = 1298;

			synchronized (ctx) {
				//Create Bluetooth bond/pairing		
				if (ctx.connection.device.getBondState() != BluetoothDevice.BOND_BONDED) {

					// Set only by a normal return from createBond; an exception leaves it false
					// and fails the step at once.
					boolean success = false;
					try {
						success = BleManager.getInstance().createBond(ctx.connection.device);			
					} catch (Exception e) {}

					// When createBond returns true, the step stays open until a bond event arrives
					// in onStepCompleted.
					if (!success) {
						Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, " +
								"call bond function fail, complete action.");

						ctx.success = false;
						ctx.done = true;
					}

				} else {

					// An existing bond needs no event, so the step reports success right away.
					Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, " +
							"already bond, complete action.");

					ctx.success = true;
					ctx.done = true;
				}
			}
			break;
		case "REVOKE_KEYS":
			this.errorCode = 1308;

			// revokeGuestKeys either ends the step itself or leaves it open for one XMPP reply per
			// key record.
			revokeGuestKeys(ctx);
			
			break;
		case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
			this.errorCode = 1317;
			
			synchronized (ctx) {
				//Unbind from gateway
				if(ctx.header.getSesameData().enableGateway()) {
					// Completion comes from a ResultEvent with request code 1539, whose handler
					// also removes the Sesame from the local gateway record.
					GatewayManager.getInstance().unbindGateway(ctx.header.getSesameData().getGatewayId(), ctx.header.deviceId.toUpperCase());
					
				} else {
					//Ignore this step
					ctx.success = true;
					ctx.done = true;
				}
			}			
			
			break;
		case "XMPP_SEND_CMD_UNREGISTER_SESAME":
			this.errorCode = 1308;
			
			synchronized (ctx) {
				//Send unregister Sesame command to backend
				if(ctx.header.getSesameData().getPermission() == 0) {
					// Sent only when the stored permission is 0; any other permission skips the
					// step as successful.
					HashMap<String, Object> xmppCmdMsg = new HashMap<String, Object>();
					xmppCmdMsg.put("type", CommandType.CMD_DEVICE_UNREGISTER);
					xmppCmdMsg.put("device_id", ctx.header.deviceId.toUpperCase());

					XmppSender.getInstance().sendCommand(xmppCmdMsg);

				} else {
					//Ignore this step
					ctx.success = true;
					ctx.done = true;
				}
			}								
			
			break;	
		case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
			this.errorCode = 1297;
			// Reset on every run, because the singleton keeps the value from a previous bind.
			gatewayIndex = -1;
			
			synchronized (ctx) {
				//Send GATT cmd to get gateway sesame list
				if(ctx.header.getSesameData().enableGateway()) {
					
					GatewayManager mgr = GatewayManager.getInstance();
					
					// The same lookup is repeated in SET_SESAME_ZERO, so each step uses the
					// gateway known when it starts.
					gateway = mgr.getGateway(ctx.header.getSesameData().getGatewayId());
					
					// A gateway not held by GatewayManager is built from its stored GatewayData.
					if(gateway == null) {
						gateway = new GatewayDevice(GatewayData.getGatewayData(ctx.header.getSesameData().getGatewayId()));
					}
										
					// A bearer counts only when isAvailable() is true and its state equals 6; the
					// Bluetooth bearer is tried first and the MQTT bearer second.
					boolean ok = false;

					BearerInterface status = gateway.getBtInterface();
					if (status.isAvailable()) {
						if (status.state == 6) {
							ok = true;
						}
					}

					if (ok) {
						// One-byte argument of value 0 for CMD_GET_SESAME_LIST; the reply is
						// matched in onStepCompleted by command code 775.
						byte[] que = 
								ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN)
								.put((byte)0)
								.array();
					
						gateway.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, que);
						
					} else {

						//Otherwise request the sesame list over XMPP
						status = gateway.mqttInterface;
						// Same availability test, now on the MQTT bearer; the answer to
						// requestSesames is matched as a protocol message on port 249 from this
						// gateway.
						if (status.isAvailable()) {
							if (status.state == 6) {
								ok = true;
							}
						}

						if(ok) {
							gateway.requestSesames();
							
						} else {
							// With neither bearer usable, the step fails at once with errorCode
							// 1297.
							ctx.success = false;
							ctx.done = true;
						}
					}
				} else {
					//Ignore this step
					ctx.success = true;
					ctx.done = true;
				}
			}									
			
			break;
		case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
			this.errorCode = 1297;
			
			synchronized (ctx) {
				//Send the sesame slot index to the gateway
				if(ctx.header.getSesameData().enableGateway()) {
					
					GatewayManager mgr = GatewayManager.getInstance();
					
					gateway = mgr.getGateway(ctx.header.getSesameData().getGatewayId());
					
					if(gateway == null) {
						gateway = new GatewayDevice(GatewayData.getGatewayData(ctx.header.getSesameData().getGatewayId()));
					}
					
					// A negative index means GET_SESAME_LIST did not find this Sesame in the
					// gateway's list, so the step fails; the return leaves onStepStarted directly.
					if (gatewayIndex < 0) {
						ctx.success = false;
						ctx.done = true;
						return;
					}
					
					// Skipped as successful only when the gateway is neither Bluetooth-ready nor
					// owned; if either holds, the slot is sent.
					if (!gateway.isBtReady() && !gateway.isOwned()) {
						//Ignore this step
						ctx.success = true;
						ctx.done = true;
						
						return;
					}
										
					// Completion is matched by GATT command code 774 or by a protocol message on
					// port 248 from this gateway.
					gateway.sendSesameSlot(gatewayIndex);
					
				} else {
					//Ignore this step
					ctx.success = true;
					ctx.done = true;
				}
			}	

			break;
		case "XMPP_SEND_CMD_SESAME_REGISTER":
			this.errorCode = 1308;
			
			synchronized (ctx) {
				//Send register Sesame to device cloud
				HashMap<String, Object> xmppCmdMsg = new HashMap<String, Object>();
				// Sends the encrypted device password, the stored name and the header's location;
				// unlike the other XMPP commands here, it uses the three-argument sendCommand with
				// null email and message.
				xmppCmdMsg.put("type", CommandType.CMD_DEVICE_REGISTER);
				xmppCmdMsg.put("device_id", ctx.header.deviceId.toUpperCase());
				xmppCmdMsg.put("password", ctx.header.getSesameData().getEncryptedDevicePassword());
				xmppCmdMsg.put("nick_name", ctx.header.getSesameData().getDeviceName());
				xmppCmdMsg.put("geolocation", ctx.header.location);

				XmppSender.getInstance().sendCommand(xmppCmdMsg, null, null);
			}				
			break;
		case "GATT_SEND_CMD_ADD_USER":
			this.errorCode = 1297;

			synchronized (ctx) {
				//Send CMD_ADD_USER command with GATT protocol
				ByteBuffer buf = 
						ByteBuffer.allocate(1 + ctx.header.accessKey.length + ctx.header.devicePassword.length);
				// Same layout as GATT_SEND_CMD_ADD_USER_4_PREPARE: byte 1, access key, device
				// password; the reply is matched by command code 305 as in that step.
				buf.put((byte)1);
				buf.put(ctx.header.accessKey);
				buf.put(ctx.header.devicePassword);

				GattWriteCommandTask task = 
						new GattWriteCommandTask(
								SesameCommand2.CMD_ADD_USER, 
								buf.array(),
								ctx.header);
				CmdEngine.instance.submitCommand(task);

			}
			break;			
		case "GATT_SEND_CMD_SET_TIME":
			this.errorCode = 1297;

			synchronized (ctx) {

				//Get current time with UTC time zone.
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				
				// The year is sent as an offset from 2000 and cast to one byte like the other
				// fields.
				final int year = (cal.get(Calendar.YEAR)-2000);
				// Calendar months start at 0, so January (0) is sent as 1.
				final int month = cal.get(Calendar.MONTH)+1;
				final int day = cal.get(Calendar.DAY_OF_MONTH);
				final int hour = cal.get(Calendar.HOUR_OF_DAY);
				final int minute = cal.get(Calendar.MINUTE);
				final int second = cal.get(Calendar.SECOND);
				// Calendar counts Sunday as 1 and Saturday as 7; subtracting 1 sends Sunday as 0
				// and Saturday as 6.
				final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)-1;

				Logger.verbose(tag + ":" + ctx.header.deviceId,  
						"setTime:" + year + "-" + month + "-" + day + " " + 
						hour + ":" + minute + ":" + second + ", dayOfWeek=" + dayOfWeek);
				
				// Seven bytes in order: year, month, day, hour, minute, second, day of week, all
				// from the UTC calendar; the reply is matched by command code 293.
				ByteBuffer buf = 
						ByteBuffer.allocate(7);
				buf.put((byte)year);
				buf.put((byte)month);
				buf.put((byte)day);
				buf.put((byte)hour);
				buf.put((byte)minute);
				buf.put((byte)second);
				buf.put((byte)dayOfWeek);

				GattWriteCommandTask task = 
						new GattWriteCommandTask(
								SesameCommand2.CMD_SET_TIME, 
								buf.array(),
								ctx.header);
				CmdEngine.instance.submitCommand(task);				
			}

			break;
		case "GATT_SEND_CMD_SET_NAME":
			this.errorCode = 1297;

			synchronized (ctx) {

				BleManager mgr = BleManager.getInstance();

				// The name written is the one Bluetooth reports for this connection, not the name
				// in the Sesame data; it is then saved into the Sesame data.
				String deviceName = mgr.getBtName(ctx.connection.device);

				// The 32-byte buffer holds the UTF-8 name from offset 0, zero padding, and the
				// name's byte length at offset 31. For example, a 4-character ASCII name fills
				// bytes 0 to 3, bytes 4 to 30 stay 0 and byte 31 holds 4.
				ByteBuffer buf = 
						ByteBuffer.allocate(32);
				byte[] name = deviceName.getBytes(Charset.forName("UTF-8"));
				buf.put(name);
				buf.position(31);
				buf.put((byte)name.length);

				GattWriteCommandTask task = 
						new GattWriteCommandTask(
								SesameCommand2.CMD_SET_NAME, 
								buf.array(),
								ctx.header);
				CmdEngine.instance.submitCommand(task);	

				// Saved right after the write is queued, before the device confirms it with
				// command code 320.
				ctx.header.getSesameData().setDeviceName(deviceName);
				ctx.header.getSesameData().save();
			}

			break;			
		case "GATT_READ_CHARACTERISTIC_ILOCK_VERSION":
			this.errorCode = 1297;
			
			//Read IL device firmware version			
			synchronized (ctx) {

				// The reply is matched as a 271 event with command code 514, and the version bytes
				// are then read from the connection's tx characteristic.
				ctx.header.sendCommand(SesameCommand.CMD_READ_ILOCK_VERSION.code, null, 0, 0);

			}
			break;				
		case "HTTP_SEND_CMD_SESAME_STATUS":
			this.errorCode = 1317;

			//Upload battery, firmware version and lock state
			synchronized (ctx) {
				Map<String, Object> map = new HashMap<String, Object>();
				Map<String,Object> sesame = new HashMap<String,Object>();
				// Battery, firmware version and lock state come from values the header already
				// holds; the version is the one read in the previous step.
				sesame.put("battery", (int) ctx.header.getBatteryLevel());
				sesame.put("firmware_version", ctx.header.getIlockVersion());
				sesame.put("locked", ctx.header.isLocked());
				map.put("sesame",sesame);

				// The Retrofit service is created on first use and kept in the shared static
				// field.
				if(ApiClient2.accountService == null) {
					ApiClient2.accountService = ApiClient2.getRetrofit().create(AccountInterface.class);
				}

				// getUUID returns the id stored when XMPP_SEND_CMD_SESAME_REGISTER succeeded, so
				// this step depends on that one.
				Call<Void> call = ApiClient2.accountService.updateStatus(ctx.header.getSesameData().getUUID(), map);

				// 1619 is the eventCode that onStepCompleted waits for to finish this step.
				ApiCallback<Void> callBack = new ApiCallback<Void>(Void.class, 1619);
				callBack.enqueue(call);
			}
			break;		
		}
	}

	/**
	 * Revoke the guest and manager keys of the device.
	 * @param ctx the context of action.
	 */
	private void revokeGuestKeys(TypedMessage ctx) {
		
		// The command for each record is chosen from its permission: 2 sends the guest-key revoke,
		// 1 the manager-key revoke, and each goes out with the key holder's email and a notice
		// text.
		synchronized (ctx) {
			//Send revoke users command to backend
			
			//Get all guest keys data from local database
			List<UserData> users = UserData.getAllGuestUserDataList(ctx.header.getSesameData().getDeviceId());
			
			// Nothing to revoke when the stored permission is not 0 or no guest records exist, so
			// the step succeeds without waiting.
			if (ctx.header.getSesameData().getPermission() != 0 || users.isEmpty()) {
				ctx.success = true;
				ctx.done = true;
				
				return;
			}
					
			
			// Set before any command is sent, so the count is in place when replies come back; for
			// example, three records give 3, and the step ends after the third successful reply.
			pendingRevokeCount = users.size();
			for(UserData data : users) {

				Logger.debug(tag, data.toString());

				String email = data.getEmail();
				String msg = "";
				
				HashMap<String, Object> xmppCmdMsg = new HashMap<String, Object>();

				if(data.getPermission() == 2) {
					xmppCmdMsg.put("type", CommandType.CMD_REVOKE_GUEST_KEY);
					xmppCmdMsg.put("device_id", ctx.header.deviceId.toUpperCase());
					
					msg = "Your guest key \"" + ctx.header.getSesameData().getDeviceName() + "\" is revoked by " +
							"\" from " +
							AppState.Holder.getCurrentUserId() +
							".";
					
				} else if(data.getPermission() == 1) {
					xmppCmdMsg.put("type", CommandType.CMD_REVOKE_MANAGER_KEY);
					xmppCmdMsg.put("device_id", ctx.header.deviceId.toUpperCase());
					
					msg = "Your manager key \"" + ctx.header.getSesameData().getDeviceName() + "\" is revoked by " +
							"\" from " +
							AppState.Holder.getCurrentUserId() +
							".";
				}

				// One command per record; replies are matched in onStepCompleted by command id
				// 1299 or 1301.
				XmppSender.getInstance().sendCommand(xmppCmdMsg, email, msg);	
			}
		}
	}
	
	/**
	 * Response to the events received when {@link #onStepStarted(int, Procedure.ProcedureContext)}
	 * and {@link #onFail(int, Procedure.ProcedureContext)} called.
	 * 
	 * @param step the step where the event was triggered with.
	 * @param _ctx the context of action
	 * @param event the received event.
	 */
	@Override
	public final void onStepCompleted(int step, Procedure.ProcedureContext _ctx, Procedure.ProcedureEvent event) {

		// Handles every event delivered while a step runs. A branch reports the result by setting
		// success and done; an event that does not match the step's expected code and id is
		// ignored, and the step keeps waiting.
		TypedMessage ctx = (TypedMessage) _ctx;

		GattEvent gattEvent = null;
		XmppEvent result = null;
		ResultEvent resultEvent = null;
		ProtocolMessage protocolMessage = null;
		
		// Codes 256, 270 and 271 are read as GattEvent, 526 as XmppEvent, 769 as ResultEvent, and
		// 1040 and 1041 as ProtocolMessage; any other code returns here.
		switch (event.code) {
		case 256:
			gattEvent = (GattEvent) event;
			break;
		case 270:
		case 271:
			gattEvent = (GattEvent) event;
			break;
		case 526:
			result = (XmppEvent) event;
			break;
		case 769:
			resultEvent = (ResultEvent) event;
			break;
		case 1040:
		case 1041:
			protocolMessage = (ProtocolMessage) event;
			break;
		default:
			return;
		}

		// GATT events from another address are dropped for every step; XMPP, result and protocol
		// events are not filtered by address here.
		if (gattEvent != null) {
			if (!gattEvent.address.contentEquals(ctx.header.deviceId)) {
				return;
			}
		}

		String stepName = "";
		try {
			stepName = getProcedures()[step].name;

		} catch (Exception e) {}

		switch (stepName) {

		case "XMPP_SEND_CMD_CHECK_SESAME_REG_STATUS":
			
			if (result != null) {
				if (result.code == 526) {

					if (result.commandId == CommandType.CMD_CHECK_DEVICE.commandId) {
						Logger.info(tag, "handleXmppSendCmdCheckDeviceRegistrationStatusResult[+], "
								+ "commandSuccess: " + result.success);

						synchronized (ctx) {
							// A successful check stores permission -1, saving only when the stored
							// value differs.
							if (result.success) {
								ctx.success = true;
								
								if (ctx.header.getSesameData().getPermission() != -1) {
									ctx.header.getSesameData().setPermission(-1);
									ctx.header.getSesameData().save();
								}
								
							} else {
								// A failed check still passes when the stored permission is 0; any
								// other permission fails the step with errorCode 1314.
								if (ctx.header.getSesameData().getPermission() == 0) {
									ctx.success = true;
								} else {
									errorCode = 1314;
									ctx.success = false;
								}
							}

							ctx.done = true;
						}
					}
				}
			}

			break;
		case "GATT_SEND_CMD_ADD_USER_4_PREPARE":
			if (gattEvent != null) {
				if (gattEvent.code == 270) {		
					if (gattEvent.commandCode == 305) {														

						Logger.debug(tag, "handleGattSendCmdAddUser4PrepareResult[+], commandSuccess: "
								+ gattEvent.success
								+ ", result: " + gattEvent.result);

						//This command just for checking the device is ready for response.
						synchronized (ctx) {
							// done is set for any reply with command code 305; success is set only
							// when that write succeeded.
							if (gattEvent.success) {
								ctx.success = true;
							}
							ctx.done = true;
						}
					}
				}
			}
			
			break;
		case "BT_CREATE_BOND":
			if (gattEvent != null) {
				if (gattEvent.code == 256) {		

					Logger.info(tag, "handleBtCreateBondResult[+], "
							+ "bond state: " + gattEvent.bondState);

					// The bond event applies only when its device address equals the one in the
					// header's Bluetooth context.
					if (gattEvent.device.getAddress().compareTo(ctx.header.btContext.device.getAddress()) == 0) {
						synchronized (ctx) {
							// Only BOND_BONDED and BOND_NONE end the step; any other bond state,
							// such as BOND_BONDING, is ignored and the step keeps waiting.
							if (gattEvent.bondState==BluetoothDevice.BOND_BONDED) {
								ctx.success = true;
								ctx.done = true;

							} else if (gattEvent.bondState==BluetoothDevice.BOND_NONE) {
								errorCode = 1298;
								ctx.success = false;
								ctx.done = true;
							}
						}
					}
				}
			}
			break;
		case "REVOKE_KEYS":
			if (result != null) {
				if (event.code == 526) {
					
					if (result.commandId == 1299 ||
							result.commandId == 1301) {
										
						synchronized (ctx) {

							// A successful reply removes the local record named by
							// result.username, when present, and counts down; a failed reply sets
							// errorCode 1307 and success false without counting down.
							if (result.success) {
								if(result.username != null) {
									UserData.removeUserData(ctx.header.getSesameData().getDeviceId(), result.username);
								}
								
								pendingRevokeCount--;
								
							} else {
								errorCode = 1307;
								ctx.success = false;
							}
							
							// The step ends with success once the count reaches zero; for example,
							// with 2 records the first successful reply leaves 1 and the second
							// leaves 0.
							if(pendingRevokeCount == 0) {
								ctx.success = true;
								ctx.done = true;
							}
						}		
					}					
				}
			}
			
			break;
		case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
			if (resultEvent != null) {
				if (resultEvent.code == 769) {
					if (resultEvent.requestCode == 1539) {

						synchronized (ctx) {

							// Success needs both the success flag and a non-null result.
							if (resultEvent.success && resultEvent.result != null) {
								ctx.success = true;
								
								// Removes the Sesame from the local gateway data and logs action
								// 12 with the gateway id.
								GatewayManager.getInstance().removeSesameFromGateway(ctx.header.getSesameData().getGatewayId(), ctx.header.deviceId);
								
								ctx.header.saveDeviceActionLog(12,
										ctx.header.getSesameData().getGatewayId(),
										0);
								
							} else {
								// The error code from the HTTP result replaces the 1317 set at
								// step start.
								errorCode = resultEvent.errorCode;

								ctx.success = false;
							}

							ctx.done = true;
						}
					}
				}
			}

			break;
		case "XMPP_SEND_CMD_UNREGISTER_SESAME":
			if (result != null) {
				if (event.code == 526) {
		
					if (result.commandId == CommandType.CMD_DEVICE_UNREGISTER.commandId) {

						synchronized (ctx) {

							if (result.success) {
								ctx.success = true;
								
								// After unregistering, permission is set to -1, and the Sesame's
								// action log and the current user's notifications for it are
								// cleared.
								ctx.header.getSesameData().setPermission(-1);
								ctx.header.getSesameData().save();

								//Remove device action log
								DeviceActionLog.clearDeviceActionLog(ctx.header.deviceId.toUpperCase());

								//Remove device notification data
								SesameNotification.removeSesameNotification(AppState.Holder.getCurrentUserId(), ctx.header.deviceId);
								
								// Code 1285 carries the device id; it is posted here, while the
								// procedure continues, not at its end.
								ConnectResultEvent evt = new ConnectResultEvent(1285);
								evt.success = true;				
								evt.deviceId = ctx.header.deviceId;
								EventBus.getDefault().post(evt);
								
							} else {
								errorCode = 1307;
								ctx.success = false;
							}

							ctx.done = true;
						}
					}
				}
			}
			break;		
		case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
			if (gattEvent != null) {
				if (gattEvent.commandCode == 775) {

					Logger.debug(tag, "handleGattSendCmdGetSesameListResult[+], commandSuccess: "
							+ gattEvent.success
							+ ", result: " + gattEvent.result);

					synchronized (ctx) {
						if (gattEvent.success) {
							
							// gateway was set when GET_SESAME_LIST started, and a null sesameIds
							// counts as empty. For example, with ids [A, B, C] and deviceId B,
							// gatewayIndex becomes 1.
							List<String> ids = gateway.sesameIds != null ? gateway.sesameIds : new ArrayList<String>();
							
							if (ids.contains(ctx.header.deviceId)) {
								
								int index = ids.indexOf(ctx.header.deviceId);
								gatewayIndex = (byte) index;
							}
						}
						
						// Reports success even when the id was not found or the reply failed; a
						// missing id surfaces in SET_SESAME_ZERO, which fails while gatewayIndex
						// is negative.
						ctx.success = true;
						ctx.done = true;
					}
				}
			}
			
			if (protocolMessage != null) {
				if (protocolMessage.code == 1041) {		
					
					if (protocolMessage.port == 249) {

						// Protocol messages count only from this gateway on port 249, the path
						// used after requestSesames; the index is taken only when the message is
						// secure.
						if (protocolMessage.label.equals(gateway.deviceId)) {

							synchronized (ctx) {
								
								if (protocolMessage.secure) {							
									List<String> ids = gateway.sesameIds != null ? gateway.sesameIds : new ArrayList<String>();
									
									if (ids.contains(ctx.header.deviceId)) {
										
										int index = ids.indexOf(ctx.header.deviceId);
										gatewayIndex = (byte) index;
									}

								}
								ctx.success = true;
								ctx.done = true;
							}
						}
					}
				}
			}
			
			break;
		case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
			// Any GATT event with command code 774 ends the step with success, without reading its
			// success flag.
			if (gattEvent != null) {
				if (gattEvent.commandCode == 774) {						

					synchronized (ctx) {
						ctx.success = true;
						ctx.done = true;
					}
				}
			}
			
			// A protocol message on port 248 from this gateway also ends the step with success;
			// its contents are not read.
			if (protocolMessage != null) {
				if (protocolMessage.code == 1041) {		
					
					if (protocolMessage.port == 248) {

						if (protocolMessage.label.equals(gateway.deviceId)) {

							synchronized (ctx) {
								
								ctx.success = true;
								ctx.done = true;
							}
						}
					}
				}
			}
			
			break;
		case "XMPP_SEND_CMD_SESAME_REGISTER":
			if (result != null) {
				if (event.code == 526) {											
					if (result.commandId == CommandType.CMD_DEVICE_REGISTER.commandId) {
						Logger.debug(tag, "handleXmppSendCmdDevRegResult[+], " + ("commandSuccess:" + result.success));

						synchronized (ctx) {
							if (result.success) {
								// The server answers with the new device's id, which the status upload names.
								ctx.header.getSesameData().setUUID(result.result);
								ctx.success = true;
							} else {
								errorCode = 1307;
								ctx.success = false;
							}

							ctx.done = true;
						}	
					}	
				}				
			}	
			
			break;
		case "GATT_SEND_CMD_ADD_USER":
			if (gattEvent != null) {
				if (event.code == 270) {		
					if (gattEvent.commandCode == 305) {														

						Logger.debug(tag, "handleGattSendCmdAddUserResult[+], " + ("commandSuccess:" + gattEvent.success + ", result:" + gattEvent.result));

						synchronized (ctx) {
							if (gattEvent.success) {
								ctx.success = true;
								
							} else {
								// A failed add-user, set-time or set-name write sets errorCode
								// 1296 in place of the 1297 set at step start.
								errorCode = 1296;
								ctx.success = false;		
							}
							ctx.done = true;
						}
					}
				}
			}	
			
			break;
		case "GATT_SEND_CMD_SET_TIME":
			if (gattEvent != null) {
				if (event.code == 270) {		
					if (gattEvent.commandCode == 293) {														

						Logger.debug(tag, "handleGattSendCmdSetTimeResult[+], " + ("commandSuccess:" + gattEvent.success + ", result:" + gattEvent.result));

						synchronized (ctx) {		
							if (gattEvent.success) {
								ctx.success = true;
							} else {
								errorCode = 1296;
								ctx.success = false;
							}
							ctx.done = true;
						}
					}
				}
			}	
			
			break;
		case "GATT_SEND_CMD_SET_NAME":
			if (gattEvent != null) {
				if (event.code == 270) {		
					if (gattEvent.commandCode == 320) {														

						Logger.debug(tag, "handleGattSendCmdSetNameResult[+], " + ("commandSuccess:" + gattEvent.success + ", result:" + gattEvent.result));

						synchronized (ctx) {		
							if (gattEvent.success) {
								ctx.success = true;
								
							} else {
								errorCode = 1296;
								ctx.success = false;	
							}
							ctx.done = true;
						}
					}
				}
			}	
			
			break;	
			
		case "GATT_READ_CHARACTERISTIC_ILOCK_VERSION":
			if (gattEvent != null) {
				if (event.code == 271) {
					if (gattEvent.commandCode == 514) {
						
						Logger.debug(tag, "handleGattSendCmdReadIlockVersionResult[+], commandSuccess:" + gattEvent.success);
						
						synchronized (ctx) {
							
							if (gattEvent.success) {
								// The version bytes are taken from the connection's tx
								// characteristic, not from the event.
								ctx.header.setVersionData(ctx.connection.txCharacteristic.getValue());
							}

							// Success follows the event's flag; errorCode stays 1297 from step
							// start.
							ctx.success = gattEvent.success;
							ctx.done = true;
						}
					}
				}				
			}			
			
			break;			
		case "HTTP_SEND_CMD_SESAME_STATUS":
			if (resultEvent != null) {
				if (resultEvent.code == 769) {
					if (resultEvent.requestCode == 1619) {
						
						Logger.debug(tag, "handleHttpSendCmdDeviceStatusResult[+], commandSuccess:" + resultEvent.success);
						
						synchronized (ctx) {
							
							// On failure, the HTTP result's error code replaces the 1317 set at
							// step start.
							if(resultEvent.success) {
								ctx.success = true;
								
							} else {
								errorCode = resultEvent.errorCode;
								
								ctx.success = false;
							}
							
							ctx.done = true;
						}
					}
				}				
			}			
			break;												
		}	
	}

	@Override
	public final void onSuccess(Procedure.ProcedureContext _ctx) {

		Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_BIND_NEW_SESAME_DONE.");

		TypedMessage ctx = (TypedMessage) _ctx;		

		// Runs once all steps have reported success. The header is marked bound and permission 0
		// is saved, the value that the unregister and revoke steps check for.
		ctx.header.bindCompleted = true;

		ctx.header.getSesameData().setPermission(0);
		ctx.header.getSesameData().save();	

		//Add the new sesame to the state machine manager
		DeviceStateMachineManager.getInstance().add(ctx.header);

		// Refetches the keychain before the success event is posted.
		AppState.Holder.getInstance().fetchKeychain();

		//Notify the result
		ConnectResultEvent evt = new ConnectResultEvent(1283);
		// Same code 1283 as onFail, here with success true and no step or error code set.
		evt.success = true;
		EventBus.getDefault().post(evt);
	}
}
