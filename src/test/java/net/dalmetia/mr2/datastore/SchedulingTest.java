/*
 * Stores alarms through TestAlarms and MRAlarmManager, starts scheduling either directly or
 * through a boot broadcast, and reads back the next alarm held by Robolectric's AlarmManager: its
 * trigger time, the intent it will fire and the show intent of its alarm-clock info. expectedRing
 * computes the due time on its own, so trigger times can be compared to the second against what
 * the app chose. The tests cover choosing among weekday repeats, a one-time alarm already past
 * today, a snooze that takes the slot and gives it back when cleared, a stale snooze dropped at
 * boot, and an empty slot when no alarm is on.
 */
package net.dalmetia.mr2.datastore;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.material.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The next alarm or snooze goes to AlarmManager; boot, time and time-zone changes
 * reschedule. Also the rules it rests on: the next alarm over weekdays, and the snooze slot.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each alarm's stored date lies 20 days back, so the expected ring times depend only on hour,
     * minute and repeats.
     */
    private long addAlarm(int hour, int minute, boolean on, Integer... repeats) {
        AlarmData alarm = TestAlarms.alarm(AlarmData.AlarmType.SNOOZY, hour, minute, repeats);
        alarm.onOff = on;
        return TestAlarms.store(app, alarm);
    }

    /** The first time at hour:minute on or after now whose weekday is in repeats (0 = any day). */
    static long expectedRing(int hour, int minute, Integer... repeats) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (true) {
            // Calendar counts Sunday as 1: Sunday gives (1+5)%7+1 = 7, Monday (2+5)%7+1 = 1,
            // Saturday (7+5)%7+1 = 6.
            int code = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday = 1 ... Sunday = 7
            boolean dayFits = Arrays.asList(repeats).contains(0) || Arrays.asList(repeats).contains(code);
            // Seconds and milliseconds are zeroed, so the 999 ms margin still counts a ring in the
            // current second as not past; a time earlier today moves on to the next day that fits.
            if (dayFits && c.getTimeInMillis() + 999 >= System.currentTimeMillis()) return c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private ScheduledAlarm scheduled() {
        // Returns the next scheduled alarm without removing it, so repeated calls within one test
        // see the same one; null when nothing is scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private Intent firedIntent(ScheduledAlarm alarm) {
        // The saved intent is the one the PendingIntent would deliver when the alarm goes off.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void bootDropsStaleSnoozeAndSchedulesNextAlarm() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 90);
        // Repeat code 0 means any day; the alarm is 90 minutes ahead, well after the stale snooze.
        long id = addAlarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), true, 0);
        // The snooze time is one minute in the past and points at this alarm, so at boot it is
        // already stale.
        app.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putLong("alarm_snooze_time", System.currentTimeMillis() - 60000).putLong(MRAlarmManager.ALARM_SNOOZE_ID, id).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is handled only once the main looper runs.
        ShadowLooper.idleMainLooper();

        assertFalse(MRAlarmManager.isSnoozeSet(app));
        ScheduledAlarm alarm = scheduled();
        // Trigger times are compared in whole seconds, so the milliseconds of the scheduled value
        // do not matter.
        assertEquals(expectedRing(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0) / 1000, alarm.getTriggerAtMs() / 1000);
        Intent fired = firedIntent(alarm);
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(id, fired.getLongExtra("_id", -1));
        // The default is true, so this fails if the snooze extra is missing as well as when it is
        // set.
        assertFalse(fired.getBooleanExtra(MRAlarmManager.ALARM_SNOOZE_ON, true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
        // The time the app reports must match the scheduled trigger to the millisecond.
        assertEquals(alarm.getTriggerAtMs(), MRAlarmManager.getNextAlarmTimeMS(app));
    }

    @Test
    public void nextAlarmIsTheSoonestActiveOneOverTheWeekdays() {
        Calendar now = Calendar.getInstance();
        int todayCode = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // With today Monday (1): inTwoDays is (1+1)%7+1 = 3, Wednesday, and inFourDays is
        // (1+3)%7+1 = 5, Friday; neither can ever be today.
        int inTwoDays = (todayCode + 1) % 7 + 1;
        int inFourDays = (todayCode + 3) % 7 + 1;
        // The 6:30 alarm rings only in four days, the 7:15 alarm in two and in four days, and the
        // 5:00 alarm every day but is off, so the soonest active ring is 7:15 in two days.
        addAlarm(6, 30, true, inFourDays);
        long id = addAlarm(7, 15, true, inFourDays, inTwoDays);
        addAlarm(5, 0, false, 0);

        MRAlarmManager.SetNextAlarm(app);

        assertEquals(expectedRing(7, 15, inTwoDays) / 1000, scheduled().getTriggerAtMs() / 1000);
        assertEquals(id, firedIntent(scheduled()).getLongExtra("_id", -1));
    }

    @Test
    public void repeatOnceAlarmPastTodayRingsTomorrow() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -5);
        addAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), true, 0);

        MRAlarmManager.SetNextAlarm(app);

        Calendar tomorrow = (Calendar) past.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.SECOND, 0);
        // Seconds are zeroed as the app's times are; leftover milliseconds disappear in the
        // division.
        assertEquals(tomorrow.getTimeInMillis() / 1000, scheduled().getTriggerAtMs() / 1000);
    }

    @Test
    public void earlierSnoozeTakesTheSlotAndClearingItGivesItBack() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 3);
        long id = addAlarm(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), true, 0);
        // The time before the snooze call and the time after it bound the trigger: it must fall
        // between before + 9 min and now + 9 min.
        long before = System.currentTimeMillis();

        // A 9-minute snooze falls well before the alarm three hours ahead, so the snooze takes the
        // slot.
        MRAlarmManager.setSnooze(app, 9, id);

        assertTrue(MRAlarmManager.isSnoozeSet(app));
        long trigger = scheduled().getTriggerAtMs();
        assertTrue(trigger >= before + 9 * 60000 && trigger <= System.currentTimeMillis() + 9 * 60000);
        assertTrue(firedIntent(scheduled()).getBooleanExtra(MRAlarmManager.ALARM_SNOOZE_ON, false));
        assertEquals(id, firedIntent(scheduled()).getLongExtra("_id", -1));

        MRAlarmManager.disableSnooze(app);

        // Once the snooze is cleared, the slot returns to the regular alarm with the snooze flag
        // off.
        assertFalse(firedIntent(scheduled()).getBooleanExtra(MRAlarmManager.ALARM_SNOOZE_ON, true));
        assertEquals(expectedRing(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0) / 1000, scheduled().getTriggerAtMs() / 1000);
    }

    @Test
    public void noActiveAlarmCancelsTheSlot() {
        long id = addAlarm(7, 0, true, 0);
        // Scheduling first puts something in the slot; then turning the alarm off and rescheduling
        // must empty it.
        MRAlarmManager.SetNextAlarm(app);
        AlarmData alarm = new AlarmData(id, app);
        alarm.onOff = false;
        MRAlarmManager.UpdateAlarm(app, alarm, id);

        MRAlarmManager.SetNextAlarm(app);

        assertNull(scheduled());
        // -1 is what getNextAlarmTimeMS reports when nothing is scheduled.
        assertEquals(-1, MRAlarmManager.getNextAlarmTimeMS(app));
    }
}
