package app.sesame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.GatewayInterface;
import co.elvotor.sesame.network.response.GatewayListResponse;
import co.elvotor.sesame.network.response.SigResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Keeps gateways keyed by lower-cased id. Every lookup and insert lower-cases the key, so
 * mixed-case ids still resolve to the same entry.
 */
public final class GatewayManager {
  public final HashMap<String, GatewayDevice> gateways = new HashMap<>();
  private Context context;
  public GatewayDevice gateway;
  public static GatewayManager instance;

  public static GatewayManager getInstance() {
    if (instance == null) {
      instance = new GatewayManager();
    }
    return instance;
  }

  /**
   * Moves every gateway whose connection state is not 0 to state 2, and leaves state 0 untouched.
   * Holds the map lock so the map cannot change during iteration.
   */
  public void pauseAll() {
  synchronized (gateways) {
      for (Map.Entry<String, GatewayDevice> entry : gateways.entrySet()) {
        GatewayDevice value;
        value = entry.getValue();
        if (value.mqttInterface.state != 0) {
          value.setMqttState(2);
        }
      }
    }
  }

  public void disconnectAll() {
  synchronized (gateways) {
      for (Map.Entry<String, GatewayDevice> entry : gateways.entrySet()) {
        GatewayDevice value;
        value = entry.getValue();
        if (value.getBtState() != 0) {
          value.setBtState(2);
        }
      }
    }
  }

  /**
   * Process a new or updated gateway advertisement.
   *
   * @param advertisement The gateway advertisement to process
   */
  public void processGatewayAdvertisement(GatewayAdvertisement advertisement) {
    // The advertisement bytes as lower-case hex form the map key, which matches the lower-casing
    // that getGateway applies.
    String hexString = HexUtils.toHexString(
        advertisement.advertisedMac).toLowerCase();
    GatewayDevice gateway;
    synchronized (gateways) {
      gateway = getGateway(hexString);
      if (gateway == null) {
        GatewayData iRGatewayData = GatewayData.getGatewayData(hexString);
        gateway = new GatewayDevice(iRGatewayData);
        Logger.info("GatewayManager", "[processGatewayAdv][+]Put new gateway:" + hexString + " to HashMap.");
        gateways.put(hexString, gateway);
      }
    }
    // The map lock is released before the gateway lock is taken, so the two locks are never held
    // together here.
    synchronized (gateway) {
      boolean isOwned;
      isOwned = gateway.btContext != null && gateway.btContext.gatt != null;
      // The Bluetooth handle is refreshed only for a gateway without a link (an advertisement
      // would otherwise replace the handle of its open link). updateExStatus then runs in both cases.
      if (!isOwned) {
        gateway.applyScanResult(advertisement);
      }
      gateway.updateExStatus(advertisement);
      // Unowned gateways post event 1792 and owned ones post 1796, both carrying the device id.
      if (!gateway.isOwned()) {
        GatewayEvent gatewayBroadcast =
        new GatewayEvent(1792, gateway.deviceId);
        EventBus.getInstance().post(gatewayBroadcast);
      } else {
        GatewayEvent gatewayBroadcast =
        new GatewayEvent(1796, gateway.deviceId);
        EventBus.getInstance().post(gatewayBroadcast);
      }
    }
  }

  /**
   * Creates or updates the gateway with the stored data for the given id.
   *
   */
  public void updateGateway(String deviceId) {
    synchronized (gateways) {
      GatewayDevice gateway = getGateway(deviceId);
      if (gateway == null) {
        gateway = new GatewayDevice(GatewayData.getGatewayData(deviceId));
        // Keyed by the gateway's own deviceId, lower-cased, and not by the argument, so the two
        // must agree for later lookups to find it.
        gateways.put(gateway.deviceId.toLowerCase(), gateway);
      } else {
        gateway.setGatewayData(GatewayData.getGatewayData(deviceId));
      }
    }
  }

  /**
   * Removes this gateway from the list.
   *
   * @param gateway The gateway to remove.
   */
  public void removeGateway(GatewayDevice gateway) {
    synchronized (gateways) {
      // A null gateway is ignored and nothing is removed.
      if (gateway != null) {
        gateways.remove(gateway.deviceId.toLowerCase());
      }
    }
  }

