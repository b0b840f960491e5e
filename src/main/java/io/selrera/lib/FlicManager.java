package io.selrera.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton reached through getManager(). stableBle is assigned in init, so every method
 * that goes through stableBle needs init to have run first, or it hits a null stableBle.
 */
public final class FlicManager {
    /**
     * These values equal BluetoothAdapter.STATE_OFF through STATE_TURNING_OFF (10 to 13), so
     * Bluetooth state values can be compared with them directly.
     */
    public final static int BLUETOOTH_STATE_OFF = 10;
    public final static int BLUETOOTH_STATE_TURNING_ON = 11;
    public final static int BLUETOOTH_STATE_ON = 12;
    public final static int BLUETOOTH_STATE_TURNING_OFF = 13;

    // Service UUID used to filter scans
    final static UUID SERVICE_UUID = UUID.fromString("f02adfc0-26e7-11e4-9edc-0002a5d5c51b");
    final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("cc7efce0-26e8-11e4-8fd2-0002a5d5c51b");
    final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("06053ec0-26e9-11e4-adc2-0002a5d5c51b");
    final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private Context context;
    StableBle stableBle;

    private BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver();

    int minimumSignalStrength = 0;
    volatile FlicManagerListener eventListener = new FlicManagerAdapter();
    Map<String, FlicButton> buttons = new ConcurrentHashMap<String, FlicButton>();

    private FlicManager() {
    }

    FlicManager(byte ignored) {
        this();
    }

    public static FlicManager getManager() {
        return Holder.INSTANCE;
    }

