/*
 * Drives a FlicButton through the FlicHost Bluetooth fixture and checks what reaches the app side:
 * the listener calls and press count produced by a run of notification packets, that a write
 * refused by the GATT shadow leaves the next write free to go out, and that a scan started with a
 * null filter reports a device whose advertisement is empty. Each test begins with FlicHost.start,
 * which turns the adapter on, grants the scan and connect permissions and rebinds the shared
 * FlicManager to the current application with an empty button list, so buttons from an earlier
 * test do not carry over.
 */
package io.selrera.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlicPressTest {

    @Test
    public void notificationBytesReachTheMatchingCallbacks() throws Exception {
        FlicHost.start();
        final List<String> events = new ArrayList<>();
        // The button is fetched by its address with no scan or advertisement beforehand; the test
        // expects getByDeviceId to hand back a button it can connect directly.
        FlicButton button = FlicManager.getManager().getButtonByDeviceId("aa:bb:cc:dd:ee:01");
        button.setEventListener(new FlicButtonAdapter() {
            @Override
            public void onReady(FlicButton b) {
                events.add("ready");
            }

            @Override
            public void onButtonUpOrDown(FlicButton b, boolean queued, int age, boolean isUp, boolean isDown) {
                events.add(isDown ? "down" : "up");
            }

            @Override
            public void onButtonClickOrHold(FlicButton b, boolean queued, int age, boolean isClick, boolean isHold) {
                events.add((queued ? "queued " : "") + (isHold ? "hold" : "click"));
            }

            @Override
            public void onButtonSingleOrDoubleClick(FlicButton b, boolean queued, int age, boolean isSingle, boolean isDouble) {
                events.add(isSingle ? "single" : isDouble ? "double" : "?");
            }
        });
        // The mode is set while the link is still down; the byte check after linkUp expects it to
        // be written as soon as the link is up.
        button.setMode(FlicButtonMode.Active);
        button.connect();
        // linkUp puts the service with its write and notify characteristics on the shadow GATT,
        // allows notification on the press characteristic and reports the connection; the ready
        // event and STATE_CONNECTED both come from this step.
        FlicHost.linkUp(button);
        assertEquals(FlicButton.STATE_CONNECTED, button.getConnectionState());
        // The mode set before the link was up goes out once it is (ConfigPacket body, mode 1).
        assertArrayEquals(new byte[] {32, 0, 0, 0, 0, 0, 0, 1, 0},
                org.robolectric.Shadows.shadowOf(FlicHost.gattOf(button)).getLatestWrittenBytes());

        // Six packets sent as notifications, in order; the expected event list is what all of them
        // produce one after another, after the single ready event from linkUp.
        FlicHost.press(button, new byte[] {4, 0, 0, 0, 0, 0, 0, 0, 1});
        FlicHost.press(button, new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 2, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 0x31, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 1, 0, 2, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {6, 1, 0, 0, 0, 0, 0, 0, 0});
        assertEquals("[ready, down, up, click, single, up, click, double, up, hold,"
                + " up, queued click, single, click, double]", events.toString());
        // After these six packets getPressCount is expected to total 7.
        assertEquals(1 + 2 + 1 + 3, button.getPressCount());
    }

    @Test
    public void aRefusedWriteDoesNotHoldBackTheNext() throws Exception {
        FlicHost.start();
        FlicButton button = FlicManager.getManager().getButtonByDeviceId("aa:bb:cc:dd:ee:03");
        button.connect();
        FlicHost.linkUp(button);
        ShadowBluetoothGatt gatt = shadowOf(FlicHost.gattOf(button));
        // The shadow refuses this write with ERROR_UNKNOWN; the LED packet never goes out.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        button.setLED(100, 100, 1000, 3);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // The last written bytes must be those of turnOffLED, a default TimingPacket, which shows
        // the refused write did not stay queued ahead of it.
        button.turnOffLED();
        assertArrayEquals(new TimingPacket().toBytes(), gatt.getLatestWrittenBytes());
    }

    @Test
    public void aScanWithNoFilterReportsEveryDevice() throws Exception {
        BluetoothAdapter adapter = FlicHost.start();
        final List<String> found = new ArrayList<>();
        // The filter argument is null and canScan answers false; the device is still expected to
        // reach onDeviceFound.
        FlicManager.getManager().stableBle.startScan(new StableBle.ScanListener() {
            @Override
            public void onDeviceFound(StableBle.StableBleDevice device, int rssi, String advertisedName) {
                found.add(device.getAddress());
            }

            @Override
            public boolean canScan() {
                return false;
            }
        }, null);
        // An empty scan record carries no service at all, so the device can only be reported
        // because nothing is filtered; the address comes back exactly as the adapter gives it,
        // upper case.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"), -60, new byte[0]);
        assertEquals("[AA:BB:CC:DD:EE:04]", found.toString());
    }
}