  /**
   * Retrieves a gateway device for the mac address.
   *
   * @param deviceId The deviceId of the gateway to retrieve.
   * @return The gateway instance or null if one does not exist.
   */
  public GatewayDevice getGateway(String deviceId) {
    // A null id returns null and never reaches the map.
    GatewayDevice gateway = null;
    synchronized (gateways) {
      if (deviceId != null) {
        gateway = gateways.get(deviceId.toLowerCase());
      }
      return gateway;
    }
  }

  /**
   * Sends a new Wi-Fi SSID and password to the gateway.
   *
   * @param deviceId the id of the gateway
   * @param ssid the Wi-Fi SSID
   * @param password the Wi-Fi password
   *
   * @return true if the request was queued
   */
  public boolean resetGateWifiSSIDWithPassword(String deviceId, String ssid,
      String password) {
    GatewayDevice gateway;
    // getGateway already locks the map, and this outer lock only re-enters the same monitor.
    synchronized (gateways) {
      gateway = getGateway(deviceId);
    }
    if (gateway != null) {
      if (BleManager.instance == null) {
        BleManager.instance = new BleManager();
      }
      BleManager bleManager = BleManager.instance;
      // 12 is the adapter's "on" state, 10 its "off" state
      if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON) {
        synchronized (gateway) {
          // isBleAvailable is checked under the gateway lock so the gateway state cannot change
          // before the request captures it.
          if (gateway.isBleAvailable()) {
            RequestPayload requestPayload = new RequestPayload(10);
            requestPayload.attributes = gateway;
            requestPayload.gatewayData = gateway.gatewayData;
            requestPayload.flagBits = 0;
            // The SSID and password are encoded with the platform default charset. A null ssid or
            // password throws here, after the gateway has been checked.
            requestPayload.ivBytes = ssid.getBytes();
            requestPayload.keyBytes = password.getBytes();
            if (CommandDispatcher.instance == null) {
              CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.submitProcedure(requestPayload);
            return true;
          }
        }
      }
    }
    Logger.warn("GatewayManager", "resetGateWifiSSIDWithPassword[-]");
    return false;
  }

