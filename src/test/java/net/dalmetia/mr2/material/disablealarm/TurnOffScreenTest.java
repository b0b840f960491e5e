/*
 * Opens TurnOffAlarmSequenceActivityHugeAss on alarms stored through TestAlarms and works its
 * MoonScene with synthetic touch drags. In these tests a downward drag of half the view's height
 * turns the alarm off, an upward one snoozes it and a 10-pixel drag springs back. Results are read
 * from the shadow application (the stopped AlarmNoiser service, started activities and services,
 * broadcasts), the shadow AlarmManager, AlarmStatistics and the preferences MRAlarmManager keeps.
 * Scan steps get codes through ZBarScannerView's own delivery runnable, and sequence tests open
 * the screen again for each step.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.activities.alarmlife.AlarmEndTaskHelperTest;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.AlarmStatistics;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.disablealarm.circular.CircleBurstView;
import net.dalmetia.mr2.services.AlarmNoiser;

import net.dinglisch.android.tasker.TaskerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.time.Duration;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurnOffScreenTest {

    /**
     * The application shared by every test: it stores alarms and holds the shadow service,
     * activity and broadcast records the asserts read.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    private TurnOffAlarmSequenceActivityHugeAss open(long id) {
        // The alarm id goes in the "_id" extra, the key the screen loads its alarm by; the 100 ms
        // idle lets its start-up posts run before the test touches it.
        ActivityController<TurnOffAlarmSequenceActivityHugeAss> c = Robolectric.buildActivity(
                TurnOffAlarmSequenceActivityHugeAss.class,
                new Intent(app, TurnOffAlarmSequenceActivityHugeAss.class).putExtra("_id", id)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c.get();
    }

    /** Drags the moon by dy pixels and lets go. */
    static void drag(MoonScene moon, float dy) {
        // All three events share the down time t, with the move and the up 10 and 20 ms later, so
        // the gesture is one quick drag from the view's centre; a positive dy pulls down.
        long t = SystemClock.uptimeMillis();
        float x = moon.getWidth() / 2f, y = moon.getHeight() / 2f;
        moon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        moon.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        moon.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void pullingTheMoonDownTurnsTheAlarmOffAndFinishOpensTheWebPage() {
        AlarmData alarm = TestAlarms.withSteps(TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "", 0, TaskType.WEB_PAGE, "example.org/news"));
        long id = TestAlarms.store(app, alarm);
        // Records when the noise started, so turning off has a start time for the one wake-up
        // statistic checked below.
        MRAlarmManager.recordAlarmNoiseTimeStamp(app);
        TurnOffAlarmSequenceActivityHugeAss screen = open(id);
        MoonScene moon = (MoonScene) screen.findViewById(R.id.moonscene);

        drag(moon, moon.getHeight() / 2f);
        // Four seconds lets the turn-off sequence run until the good-morning view shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, AlarmStatistics.getMilliSecondsDeltas(app).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.good_morning).getVisibility());

        screen.findViewById(R.id.finish).performClick();

        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://example.org/news"), web.getData());
        assertTrue(screen.isFinishing());
    }

    public static Bitmap drawn(View view) {
        // Draws the view into a bitmap of its current size; a zero width or height makes
        // createBitmap throw, which is why the burst test waits for layout first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theTurnOffBurstWaitsForItsStartDelay() {
        TurnOffAlarmSequenceActivityHugeAss screen = open(TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY)));
        MoonScene moon = (MoonScene) screen.findViewById(R.id.moonscene);
        drag(moon, moon.getHeight() / 2f);
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // The burst is added as the newest child of the content frame, so it is the last one.
        View burst = content.getChildAt(content.getChildCount() - 1);
        assertTrue(burst instanceof CircleBurstView);
        // Frame by frame, as the screen redraws itself on every frame.
        while (burst.getWidth() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Stepping one task at a time stops right after the first layout, so first is the burst as
        // drawn at that moment.
        Bitmap first = drawn(burst);

        // Every part of the burst starts 200 ms or more after it is laid out.
        long laidOut = SystemClock.uptimeMillis();
        // Runs tasks until 150 ms past layout, inside the 200 ms start delay, so the drawing must
        // still match the first one pixel for pixel.
        while (SystemClock.uptimeMillis() < laidOut + 150) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(first.sameAs(drawn(burst)));
    }

    @Test
    public void aShortPullSpringsTheMoonBackAndTheAlarmRingsOn() {
        MoonScene moon = (MoonScene) open(TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY)))
                .findViewById(R.id.moonscene);

        drag(moon, 10);
        // touchMoveY holds the pull as a negative offset: a 10-pixel drag down reads -10.
        assertEquals(-10f, moon.touchMoveY, 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // After 3 s the moon is back at 0 and no service was stopped, so the alarm is still
        // ringing.
        assertEquals(0f, moon.touchMoveY, 0.01f);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void anAlarmWhoseRecordDoesNotLoadIsTurnedOffOnEitherScreen() {
        long id = TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SCANNER_SEQUENCE));
        ContentValues unreadable = new ContentValues();
        unreadable.put(AlarmData.AlarmColumns.ALARM_TYPE, "UNKNOWN");
        // Writes an ALARM_TYPE the screen cannot read, so loading the record fails; the drag must
        // still stop AlarmNoiser on both turn-off screens.
        app.getContentResolver().update(ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI, id), unreadable, null, null);
        MoonScene moon = (MoonScene) open(id).findViewById(R.id.moonscene);

        drag(moon, moon.getHeight() / 2f);

        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        moon = (MoonScene) Robolectric.buildActivity(TurnOffAlarmSequenceActivity.class,
                new Intent(app, TurnOffAlarmSequenceActivity.class).putExtra("_id", id)).setup().get().findViewById(R.id.moonscene);

        drag(moon, moon.getHeight() / 2f);

        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Hands a code on the way ZBar does: its own runnable, through the handler the view holds now. */
    private static void deliver(ZBarScannerView scanner, String code) throws Exception {
        Constructor<?> delivery = Class.forName(ZBarScannerView.class.getName() + "$1")
                .getDeclaredConstructor(ZBarScannerView.class, Result.class);
        // The anonymous class's constructor is not public, so setAccessible is needed before
        // newInstance.
        delivery.setAccessible(true);
        ((Runnable) delivery.newInstance(scanner, scan(code))).run();
    }

    private static Result scan(String code) {
        Result result = new Result();
        result.setContents(code);
        return result;
    }

    @Test
    public void scanningTheStepsCodeTurnsTheAlarmOffAndAWrongCodeIsRefused() throws Exception {
        AlarmData alarm = TestAlarms.withSteps(TestAlarms.inAnHour(AlarmData.AlarmType.SCANNER_SEQUENCE),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.SCAN, "4711", 0, TaskType.NONE, ""));
        TurnOffAlarmSequenceActivityHugeAss screen = open(TestAlarms.store(app, alarm));
        MoonScene moon = (MoonScene) screen.findViewById(R.id.moonscene);

        drag(moon, moon.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // After the pull the scanner is the first child of the content frame.
        ZBarScannerView scanner = (ZBarScannerView) content.getChildAt(0);

        deliver(scanner, "0815");

        // The wrong code brings up an alert and stops no service, so the alarm keeps ringing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStoppedService());

        deliver(scanner, "4711");

        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, AlarmStatistics.getMilliSecondsDeltas(app).size());
    }

    @Test
    public void pullingTheMoonUpSnoozesAndTheSnoozeRingsAgain() {
        long id = TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY));
        TurnOffAlarmSequenceActivityHugeAss screen = open(id);
        MoonScene moon = (MoonScene) screen.findViewById(R.id.moonscene);
        long before = System.currentTimeMillis();

        drag(moon, -moon.getHeight() / 2f);

        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        // The snooze must fall five minutes after the pull: no earlier than before plus 5 minutes
        // and no later than now plus 5 minutes.
        assertTrue(snooze.getTriggerAtMs() >= before + 5 * 60000 && snooze.getTriggerAtMs() <= System.currentTimeMillis() + 5 * 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());

        // Clearing the started services makes the next one the service the fired snooze starts.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(snooze);
        shadowOf(Looper.getMainLooper()).idle();

        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmNoiser.class.getName(), ring.getComponent().getClassName());
        assertEquals(id, ring.getLongExtra("_id", -1));
        // The "_id" and ALARM_SNOOZE_ON extras carry which alarm rings again and that this ring is
        // a snooze.
        assertTrue(ring.getBooleanExtra(MRAlarmManager.ALARM_SNOOZE_ON, false));
    }

    /** The delay is at least the given one, plus no more than the time passed since "since". */
    private static void assertWithin(long least, long since, long delay) {
        // E.g. least 90000 with 2000 ms passed since "since" accepts delays from 90000 to 92000.
        assertTrue(delay + " after " + least, delay >= least && delay <= least + System.currentTimeMillis() - since);
    }

    @Test
    public void aSequenceStepSchedulesTheNextAndTheLastStoresTheWakeUpStatistic() {
        // The kitchen step's 10 matches the 10-minute window checked for the next alarm after the
        // first pull; the shower step has 0 and is last.
        AlarmData alarm = TestAlarms.withSteps(TestAlarms.inAnHour(AlarmData.AlarmType.SCANNER_SEQUENCE),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "kitchen", 10, TaskType.NONE, ""),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "shower", 0, TaskType.NONE, ""));
        long id = TestAlarms.store(app, alarm);
        SharedPreferences prefs = app.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, 0);
        long before = System.currentTimeMillis();
        // The noise is set to have started a minute earlier, the first part of the wake-up time.
        prefs.edit().putLong(MRAlarmManager.ALARM_NOISE_START_TIMESTAMP, before - 60000).commit();
        MoonScene moon = (MoonScene) open(id).findViewById(R.id.moonscene);

        drag(moon, moon.getHeight() / 2f);

        // One step of the sequence is done, so the count is 1 and no statistic is stored yet.
        assertEquals(1, MRAlarmManager.getAlarmSnoozeCountForAlarm(app, id));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(next.getTriggerAtMs() >= before + 10 * 60000 && next.getTriggerAtMs() <= System.currentTimeMillis() + 10 * 60000);
        assertEquals(id, shadowOf(next.operation).getSavedIntent().getLongExtra("_id", -1));
        assertEquals(0, AlarmStatistics.getMilliSecondsDeltas(app).size());

        prefs.edit().putLong(MRAlarmManager.ALARM_NOISE_START_TIMESTAMP, System.currentTimeMillis() - 30000).commit();
        moon = (MoonScene) open(id).findViewById(R.id.moonscene);
        drag(moon, moon.getHeight() / 2f);

        assertEquals(0, MRAlarmManager.getAlarmSnoozeCountForAlarm(app, id));
        // The statistic adds up the ringing of both steps: 60 s before the first pull plus 30 s
        // before the second gives at least 90000 ms.
        assertWithin(90000, before, AlarmStatistics.getMilliSecondsDeltas(app).get(0));
        Cursor stat = app.getContentResolver().query(AlarmStatistics.AlarmStatColumns.CONTENT_URI, null, null, null, null);
        stat.moveToFirst();
        // The stored row keeps when the alarm rang, equal to the noise timestamp MRAlarmManager
        // holds.
        assertEquals(MRAlarmManager.getAlarmNoiseTimeStamp(app), stat.getLong(stat.getColumnIndex("time_alarm_rang")));
        stat.close();

        // The next alarm's statistic is its own delay alone.
        before = System.currentTimeMillis();
        // Only 20 s of ringing for a single-step alarm, so its statistic must be about 20000 ms
        // and not include the earlier sequence.
        prefs.edit().putLong(MRAlarmManager.ALARM_NOISE_START_TIMESTAMP, before - 20000).commit();
        moon = (MoonScene) open(TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY))).findViewById(R.id.moonscene);
        drag(moon, moon.getHeight() / 2f);
        assertWithin(20000, before, AlarmStatistics.getMilliSecondsDeltas(app).get(1));
    }

    @Test
    public void finishAsksTaskerToRunTheStepsTask() {
        // Installs Tasker through the helper test, so the step's TASKER task can be sent.
        AlarmEndTaskHelperTest.installTasker(app);
        AlarmData alarm = TestAlarms.withSteps(TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY),
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "", 0, TaskType.TASKER, "Coffee"));
        TurnOffAlarmSequenceActivityHugeAss screen = open(TestAlarms.store(app, alarm));
        MoonScene moon = (MoonScene) screen.findViewById(R.id.moonscene);
        drag(moon, moon.getHeight() / 2f);

        screen.findViewById(R.id.finish).performClick();

        // The first broadcast must be Tasker's ACTION_TASK intent carrying the step's task name.
        Intent task = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TaskerIntent.ACTION_TASK, task.getAction());
        assertEquals("Coffee", task.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }
}