    /**
     * Only the first call takes effect, because later calls see context already set. This keeps a single
     * receiver registration and a single stableBle, even when init runs from several threads.
     */
    public static void init(Context appContext) {
        Log.d("FlicLib", "init: appContext: " + appContext);
        final FlicManager manager = getManager();
        synchronized (manager) {
            if (manager.context == null) {
                manager.context = appContext;
                appContext.registerReceiver(manager.adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                Log.d("FlicLib", "Device model: " + android.os.Build.MODEL);
                manager.stableBle = new StableBle(appContext);
                manager.stableBle.stateListener = manager.new BluetoothStateListener();
            }
        }
    }

    final void connectButton(FlicButton button) {
        synchronized (button) {
            Log.d("FlicLib", "connectButton: " + button);
            button.bleDevice.attachCallback(new ButtonCallback(button));
            button.bleDevice.requestConnect();
        }
    }

    final void disconnectButton(FlicButton button) {
        Log.d("FlicLib", "disconnectButton: " + button);
        synchronized (button) {
            button.bleDevice.disconnect();
        }
    }

    public final void disconnectAll() {
    	Log.d("FlicLib", "Disconnect all");
        // Holding buttons stops getButtonByDeviceId from adding entries during the walk. The lock order
        // is buttons first, then each button.
        synchronized (buttons) {
            Iterator<FlicButton> i = buttons.values().iterator();
            while (i.hasNext()) {
                FlicButton button = i.next();
                synchronized (button) {
                    button.bleDevice.close();
                }
            }
        }
    }

    final void factoryReset(FlicButton button) {
        synchronized (button) {
            button.bleDevice.removeBond();
        }
    }

    final void disconnect(FlicButton button) {
        synchronized (button) {
            button.bleDevice.disconnect();
        }
    }

    public final FlicButton getButtonByDeviceId(String deviceId) {
        // Ids that differ only in case map to one FlicButton. A null deviceId throws
        // NullPointerException here.
        deviceId = deviceId.toUpperCase();
        // The get and the put happen under one lock, so two threads can never create two buttons
        // for the same id.
        synchronized (buttons) {
            FlicButton button = buttons.get(deviceId);
            if (button == null) {
                button = new FlicButton(this, stableBle.deviceByAddress(deviceId));
                buttons.put(deviceId, button);
            }
            return button;
        }
    }

    public final List getKnownButtons() {
        synchronized (buttons) {
            // Returns a snapshot: buttons added later do not appear in it.
            return new ArrayList(buttons.values());
        }
    }

    public final int getMinimumSignalStrength() {
    	return minimumSignalStrength;
    }

    public final boolean isScanning() {
    	return stableBle.scanning;
    }

    public final void restartBluetooth() {
        stableBle.disableBluetooth();
    }

    public final void setEventListener(FlicManagerListener listener) {
    	// eventListener is volatile, so other threads see the new listener without taking a lock. Null is not
    	// rejected.
    	eventListener = listener;
    }

    public final void setMinimumSignalStrength(int signalStrength) {
    	minimumSignalStrength = signalStrength;
    }

    public final void startScan() {
    	stableBle.startScan(new FlicScanListener(), new UUID[] { SERVICE_UUID });
    }

    public final void stopScan() {
    	stableBle.stopScan();
    }

    /**
     * A raw value of 2 reports CONNECTED only once button.ready is set; until then it still reads as
     * connecting. Any value outside 0 to 3 reads as disconnected.
     */
    static int connectionStateOf(FlicButton button) {
        switch (button.bleDevice.getConnectionState()) {
			case BluetoothGatt.STATE_DISCONNECTED:
				return FlicButton.STATE_DISCONNECTED;
			case BluetoothGatt.STATE_CONNECTING:
				return FlicButton.STATE_CONNECTING;
			case BluetoothGatt.STATE_CONNECTED:
				return button.ready ? FlicButton.STATE_CONNECTED : FlicButton.STATE_CONNECTING;
			case BluetoothGatt.STATE_DISCONNECTING:
				return FlicButton.STATE_DISCONNECTING;
        }
        return FlicButton.STATE_DISCONNECTED;
    }

    static void setFlags(FlicButton button, int mode, int outRD, int analysisSent, int ppOut, int ppIn) {
        // Bit layout: mode in bits 0-1, outRD in 2-3, analysisSent in 4, ppOut in 5, ppIn in 6.
        // For example, mode=1, outRD=2, ppIn=1 gives 1|8|64 = 73. Inputs are not masked, so a
        // value that is too wide spills into the next field.
        int flags = mode | outRD << 2 | analysisSent << 4 | ppOut << 5 | ppIn << 6;
        byte[] data = { 1, (byte)flags };
        button.bleDevice.enqueueWrite(button.characteristic, data);
    }

    static void setMode(FlicButton button, int mode) {
        button.mode = mode;
        int i;
    	ConfigPacket msg = new ConfigPacket();
        // mode values 0 and 1 pick preset values. Any other value sends flag=false and mode=1 and
        // leaves msg.timing at its defaults.
        if (button.mode == 0) {
            msg.timing.minInterval = 224;
            msg.timing.maxInterval = 240;
            msg.timing.latency = 4;
            msg.timing.timeout = 500;
            msg.flag = true;
            msg.mode = 511;
        } else if (button.mode == 1) {
            msg.timing.minInterval = 18;
            msg.timing.maxInterval = 36;
            msg.timing.latency = 4;
            msg.timing.timeout = 100;
            msg.flag = true;
            msg.mode = 511;
        } else {
            msg.flag = false;
            msg.mode = 1;
        }
        byte[] data = new byte[20];
        data[0] = 32;
        int len = msg.writeTo(data, 1);
        // The copy keeps the first len bytes of the 20-byte buffer, starting with the leading 32.
        byte[] result = new byte[len];
        for (i = 0; i < len; i++) {
            result[i] = data[i];
        }
        button.bleDevice.enqueueWrite(button.characteristic, result);
    }

    static boolean readRssi(FlicButton button) {
        synchronized (button) {
            // With no gatt this returns false and sends no request. The button lock keeps both
            // getGatt() calls consistent with each other.
            return button.bleDevice.getGatt() != null ? button.bleDevice.getGatt().readRemoteRssi() : false;
        }
    }

    /**
     * The LED blink goes out as a TimingPacket (type 2, the only packet with four numeric slots):
     * on time, off time, total time and count, 12 bits each. All zero turns the LED off.
     */
    static void setLed(FlicButton button, boolean on, int blinkOnTime, int blinkOffTime, int blinkTime, int blinkCount) {
        TimingPacket msg = new TimingPacket();
        if (on) {
            msg.timing.minInterval = blinkOnTime;
            msg.timing.maxInterval = blinkOffTime;
            msg.timing.latency = blinkTime;
            msg.timing.timeout = blinkCount;
        }
        button.bleDevice.enqueueWrite(button.characteristic, msg.toBytes());
    }

    private static final class Holder {
        static final FlicManager INSTANCE = new FlicManager((byte) 0);
    }

    /**
     * Forwards the raw adapter state from StableBle's receiver to the manager listener.
     */
    final class BluetoothStateListener extends StableBle.StateListener {
        @Override
        public void onStateChanged(int newState) {
            eventListener.onBluetoothStateChange(newState);
        }
    }

    /**
     * The listener already hears the state through BluetoothStateListener. This receiver only marks
     * every button not ready when the adapter goes off, so none reads as connected before its next
     * onReady.
     */
    private final class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BLUETOOTH_STATE_OFF || state == BLUETOOTH_STATE_TURNING_OFF) {
                synchronized (buttons) {
                    for (FlicButton button : buttons.values()) {
                        synchronized (button) {
                            button.ready = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports each scanned device to the manager listener. A minimum signal strength of 0 (the
     * default) lets every device through.
     */
    final class FlicScanListener extends StableBle.ScanListener {
        @Override
        public void onDeviceFound(StableBle.StableBleDevice device, int rssi, String advertisedName) {
            if (minimumSignalStrength != 0 && rssi < minimumSignalStrength) {
                return;
            }
            FlicButton known = buttons.get(device.getAddress());
            eventListener.onDiscover(device.getAddress(), rssi, known != null && known.ready);
        }

        /**
         * Asked after a scan failed to start. StableBle retries while this returns true.
         */
        @Override
        public boolean canScan() {
            return eventListener.onStartScanFailed();
        }
    }

    /**
     * The link of one button. SERVICE_UUID holds the characteristic the phone writes (mode, LED)
     * and the one that notifies the presses through its client configuration descriptor.
     */
    final class ButtonCallback extends StableBle.GattCallback {
        private final FlicButton button;

        ButtonCallback(FlicButton button) {
            this.button = button;
        }

        @Override
        public void onConnected() {
            FlicButtonListener listener = button.eventListener;
            if (listener != null) {
                listener.onConnect(button);
            }
            button.bleDevice.getGatt().discoverServices();
        }

        /**
         * Turns notifications on, re-sends the stored mode (a mode set before the link was up was
         * dropped by enqueueWrite), then reports the button ready.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            BluetoothGattCharacteristic presses = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            synchronized (button) {
                button.characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                button.descriptor = presses.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            }
            gatt.setCharacteristicNotification(presses, true);
            button.bleDevice.enqueueWrite(button.descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            setMode(button, button.mode);
            synchronized (button) {
                button.ready = true;
            }
            FlicButtonListener listener = button.eventListener;
            if (listener != null) {
                listener.onReady(button);
            }
        }

        /**
         * A press arrives in the StatePacket layout (type 4), read back as StatePacket.writeTo
         * writes it. slots[0..2] are up to three events, oldest first; all but the last were
         * queued on the button. Each slot has pressCount (1 single, 2 double click) and holdCount
         * (not 0: held). The five Buttons fields are empty, so Buttons.hold (the button is down
         * now) is byte 8.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            FlicButtonListener listener = button.eventListener;
            if (listener == null || value == null || value.length < 9 || value[0] != 4) {
                return;
            }
            StatePacket state = new StatePacket();
            int last = -1;
            for (int i = 0; i < 3; i++) {
                int slot = (value[1 + 2 * i] & 0xff) | (value[2 + 2 * i] & 0xff) << 8;
                state.slots[i].pressCount = slot & 0xf;
                state.slots[i].holdCount = slot >> 4;
                if (slot != 0) {
                    last = i;
                }
            }
            state.buttons.hold = value[8] != 0;
            listener.onButtonUpOrDown(button, false, 0, !state.buttons.hold, state.buttons.hold);
            for (int i = 0; i <= last; i++) {
                Slot slot = state.slots[i];
                if (slot.pressCount == 0 && slot.holdCount == 0) {
                    continue;
                }
                boolean queued = i < last;
                boolean hold = slot.holdCount != 0;
                boolean single = !hold && slot.pressCount == 1;
                boolean twice = !hold && slot.pressCount >= 2;
                button.pressCount += slot.pressCount;
                listener.onButtonClickOrHold(button, queued, 0, !hold, hold);
                if (!hold) {
                    listener.onButtonSingleOrDoubleClick(button, queued, 0, single, twice);
                }
                listener.onButtonSingleOrDoubleClickOrHold(button, queued, 0, single, twice, hold);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            button.rssi = rssi;
            FlicButtonListener listener = button.eventListener;
            if (listener != null) {
                listener.onReadRemoteRssi(button, rssi, status);
            }
        }

        /**
         * A connect attempt failed: -3, -4, -5 from StableBle, or a GATT status.
         */
        @Override
        public void onDisconnected(int reason) {
            FlicButtonListener listener = button.eventListener;
            if (listener != null) {
                listener.onConnectionFailed(button, reason);
            }
        }

        /**
         * The link went down.
         */
        @Override
        public void onIdle() {
            synchronized (button) {
                button.ready = false;
            }
            FlicButtonListener listener = button.eventListener;
            if (listener != null) {
                listener.onDisconnect(button, 0);
            }
        }
    }
}
