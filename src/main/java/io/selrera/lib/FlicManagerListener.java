/*
 * Callbacks a FlicManager client implements; two return a boolean reply.
 */
package io.selrera.lib;

public interface FlicManagerListener {

    boolean onDiscover(String deviceIdentifier, int rssi, boolean ready);

    void onBluetoothStateChange(int bluetoothState);

    boolean onStartScanFailed();
}
