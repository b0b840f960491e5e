/*
 * Default FlicManagerListener: Bluetooth state changes are ignored and both boolean-returning
 * callbacks answer true.
 */
package io.selrera.lib;

public class FlicManagerAdapter implements FlicManagerListener {
    @Override
    public void onBluetoothStateChange(int bluetoothState) {
    }

    @Override
    public boolean onDiscover(String deviceIdentifier, int rssi, boolean ready) {
        return true;
    }

    @Override
    public boolean onStartScanFailed() {
        return true;
    }
}
