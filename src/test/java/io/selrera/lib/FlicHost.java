package io.selrera.lib;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test fixture: plays the button through Robolectric's Bluetooth shadows (adapter on, permissions
 * granted, an advertisement with the button's service, the service on the shadow GATT, presses
 * delivered as characteristic changes through the GATT callback).
 */
public final class FlicHost {

    /** Bluetooth on and a FlicManager bound to this test's application (the singleton outlives tests). */
    public static BluetoothAdapter start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        FlicManager manager = FlicManager.getManager();
        Field context = FlicManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(manager, null);
        manager.buttons.clear();
        FlicManager.init(app);
        return adapter;
    }

    /** The button at address advertises its service to the running scan. */
    public static void advertise(BluetoothAdapter adapter, String address) {
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 7;
        long[] halves = {FlicManager.SERVICE_UUID.getLeastSignificantBits(), FlicManager.SERVICE_UUID.getMostSignificantBits()};
        for (int i = 0; i < 16; i++) {
            record[2 + i] = (byte) (halves[i / 8] >>> (8 * (i % 8)));
        }
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -50, record);
    }

    public static BluetoothGatt gattOf(FlicButton button) {
        return button.bleDevice.getGatt();
    }

    /** The link of a button that connect() asked for comes up and its service is discovered. */
    public static void linkUp(FlicButton button) {
        BluetoothGatt gatt = gattOf(button);
        BluetoothGattService service = new BluetoothGattService(FlicManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FlicManager.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic presses = new BluetoothGattCharacteristic(FlicManager.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        presses.addDescriptor(new BluetoothGattDescriptor(FlicManager.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(presses);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(presses);
        shadow.notifyConnection(button.getButtonId());
    }

    /** The button notifies value on its press characteristic. */
    public static void press(FlicButton button, byte[] value) {
        BluetoothGatt gatt = gattOf(button);
        BluetoothGattCharacteristic presses = gatt.getService(FlicManager.SERVICE_UUID).getCharacteristic(FlicManager.NOTIFY_CHARACTERISTIC_UUID);
        presses.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, presses, value);
    }
}
