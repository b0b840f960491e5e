package io.selrera.lib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import io.selrera.lib.loopj.RequestHandle;

/**
 * The Flic Button
 */
public class FlicButton {

    /**
     * Connection state values. getConnectionState asks FlicManager.connectionStateOf rather than
     * returning the connectionState field.
     */
    public static int STATE_DISCONNECTED = 0;
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTED = 2;
    public static int STATE_DISCONNECTING = 3;

    StableBle.StableBleDevice bleDevice;
    String buttonId;
    String name;
    String uuid;
    int connectionState;
    int firmwareMajor;
    int firmwareMinor;
    int flags;
    int pressCount;
    long timestamp;
    /**
     * Starts at 100 until another value is stored. getBatteryLevel returns this field unchanged.
     */
    int batteryLevel = 100;
    int pressDuration;
    byte[] sharedKey;
    int sequenceNumber;
    byte[] readBuffer;
    byte[] writeBuffer;
    byte[] notifyBuffer;
    boolean ready;
    FlicManager manager;
    boolean registered;
    boolean forgotten;
    boolean rssiPending;
    RequestHandle requestHandle;
    int rssi;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    volatile FlicButtonListener eventListener;
    boolean hasUuid;
    String serialNumber;
    boolean connectRequested;
    /**
     * The FlicButtonMode last set; ButtonCallback sends it again once the link is ready.
     */
    int mode;

    /**
     * Other classes can build a button only through the package constructor below, which needs a
     * manager and a device.
     */
    private FlicButton() {}

    FlicButton(FlicManager manager, StableBle.StableBleDevice device) {
        this.manager = manager;
        bleDevice = device;
        // buttonId is captured once here, while getButtonId reads the address from bleDevice on
        // every call.
        buttonId = device.getAddress();
        name = device.getName();
    }

    /**
     * Most public methods begin with this check, so using a forgotten button throws a
     * RuntimeException. toString skips it.
     */
    final void checkNotForgotten() {
        if (forgotten) {
            throw new RuntimeException("This button has been forgotten");
        }
    }

    final void setConnectionState(int state) {
        // The field is written under the button's own lock, the same lock connect holds.
        synchronized (this) {
            connectionState = state;
        }
    }

    /**
     * Connect this button and set up the connection callback.
     */
    public void connect() {
        checkNotForgotten();
        synchronized (this) {
            Log.d("FlicLib", "connectButton: " + this);
            // Registration is skipped while registered is true, so repeated connect calls do not
            // register through this path again.
            if (!registered) {
                manager.buttons.put(buttonId, this);
                registered = true;
            }
            // Each connect builds a fresh callback. It is set on the device before
            // bleDevice.requestConnect(), so events from this attempt reach it.
            FlicManager.ButtonCallback callback = manager.new ButtonCallback(this);
            bleDevice.attachCallback(callback);
            bleDevice.requestConnect();
            // Set only after bleDevice.requestConnect() returns, still under the lock.
            connectRequested = true;
        }
    }

    /**
     * Cancel ongoing connection or disconnect button, depending on current connection state.
     */
    public void disconnectOrAbortPendingConnection() {
        checkNotForgotten();
        manager.disconnectButton(this);
    }

    /**
     * Perform a factory reset of the button.
     */
    public void factoryReset() {
        checkNotForgotten();
        manager.factoryReset(this);
    }

    public int getBatteryLevel() {
        checkNotForgotten();
        return batteryLevel;
    }

    /**
     * The button id uniquely identifies a button. This is a mac address.
     *
     * @return the button id
     */
    public String getButtonId() {
        checkNotForgotten();
        return bleDevice.getAddress();
    }

    /**
     * The button uuid uniquely identifies a flic button, regardless of what mac address it uses.
     *
     * @return the button uuid, or null if it is not known
     */
    public String getButtonUuid() {
        checkNotForgotten();
        // A uuid is returned only when hasUuid is set; otherwise the result is null even if uuid
        // holds a value.
        return hasUuid ? uuid : null;
    }

    public int getConnectionState() {
        checkNotForgotten();
        return FlicManager.connectionStateOf(this);
    }

    public String getName() {
        checkNotForgotten();
        // The device name is cached on first use. If the device reports null, nothing is cached
        // and the next call asks again.
        if (name != null) {
            return name;
        } else {
            String name = bleDevice.getName();
            this.name = name;
            return name;
        }
    }

    /**
     * @return The number of button presses.
     */
    public int getPressCount() {
        checkNotForgotten();
        return pressCount;
    }

    /**
     * Get the current RSSI value of the connected button asynchronously.
     * Make sure we have a connection before calling this. Connection state can be fetched with getConnectionState().
     * The external RSSI callback will be called with the result when available.
     *
     * @return false if this function could not be called.
     */
    public boolean readRemoteRssi() {
        checkNotForgotten();
        // The result comes later through onReadRemoteRssi; the return value only reports whether
        // the request could be made.
        return FlicManager.readRssi(this);
    }

    /**
     * @param listener The listener whose callback method will be called.
     */
    public void setEventListener(FlicButtonListener listener) {
        checkNotForgotten();
        // eventListener is volatile, so a listener set on one thread is visible to threads
        // delivering events.
        eventListener = listener;
    }

    /**
     * Turn on the LED of the button with the given parameters.
     */
    public void setLED(int blinkOnTime, int blinkOffTime, int blinkTime, int blinkCount) {
        checkNotForgotten();
        FlicManager.setLed(this, true, blinkOnTime, blinkOffTime, blinkTime, blinkCount);
    }

    /**
     * Set the Flic button mode.
     *
     * @param mode Use FlicButtonMode.*
     */
    public void setMode(int mode) {
        // Accepts 0 to 3, the FlicButtonMode values. The range is checked before
        // checkNotForgotten, so a bad mode throws IllegalArgumentException even on a forgotten
        // button.
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("flicButtonMode is out of range: " + mode);
        }
        checkNotForgotten();
        manager.setMode(this, mode);
    }

    /**
     * Returns the button id and name, or a marker if the button has been forgotten.
     */
    @Override
    public String toString() {
        // Does not call checkNotForgotten, so logging a forgotten button does not throw.
        if (forgotten) {
            return "FlicButton{forgotten}";
        }
        return "FlicButton{" + bleDevice.getAddress() + ", " + getName() + "}";
    }

    /**
     * Turn off LED.
     */
    public void turnOffLED() {
        checkNotForgotten();
        // All timing values are zero when the LED is switched off.
        FlicManager.setLed(this, false, 0, 0, 0, 0);
    }
}
