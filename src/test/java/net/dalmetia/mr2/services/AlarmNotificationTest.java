/*
 * Checks the ongoing alarm notification built by UpdateAlarmNotificationService. Each test stores
 * alarms with TestAlarms and triggers scheduling through MRAlarmManager.SetNextAlarm or setSnooze.
 * shown() then takes the service start those calls queued, runs the service and returns its
 * foreground notification. The text is checked for a scheduled alarm and for a snoozed sequence
 * step, and the step's action intent is opened to see which step the turn-off screen shows. With
 * notifications turned off, scheduling stops the service, but a snooze still brings it up.
 */
package net.dalmetia.mr2.services;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmNotification;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification shows the next alarm, or the sequence step waiting in snooze,
 * and its action opens the turn-off screen for that alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();


    /** Runs the notification service the way SetNextAlarm started it, and returns its notification. */
    private Notification shown() {
        // Takes the oldest queued service start from the shadow application. That start is
        // consumed, so each call needs a fresh start from the code under test.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateAlarmNotificationService.class.getName(), start.getComponent().getClassName());
        // create and startCommand run onCreate and onStartCommand as the system would, with flags
        // 0 and start id 1.
        UpdateAlarmNotificationService service = Robolectric.buildService(UpdateAlarmNotificationService.class, start)
                .create().startCommand(0, 1).get();
        // The notification must use the fixed id from AlarmNotification, so a later update
        // replaces it rather than adding another.
        assertEquals(AlarmNotification.alarmNotificationId, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void scheduledAlarmShowsTheNextAlarmNotification() {
        TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY));

        MRAlarmManager.SetNextAlarm(app);

        Notification notification = shown();
        // The headline embeds the next alarm time as MRAlarmManager formats it, so both sides of
        // the comparison use the same formatting.
        assertEquals(app.getString(R.string.morning_routine_notif_headline,
                MRAlarmManager.getPrintableDateTime(MRAlarmManager.getNextAlarmTimeMS(app))),
                shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("in "));
        // Tapping the notification body opens the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void waitingSequenceStepShowsItsStepAndTheActionOpensThatStep() {
        AlarmData alarm = TestAlarms.withSteps(TestAlarms.inAnHour(AlarmData.AlarmType.SCANNER_SEQUENCE),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "a", 10, TaskType.NONE, ""),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "b", 10, TaskType.NONE, ""),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "c", 0, TaskType.NONE, ""));
        long id = TestAlarms.store(app, alarm);

        // Snoozing the stored sequence alarm leaves it waiting on its second step, which the text
        // and action below check.
        MRAlarmManager.setSnooze(app, 10, id);

        Notification notification = shown();
        // The sequence text is formatted as step 2 of 3 with an empty tail, then trimmed, so only
        // the part up to that tail is compared.
        assertTrue(shadowOf(notification).getContentText().toString().startsWith(
                app.getString(R.string.notification_in_sequence_text, 2, 3, "").trim()));
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(app.getString(R.string.notification_action_finish_step), notification.actions[0].title);
        // setup drives the screen from the action's saved intent through create, start and resume,
        // as a tap on the action would.
        TurnOffAlarmSequenceActivityHugeAss screen = Robolectric.buildActivity(TurnOffAlarmSequenceActivityHugeAss.class, action).setup().get();
        // The screen names the alarm and the waiting step, here b, the second of a, b, c.
        assertEquals("wake:step b", ((TextView) screen.findViewById(R.id.alarm_name)).getText().toString());
    }

    @Test
    public void withNotificationsOffOnlyASnoozeKeepsTheNotification() {
        MRGlobalSettingsFragment.setIsNotificationsOn(app, false);
        long id = TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY));

        MRAlarmManager.SetNextAlarm(app);
        // With notifications off, scheduling on its own stops the notification service.
        assertEquals(UpdateAlarmNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        MRAlarmManager.setSnooze(app, 5, id);
        // shown() itself asserts that the service was started and went to the foreground, so the
        // snooze brings the notification back.
        shown();
    }
}
