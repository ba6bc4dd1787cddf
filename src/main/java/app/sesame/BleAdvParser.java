/*
 * Turns one BLE scan result into a GatewayAdvertisement and hands it on by type. handleScanResult
 * first finds a known service UUID with findServiceUuid. It then checks the first
 * manufacturer-data entry against that service's layout in parseDeviceAdv and sends the result to
 * GatewayManager or DeviceRegistry, creating either singleton on first use. Parsing happens only
 * when ScanConfig.mode is 1. The parsedAdv field keeps the last parsed result between calls.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BleAdvParser
{
  public static BleAdvParser instance;
  private GatewayAdvertisement parsedAdv;

  /**
   * Type codes come from parseDeviceAdv: 0 is a lock, 1 is a lock on the alternate service named
   * "SesameU", 2 is a gateway, 3 is the extended service.
   */
  public final void handleScanResult(BleScanData.DeviceScan scan)
  {
    UUID serviceUuid;
    // When no service matches, parsedAdv is not replaced, so the previous result still reaches the
    // checks and dispatch below.
    if ((serviceUuid = findServiceUuid(scan)) != null) {
      parsedAdv = parseDeviceAdv(serviceUuid, scan);
    }
    if (parsedAdv == null || parsedAdv.device == null) {
      return;
    }
    switch (parsedAdv.type) {
      case 2: {
        if (GatewayManager.instance == null) {
          GatewayManager.instance = new GatewayManager();
        }
        GatewayManager.instance.processGatewayAdvertisement(parsedAdv);
        break;
      }
      case 3: {
        if (parsedAdv.advertisedMac != null) {
          if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
          }
          DeviceRegistry.instance.onExtendedAdvertisement(parsedAdv);
        }
        break;
      }
      // Type 1 results are parsed but not passed on anywhere.
      case 1: {
        break;
      }
      case 0: {
        if (parsedAdv.advertisedMac != null) {
          if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
          }
          DeviceRegistry.instance.onAdvertisement(parsedAdv);
        }
        break;
      }
    }
  }

  /**
   * Four advertised lock UUIDs all map to lockService; the other three UUIDs are returned as they
   * are. The first UUID in list order that matches wins, and null means mode is not 1, there is no
   * UUID list, or nothing matched.
   */
  private static UUID findServiceUuid(BleScanData.DeviceScan scan)
  {
    List<ParcelUuid> uuids = scan.serviceUuids;
    switch (ScanConfig.mode) {
      case 1: {
        break;
      }
      default:
        return null;
    }
    if (uuids == null) {
      return null;
    }
    for (Iterator<ParcelUuid> iterator = uuids.iterator(); iterator.hasNext(); ) {
      UUID serviceUuid;
      if ((serviceUuid = iterator.next().getUuid()).equals(GattUuids.lockAdvUuid1) || serviceUuid.equals(GattUuids.lockAdvUuid2) || serviceUuid.equals(GattUuids.lockAdvUuid3) || serviceUuid.equals(GattUuids.lockAdvUuid4)) {
        return GattUuids.lockService;
      }
      if (serviceUuid.equals(GattUuids.altLockService)) {
        return GattUuids.altLockService;
      }
      if (serviceUuid.equals(GattUuids.gatewayService)) {
        return GattUuids.gatewayService;
      }
      if (serviceUuid.equals(GattUuids.extendedService)) {
        return GattUuids.extendedService;
      }
    }
    return null;
  }

  /**
   * Returns null unless the data fits the layout for serviceUuid and carries the same MAC as the
   * BluetoothDevice. The == checks work because findServiceUuid returns the GattUuids constants
   * themselves.
   */
  private static GatewayAdvertisement parseDeviceAdv(UUID serviceUuid, BleScanData.DeviceScan device)
  {
    BluetoothDevice bluetoothDevice = device.device;
    SparseArray sparseArray = device.manufacturerData;
    int rssi = device.rssi;
    GatewayAdvertisement gatewayAdvertisement = null;
    switch (ScanConfig.mode) {
      case 1: {
        // Only the first manufacturer-data entry is read; any others are ignored.
        byte[] array = (sparseArray != null && sparseArray.size() > 0) ? (byte[])sparseArray.valueAt(0) : null;
        if (serviceUuid == GattUuids.lockService || serviceUuid == GattUuids.altLockService) {
          // Lock layout is exactly 7 bytes: a state byte, then the MAC in reverse order. For
          // example [s, F, E, D, C, B, A] is copied to [F..A], reversed to [A..F] and compared
          // with the device's own MAC bytes.
          if (array != null && array.length == 7) {
            byte[] macAddress = DeviceSession.macToBytes(bluetoothDevice);
            byte[] byteArray = Arrays.copyOfRange(array, 1, 7);
            ReverseBytesTask.reverseBytes(byteArray);
            if (Arrays.equals(macAddress, byteArray)) {
              // Reversing again restores the on-air order, so advertisedMac holds the bytes as
              // broadcast and deviceMac holds the device's order.
              ReverseBytesTask.reverseBytes(byteArray);
              byte b = array[0];
              if (serviceUuid == GattUuids.altLockService) {
                String name = bluetoothDevice.getName();
                // On the alternate service, a name mismatch or a null name leaves the result null.
                if (name != null && name.equals("SesameU")) {
                  gatewayAdvertisement = new GatewayAdvertisement(1, bluetoothDevice);
                  gatewayAdvertisement.state = b;
                  gatewayAdvertisement.deviceMac = macAddress;
                  gatewayAdvertisement.advertisedMac = byteArray;
                  gatewayAdvertisement.rssi = rssi;
                }
              } else {
                gatewayAdvertisement = new GatewayAdvertisement(0, bluetoothDevice);
                gatewayAdvertisement.state = b;
                gatewayAdvertisement.deviceMac = macAddress;
                gatewayAdvertisement.advertisedMac = byteArray;
                gatewayAdvertisement.rssi = rssi;
              }
            }
          }
        } else if (serviceUuid == GattUuids.gatewayService) {
          // Gateway layout puts the MAC unreversed in bytes 0 to 5 and needs at least 16 bytes.
          if (array != null && array.length >= 16) {
            byte[] macAddress = DeviceSession.macToBytes(bluetoothDevice);
            byte[] byteArray = Arrays.copyOfRange(array, 0, 6);
            if (Arrays.equals(macAddress, byteArray)) {
              byte[] serviceData = encodeServiceData(device.serviceData);
              gatewayAdvertisement = new GatewayAdvertisement(2, bluetoothDevice);
              gatewayAdvertisement.advData = Arrays.copyOfRange(array, 0, 16);
              gatewayAdvertisement.deviceMac = macAddress;
              gatewayAdvertisement.advertisedMac = byteArray;
              gatewayAdvertisement.rssi = rssi;
              // copyOfRange pads with zeros past the array end, so extraData is always 11 bytes; a
              // 16-byte array gives 11 zeros.
              gatewayAdvertisement.extraData = Arrays.copyOfRange(array, 16, 27);
              // encodeServiceData returns either null or 8 bytes, so this branch really tests
              // whether any service data was packed.
              if (serviceData != null && serviceData.length == 8) {
                // Single-byte reads are not affected by byte order; byte 5 becomes state and byte
                // 7 is never read.
                ByteBuffer buffer = ByteBuffer.wrap(serviceData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                gatewayAdvertisement.serviceByte0 = buffer.get();
                gatewayAdvertisement.serviceByte1 = buffer.get();
                gatewayAdvertisement.serviceByte2 = buffer.get();
                gatewayAdvertisement.serviceByte3 = buffer.get();
                gatewayAdvertisement.serviceByte4 = buffer.get();
                gatewayAdvertisement.state = buffer.get();
                gatewayAdvertisement.serviceByte6 = buffer.get();
              } else {
                // A gateway whose MAC matched but has no usable service data is rejected as a
                // whole.
                Logger.warn("DeviceAdvProcessor", new StringBuilder("parsedDeviceAdvData[-] no adv data found, device: ").append(HexUtils.toHex(byteArray)).toString());
                return null;
              }
            }
          }
        } else if (serviceUuid == GattUuids.extendedService) {
          // Extended layout is a leading byte, a reversed MAC in bytes 1 to 6, then status bytes;
          // unlike the lock branch, advertisedMac stays in reversed, device order.
          if (array != null && array.length >= 7) {
            byte[] macAddress = DeviceSession.macToBytes(bluetoothDevice);
            byte[] byteArray = Arrays.copyOfRange(array, 1, 7);
            ReverseBytesTask.reverseBytes(byteArray);
            if (Arrays.equals(macAddress, byteArray)) {
              gatewayAdvertisement = new GatewayAdvertisement(3, bluetoothDevice);
              gatewayAdvertisement.deviceMac = macAddress;
              gatewayAdvertisement.advertisedMac = byteArray;
              gatewayAdvertisement.leadingByte = Arrays.copyOfRange(array, 0, 1)[0];
              // Zero-padded to 4 bytes when the array is shorter than 11.
              gatewayAdvertisement.statusBytes = Arrays.copyOfRange(array, 7, 11);
              // Extended head and tail are filled only when the data is exactly 20 bytes long;
              // otherwise hasExtendedData keeps its default.
              if (array.length == 20) {
                gatewayAdvertisement.hasExtendedData = true;
                gatewayAdvertisement.extendedHead = Arrays.copyOfRange(array, 11, 16);
                gatewayAdvertisement.extendedTail = Arrays.copyOfRange(array, 16, 21);
              }
            }
          }
        }
        // Accepted results keep the whole manufacturer array for later use.
        if (gatewayAdvertisement != null) {
          gatewayAdvertisement.scanRecord = array;
        }
        break;
      }
      default:
        break;
    }
    return gatewayAdvertisement;
  }

  // Packs the last service data entry (UUID bytes followed by its value) into an 8-byte little-endian array.
  private static byte[] encodeServiceData(Map<ParcelUuid, byte[]> serviceData)
  {
    byte[] array = null;
    if (serviceData == null) {
      return null;
    }
    // Each entry overwrites the result, so only the entry met last in map iteration decides the
    // outcome.
    for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
      byte[] array3 = UuidUtils.toBytes(entry.getKey());
      byte[] value = entry.getValue();
      // A key that converts to null or a pair over 8 bytes resets the result to null. For example
      // 2 UUID bytes plus 6 value bytes fit exactly, while 2 plus 7 is rejected.
      if (array3 == null || value == null || array3.length + value.length > 8) {
        array = null;
        continue;
      }
      // The new buffer starts zero-filled, so shorter content is padded with trailing zeros; byte
      // order does not change how byte arrays are put.
      array = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(array3).put(value).array();
    }
    return array;
  }
}
