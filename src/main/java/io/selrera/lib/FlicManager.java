package io.selrera.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton reached through getManager(). f_3 is assigned in init, so every method
 * that goes through f_3 needs init to have run first, or it hits a null f_3.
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
    final static UUID a = UUID.fromString("f02adfc0-26e7-11e4-9edc-0002a5d5c51b");
    final static UUID b = UUID.fromString("cc7efce0-26e8-11e4-8fd2-0002a5d5c51b");
    final static UUID c = UUID.fromString("06053ec0-26e9-11e4-adc2-0002a5d5c51b");
    final static UUID d = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private Context e;
    h f_3;

    private BroadcastReceiver i = new c(this);

    int j = 0;
    volatile FlicManagerListener h = new FlicManagerAdapter();
    Map g = new ConcurrentHashMap();

    private FlicManager() {
    }

    FlicManager(byte ignored) {
        this();
    }

    public static FlicManager getManager() {
        return f.a;
    }

    /**
     * Only the first call takes effect, because later calls see e already set. This keeps a single
     * receiver registration and a single f_3, even when init runs from several threads.
     */
    public static void init(Context appContext) {
        Log.d("FlicLib", "init: appContext: " + appContext);
        final FlicManager manager = getManager();
        synchronized (manager) {
            if (manager.e == null) {
                manager.e = appContext;
                appContext.registerReceiver(manager.i, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                Log.d("FlicLib", "Device model: " + android.os.Build.MODEL);
                // The check is a case-sensitive prefix match on Build.MODEL.
                manager.f_3 = (android.os.Build.MODEL.startsWith("Nexus"))
					? new t(appContext)
					: new h(appContext);
                manager.f_3.a(new n(manager));
            }
        }
    }

    final void c(FlicButton button) {
        synchronized (button) {
            Log.d("FlicLib", "connectButton: " + button);
            button.b.a(new e(this, button));
            f_3.c(button.b);
        }
    }

    final void d(FlicButton button) {
        Log.d("FlicLib", "disconnectButton: " + button);
        synchronized (button) {
            f_3.f(button.b);
        }
    }

    public final void disconnectAll() {
    	Log.d("FlicLib", "Disconnect all");
        // Holding g stops getButtonByDeviceId from adding entries during the walk. The lock order
        // is g first, then each button.
        synchronized (g) {
            Iterator i = g.values().iterator();
            while (i.hasNext()) {
                FlicButton button = (FlicButton)i.next();
                synchronized (button) {
                    f_3.g(button.b);
                }
            }
        }
    }

    final void e(FlicButton button) {
        synchronized (button) {
            f_3.e(button.b);
        }
    }

    final void f(FlicButton button) {
        synchronized (button) {
            f_3.f(button.b);
        }
    }

    public final FlicButton getButtonByDeviceId(String deviceId) {
        // Ids that differ only in case map to one FlicButton. A null deviceId throws
        // NullPointerException here.
        deviceId = deviceId.toUpperCase();
        // The get and the put happen under one lock, so two threads can never create two buttons
        // for the same id.
        synchronized (g) {
            FlicButton button = (FlicButton)g.get(deviceId);
            if (button == null) {
                button = new FlicButton(this, f_3.a(deviceId));
                g.put(deviceId, button);
            }
            return button;
        }
    }

    public final List getKnownButtons() {
        synchronized (g) {
            // Returns a snapshot: buttons added later do not appear in it.
            return new ArrayList(g.values());
        }
    }

    public final int getMinimumSignalStrength() {
    	return j;
    }

    public final boolean isScanning() {
    	return f_3.b();
    }

    public final void restartBluetooth() {
        f_3.e();
    }

    public final void setEventListener(FlicManagerListener listener) {
    	// h is volatile, so other threads see the new listener without taking a lock. Null is not
    	// rejected.
    	h = listener;
    }

    public final void setMinimumSignalStrength(int signalStrength) {
    	j = signalStrength;
    }

    public final void startScan() {
    	f_3.a(new d(this), new UUID[] { a });
    }

    public final void stopScan() {
    	f_3.a();
    }

    /**
     * A raw value of 2 reports CONNECTED only once button.g is set; until then it still reads as
     * connecting. Any value outside 0 to 3 reads as disconnected.
     */
    static int a(FlicButton button) {
        switch (button.b.d()) {
			case 0:
				return FlicButton.STATE_DISCONNECTED;
			case 1:
				return FlicButton.STATE_CONNECTING;
			case 2:
				return button.g ? FlicButton.STATE_CONNECTED : FlicButton.STATE_CONNECTING;
			case 3:
				return FlicButton.STATE_DISCONNECTING;
        }
        return FlicButton.STATE_DISCONNECTED;
    }

    static void a(FlicButton button, int mode, int outRD, int analysisSent, int ppOut, int ppIn) {
        // Bit layout: mode in bits 0-1, outRD in 2-3, analysisSent in 4, ppOut in 5, ppIn in 6.
        // For example, mode=1, outRD=2, ppIn=1 gives 1|8|64 = 73. Inputs are not masked, so a
        // value that is too wide spills into the next field.
        int d = mode | outRD << 2 | analysisSent << 4 | ppOut << 5 | ppIn << 6;
        byte[] data = { 1, (byte)d };
        button.b.a(button.c, data);
    }

    static void b(FlicButton button) {
        int i;
    	a msg = new a();
        // f values 0 and 1 pick preset values. Any other value sends c=false and b=1 and leaves
        // msg.a at its defaults.
        if (button.f == 0) {
            msg.a.a = 224;
            msg.a.b = 240;
            msg.a.c = 4;
            msg.a.d = 500;
            msg.c = true;
            msg.b = 511;
        } else if (button.f == 1) {
            msg.a.a = 18;
            msg.a.b = 36;
            msg.a.c = 4;
            msg.a.d = 100;
            msg.c = true;
            msg.b = 511;
        } else {
            msg.c = false;
            msg.b = 1;
        }
        byte[] data = new byte[20];
        data[0] = 32;
        int len = msg.a(data, 1);
        // The copy keeps the first len bytes of the 20-byte buffer, starting with the leading 32.
        byte[] result = new byte[len];
        for (i = 0; i < len; i++) {
            result[i] = data[i];
        }
        button.b.a(button.c, result);
    }

    static boolean g(FlicButton button) {
        synchronized (button) {
            // With no c() result this returns false and sends no request. The button lock keeps
            // both c() calls consistent with each other.
            return button.b.c() != null ? button.b.c().readRemoteRssi() : false;
        }
    }
}
