/*
 * Runs the Flic turn-off path end to end. It stores a sequence alarm whose single step ends the
 * alarm with a Flic button, starts FlicButtonTurnOffAlarmService for that alarm id, then links and
 * presses the button through FlicHost. The press must open the turn-off screen with the auto-stop
 * flag and disconnect the button. Creating that screen from the resulting intent must finish it
 * and stop AlarmNoiser.
 */
package net.dalmetia.mr2.services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.selrera.lib.FlicButton;
import io.selrera.lib.FlicHost;
import io.selrera.lib.FlicManager;

import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While a Flic step's alarm rings, a press of the step's button turns the alarm off
 * through the turn-off screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlicTurnOffTest {

    @Test
    public void pressOfTheStepsButtonTurnsTheRingingAlarmOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started first, so the button can be looked up and linked after the service has started.
        FlicHost.start();
        AlarmSequence sequence = new AlarmSequence();
        AlarmSequenceItemData step = new AlarmSequenceItemData();
        step.turnOffMethod = AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON;
        step.scannedCode = "AA:BB:CC:DD:EE:02";
        // The only step, and the one that turns the alarm off.
        step.isTurnOffAlarmStep = true;
        sequence.seqItems.add(step);
        AlarmData alarm = new AlarmData("wake", new Date(), true);
        alarm.type = AlarmData.AlarmType.SCANNER_SEQUENCE;
        // The step list is stored on the alarm as its barcode JSON.
        alarm.setBarcodeJSON(sequence.getJSONRepresentation());
        // AddNewAlarm returns the stored id, which the service intent carries as _id.
        long id = MRAlarmManager.AddNewAlarm(app, alarm);

        // As AlarmNoiser.makeFlicButtonTurnOffAlarm starts it.
        Intent start = new Intent(app, FlicButtonTurnOffAlarmService.class).putExtra("_id", id);
        Robolectric.buildService(FlicButtonTurnOffAlarmService.class, start).create().startCommand(0, 1);
        // The button is looked up by the step's address once the service has started.
        FlicButton button = FlicManager.getManager().getButtonByDeviceId(step.scannedCode);
        FlicHost.linkUp(button);
        FlicHost.press(button, new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0});

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(TurnOffAlarmSequenceActivityHugeAss.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra(TurnOffAlarmSequenceActivityHugeAss.FLIC_BUTTON_AUTO_STOP, false));
        // After the press, the button's GATT connection must be closed.
        assertFalse(shadowOf(FlicHost.gattOf(button)).isConnected());

        Activity shown = Robolectric.buildActivity(TurnOffAlarmSequenceActivityHugeAss.class, screen).create().get();
        // With the auto-stop extra, the screen finishes during create and stops AlarmNoiser,
        // leaving no step for the user.
        assertTrue(shown.isFinishing());
        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
