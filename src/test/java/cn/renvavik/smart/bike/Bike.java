/*
 * The fake service exists only from the moment a connection to the device is intercepted, so
 * disconnect, isConnected and the write record all depend on a connection having been made. Each
 * write that reaches the write characteristic is kept twice. It is appended to one stream, so
 * tests can compare all received bytes with the firmware, and its length is logged, so tests can
 * see the piece size in use.
 */
package cn.renvavik.smart.bike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.example.ota_plugin.ble.BleManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays a bike's BLE controller through Robolectric's Bluetooth shadows, for the tests and the
 * example: it is found by a scan, accepts a GATT connection, offers service ae00 with write
 * characteristic ae01 and notify characteristic ae02, and keeps what is written to it.
 */
public class Bike {
    /**
     * The standard configuration descriptor that BleManager writes to turn notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Integer> writeSizes = new ArrayList<>();
    private BluetoothGattDescriptor notificationConfig;
    private BluetoothGatt gatt;

    /** Turns Bluetooth on and puts the bike in the range of the next scan. */
    public Bike(String name, String address) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter on, BleManager finds an LE scanner to use.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every GATT connection to this device is handed to accept instead of going over a real
        // link.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // No scan record and an RSSI of -60, so the BleScanInfo built from this result has null
        // raw data.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service =
                new BluetoothGattService(BleManager.BLE_UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleManager.BLE_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Recorded before the value is stored, once per setValue call.
                writeSizes.add(value.length);
                received.write(value, 0, value.length);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.BLE_UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notificationConfig = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(notificationConfig);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets BleManager's setCharacteristicNotification on the notify characteristic succeed.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reported last, once the service is in place, so the discovery that BleManager starts on
        // connect finds it.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The bike drops the link on its side. */
    public void disconnect() {
        // BleManager sees this as a state change to disconnected, which closes its gatt.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public boolean notificationsEnabled() {
        // True only after ENABLE_NOTIFICATION_VALUE has been written to the descriptor.
        return notificationConfig != null
                && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notificationConfig.getValue());
    }

    public byte[] received() {
        return received.toByteArray();
    }

    public List<Integer> writeSizes() {
        // The live list, not a copy.
        return writeSizes;
    }
}