  /**
   * Bind a new sesame lock to the gateway.
   *
   * @param deviceId The gateway MAC address
   * @param deviceAddress The label sent with the bind request
   * @return true if the request was queued
   */
  public boolean bindNewSesame(String deviceId, String deviceAddress) {
    GatewayDevice gateway = getGateway(deviceId);
    if (gateway != null) {
      if (BleManager.instance == null) {
        BleManager.instance = new BleManager();
      }
      BleManager bleManager = BleManager.instance;
      // 12 is the adapter's "on" state, 10 its "off" state
      if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON) {
        synchronized (gateway) {
          // The stored data for the argument id is reloaded and stamped with the current user id
          // before it replaces the gateway's data. An empty string is used when no user id is
          // saved.
          GatewayData gatewayData = GatewayData.getGatewayData(deviceId);
          if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
          }
          if (MemberPreference.preferences == null) {
            // Throws when preferences were never initialised, rather than binding without an
            // owner.
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
          }
          gatewayData.setOwnerId(MemberPreference.preferences.getString("user_id", ""));
          gateway.setGatewayData(gatewayData);
          RequestPayload requestPayload = new RequestPayload(7);
          requestPayload.attributes = gateway;
          requestPayload.gatewayData = gateway.gatewayData;
          requestPayload.label = deviceAddress;
          if (CommandDispatcher.instance == null) {
            CommandDispatcher.instance = new CommandDispatcher();
          }
          CommandDispatcher.instance.submitProcedure(requestPayload);
        }
        // Unlike the other requests, this returns true without checking isBleAvailable.
        return true;
      }
    }
    Logger.warn("GatewayManager", "bindNewSesame[-]");
    return false;
  }

  /**
   * Link the gateway and the sesame lock.
   *
   * @param deviceId The gateway MAC address
   * @param deviceAddress The sesame device address
   * @return true if the request was queued
   */
  public boolean linkSesame(String deviceId, String deviceAddress) {
    GatewayDevice gateway = getGateway(deviceId);
    if (SesameManager.instance == null) {
      SesameManager.instance = new SesameManager();
    }
    if (DeviceRegistry.instance == null) {
      DeviceRegistry.instance = new DeviceRegistry();
    }
    // The cast assumes any device registered at this address is a Sesame. Another type throws
    // ClassCastException.
    SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);
    if (gateway != null && sesame != null) {
      if (BleManager.instance == null) {
        BleManager.instance = new BleManager();
      }
      BleManager bleManager = BleManager.instance;
      // 12 is the adapter's "on" state, 10 its "off" state
      if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON) {
        synchronized (gateway) {
          if (gateway.isBleAvailable() && sesame.isReady()) {
            RequestPayload requestPayload = new RequestPayload(8);
            requestPayload.attributes = gateway;
            requestPayload.header = sesame;
            // The sesame's stored device password, converted from hex, signs the link's commands.
            sesame.devicePassword = HexUtils.toHexBytes(sesame.getSesameData().getDevicePassword());
            // A fresh random key is generated for each link attempt and sent as the payload data.
            requestPayload.dataBytes = HexUtils.toHexBytes(AesGcmCipher.generateRandomKey());
            if (CommandDispatcher.instance == null) {
              CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.submitProcedure(requestPayload);
            return true;
          }
        }
      }
    }
    Logger.warn("GatewayManager", "linkSesame[-]");
    return false;
  }

  /**
   * Unlink the gateway and the sesame lock.
   *
   * @param deviceId The gateway MAC address
   * @param deviceAddress The sesame device address
   * @return true if the request was queued
   */
  public boolean unlinkSesame(String deviceId, String deviceAddress) {
    Logger.debug("GatewayManager",
        new StringBuilder("unlinkSesame[+], deviceAddress:")
          .append(deviceId)
          .append(", deviceAddress: ")
          .append(deviceAddress)
          .toString());
    GatewayDevice gateway = getGateway(deviceId);
    if (SesameManager.instance == null) {
      SesameManager.instance = new SesameManager();
    }
    if (DeviceRegistry.instance == null) {
      DeviceRegistry.instance = new DeviceRegistry();
    }
    SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);
    if (gateway != null && sesame != null) {
      if (BleManager.instance == null) {
        BleManager.instance = new BleManager();
      }
      BleManager bleManager = BleManager.instance;
      // 12 is the adapter's "on" state, 10 its "off" state
      if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON) {
        synchronized (gateway) {
          // Requires an available gateway and a sesame that reports it can be unlinked.
          if (gateway.isBleAvailable() && sesame.canUseGateway()) {
            RequestPayload requestPayload = new RequestPayload(9);
            requestPayload.attributes = gateway;
            requestPayload.header = sesame;
            if (CommandDispatcher.instance == null) {
              CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.submitProcedure(requestPayload);
            return true;
          }
        }
      }
    }
    Logger.warn("GatewayManager", "unlinkSesame[-]");
    return false;
  }

  /**
   * Update the nickame of the gateway.
   *
   * @param deviceId The gateway MAC address
   * @param name New nickname for this gateway
   */
  public void renameGateway(String deviceId, String name) {
    GatewayDevice gateway = getGateway(deviceId);
    Logger.debug("GatewayManager",
        new StringBuilder("renameGateway[+], gatewayId: ")
          .append(deviceId)
          .append(", nickName: ")
          .append(name)
          .toString());
    if (gateway == null) {
      return;
    }
    // Queued without checking Bluetooth state or availability, and there is no result to tell the
    // caller whether it went through.
    synchronized (gateway) {
      RequestPayload requestPayload = new RequestPayload(11);
      requestPayload.attributes = gateway;
      requestPayload.gatewayData = gateway.gatewayData;
      requestPayload.label = name;
      if (CommandDispatcher.instance == null) {
        CommandDispatcher.instance = new CommandDispatcher();
      }
      CommandDispatcher.instance.submitProcedure(requestPayload);
    }
  }

  /**
   * Remove this sesame lock from the sesame list of the gateway and mark as unlinked if needed.
   *
   * @param deviceId The gateway MAC address
   * @param deviceAddress The sesame MAC address
   */
  public static void removeSesameFromGateway(String deviceId, String deviceAddress) {
    GatewayData gatewayData = GatewayData.getGatewayData(deviceId);
    List<String> sesameIds = gatewayData.getSesameIdList();
    // Sesame ids in the stored list are upper case, so the address is upper-cased before the
    // lookup and the removal.
    if (sesameIds.contains(deviceAddress.toUpperCase())) {
      sesameIds.remove(deviceAddress.toUpperCase());
      gatewayData.setSesames(GatewayListResponse.Gateway.getSesames(sesameIds));
      gatewayData.save();
    }
    // Lazily creates the shared manager, since this static method can run before any instance
    // exists.
    if (instance == null) {
      GatewayManager.instance = new GatewayManager();
    }
    GatewayDevice gateway = GatewayManager.instance.getGateway(deviceId);
    if (gateway != null) {
      synchronized (gateway) {
        gateway.setGatewayData(gatewayData);
      }
    }
    if (SesameManager.instance == null) {
      SesameManager.instance = new SesameManager();
    }
    SesameData sesameData = SesameData.getSesameData(deviceAddress);
    // Clears the gateway link on the sesame's own stored record before the live device object is
    // refreshed.
    sesameData.setGatewayId("");
    sesameData.setGatewayCommonName("");
    sesameData.save();
    String deviceId2 = sesameData.getDeviceId();
    if (DeviceRegistry.instance == null) {
      DeviceRegistry.instance = new DeviceRegistry();
    }
    // The live device is found by the stored record's device id, which may differ from the address
    // passed in.
    SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId2);
    if (sesame != null) {
      synchronized (sesame) {
        sesame.updateData(sesameData);
      }
    }
  }

  /**
   * Requests the gateway list from the server.
   */
  public static Call<String> getGatewayList(RequestPayloadCallback<GatewayListResponse> callback) {
    // The gateway API client is created on first use and then reused.
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    // An empty authorization string is sent when none is saved.
    Call<String> gatewayListCall =
    gatewayApi.getGatewayList(MemberPreference.preferences.getString("authorization", ""));
    gatewayListCall.enqueue(callback);
    return gatewayListCall;
  }

  /**
   * Requests sig1 for the gateway from the api server.
   *
   * @param serial The id of the gateway
   * @param token The token
   * @param salt The salt
   * @param pkey The pkey value
   * @return The queued call, or null if no gateway id was given
   */
  public static Call<String> requestSig1(String serial, String token, String salt,
      String pkey) {
    // A missing id posts a failed ResultEvent so listeners still get an answer, then returns null.
    if (serial == null) {
      Logger.debug("GatewayManager", "requestSig1WithId gatewayId required");

      ResultEvent<Object> resultEvent = new ResultEvent<>();
      resultEvent.success = false;
      EventBus.getInstance().post(resultEvent);
      return null;
    }
    Map map = new HashMap();
    map.put("token", token);
    map.put("salt", salt);
    map.put("pkey", pkey);
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    String authorization = MemberPreference.preferences.getString("authorization", "");
    GsonParser gsonParser = new GsonParser();

    Call<String> sig1Call =
      gatewayApi.requestSig1WithId(authorization, serial.toLowerCase(),
        gsonParser.toJson(map, map.getClass()));
    // Result code 1536 tags the sig1 response for listeners.
    sig1Call.enqueue(new RequestPayloadCallback<>(SigResponse.class, 1536));
    return sig1Call;
  }

  /**
   * Sends the owner key and sig2 of the gateway to the api server for verification.
   *
   * @param serial The id of the gateway
   * @param ownerKey The owner key
   * @param sig2 The sig2 value
   * @return The queued call, or null if no gateway id was given
   */
  public static Call<String> verifySig2WithId(String serial, String ownerKey, String sig2) {
    if (serial == null) {
      Logger.debug("GatewayManager", "verifySig2WithId gatewayId required");

      ResultEvent<Object> resultEvent = new ResultEvent<>();
      resultEvent.success = false;
      EventBus.getInstance().post(resultEvent);
      return null;
    }
    Map map = new HashMap();
    map.put("ownerkey", ownerKey);
    map.put("sig", sig2);
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    String authorization = MemberPreference.preferences.getString("authorization", "");
    GsonParser gsonParser = new GsonParser();

    Call<String> sig2Call =
      gatewayApi.verifySig2WithId(authorization, serial.toLowerCase(),
        gsonParser.toJson(map, map.getClass()));
    // Result code 1537 tags the sig2 verification result.
    sig2Call.enqueue(new RequestPayloadCallback<>(Void.class, 1537));
    return sig2Call;
  }

  /**
   * Requests the api server to rename the gateway.
   *
   * @param serial The id of the gateway
   * @param newName The new name of the gateway
   * @return The queued call, or null if no gateway id was given
   */
  public static Call<String> renameGatewayWithId(String serial, String newName) {
    // Unlike the sig requests, a missing id here posts no failure event.
    if (serial == null) {
      Logger.debug("GatewayManager", "renameGatewayWithId gatewayId required");
      return null;
    }
    Map map = new HashMap();
    map.put("new_name", newName);
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    String authorization = MemberPreference.preferences.getString("authorization", "");
    GsonParser gsonParser = new GsonParser();

    Call<String> renameCall =
      gatewayApi.renameGatewayWithId(authorization, serial.toLowerCase(),
        gsonParser.toJson(map, map.getClass()));
    renameCall.enqueue(new RequestPayloadCallback<>(Void.class, 1540));
    return renameCall;
  }

  /**
   * Requests the api server to unbind a sesame from the gateway.
   *
   * @param serial The id of the gateway
   * @param sesameId The id of the sesame to unbind
   * @return The queued call, or null if no gateway id was given
   */
  public static Call<String> unbindGateway(String serial, String sesameId) {
    if (serial == null) {
      Logger.debug("GatewayManager", "unbindGateway gatewayId required");
      return null;
    }
    Map map = new HashMap();
    // The sesame id is sent upper-case. A null sesameId throws.
    map.put("old_sesame", sesameId.toUpperCase());
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    String authorization = MemberPreference.preferences.getString("authorization", "");
    GsonParser gsonParser = new GsonParser();

    Call<String> unbindGatewayCall =
      gatewayApi.unbindGateway(authorization, serial.toLowerCase(),
        gsonParser.toJson(map, map.getClass()));
    unbindGatewayCall.enqueue(new RequestPayloadCallback<>(Void.class, 1539));
    return unbindGatewayCall;
  }

  /**
   * Requests the api server to unregister the gateway.
   *
   * @param serial The id of the gateway
   * @return The queued call, or null if no gateway id was given
   */
  public static Call<String> unregisterGateway(String serial) {
    // The id is logged before the null check, so a null id also appears in the log.
    Logger.debug("GatewayManager", "unregisterGateway gatewayId: " + serial);
    if (serial == null) {
      Logger.debug("GatewayManager", "unregisterGateway gatewayId required");
      return null;
    }
    if (ApiClient.gatewayInterface == null) {
      ApiClient.gatewayInterface = ApiClient.getRetrofit().create(GatewayInterface.class);
    }
    GatewayInterface gatewayApi;
    {
      gatewayApi = ApiClient.gatewayInterface;
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    String authorization = MemberPreference.preferences.getString("authorization", "");

    Call<String> unregisterGatewayCall =
      gatewayApi.unregisterGateway(authorization, serial.toLowerCase());
    unregisterGatewayCall.enqueue(new RequestPayloadCallback<>(Void.class, 1542));
    return unregisterGatewayCall;
  }

  /**
   * Rebuilds the in-memory map from every stored gateway record.
   */
  public void initialize(Context context) {
    this.context = context;
    List<GatewayData> iRGatewayDataList = GatewayData.getGatewayDataList();
    for (GatewayData gatewayData : iRGatewayDataList) {
      updateGateway(gatewayData.getGatewayId());
    }
  }
}
