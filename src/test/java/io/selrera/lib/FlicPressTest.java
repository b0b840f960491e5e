package io.selrera.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlicPressTest {

    @Test
    public void notificationBytesReachTheMatchingCallbacks() throws Exception {
        FlicHost.start();
        final List<String> events = new ArrayList<>();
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
        button.setMode(FlicButtonMode.Active);
        button.connect();
        FlicHost.linkUp(button);
        assertEquals(FlicButton.STATE_CONNECTED, button.getConnectionState());
        // The mode set before the link was up goes out once it is (ConfigPacket body, mode 1).
        assertArrayEquals(new byte[] {32, 0, 0, 0, 0, 0, 0, 1, 0},
                org.robolectric.Shadows.shadowOf(FlicHost.gattOf(button)).getLatestWrittenBytes());

        FlicHost.press(button, new byte[] {4, 0, 0, 0, 0, 0, 0, 0, 1});
        FlicHost.press(button, new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 2, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 0x31, 0, 0, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {4, 1, 0, 2, 0, 0, 0, 0, 0});
        FlicHost.press(button, new byte[] {6, 1, 0, 0, 0, 0, 0, 0, 0});
        assertEquals("[ready, down, up, click, single, up, click, double, up, hold,"
                + " up, queued click, single, click, double]", events.toString());
        assertEquals(1 + 2 + 1 + 3, button.getPressCount());
    }
}
