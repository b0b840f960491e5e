/*
 * Drives MainActivity through Robolectric as a user would, with taps, typed text, dialog buttons
 * and back presses, and then reads the outcome from the alarm content provider, the settings
 * accessors, MRAlarmManager's next alarm time and the shadow AlarmManager. Tests that need alarms
 * seed them with MRAlarmManager.AddNewAlarm before calling start(), so the new activity loads
 * those rows as it is built. The click, openRow and openFromMenu helpers advance the main looper
 * after acting, so posted animations and fragment transactions have run before the next lookup.
 * The @Before hook clears the first-start and news flags so no overlay covers the list, and the
 * @After hook clears the step-expansion purchase that one test sets.
 */
package net.dalmetia.mr2.material;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmData.AlarmColumns;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.fragments.AddStepFragment;
import net.dalmetia.mr2.material.fragments.AlarmSequenceListFragment;
import net.dalmetia.mr2.material.fragments.AlarmsFragment;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.material.fragments.ShoppingFragment;
import net.dalmetia.mr2.material.viewholders.AlarmViewHolder;
import net.dalmetia.mr2.widget.MorningRoutineWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import no.velmetia.curtainmenu.CurtainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, driven from MainActivity as a user would, with the result read
 * back from the provider, the preferences and the AlarmManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The application context, set before every test and used for preferences, the content
     * resolver and the alarm service.
     */
    private Context ctx;
    /**
     * The activity under test; tests that build a new one store it here, so row(), above() and
     * openFromMenu read the latest screen.
     */
    private MainActivity activity;

    @Before
    public void skipFirstStartOverlays() {
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes at once, so both flags are stored before any test builds the activity
        // and its alarms screen reads them.
        ctx.getSharedPreferences(AlarmsFragment.DIALOG_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(AlarmsFragment.FIRST_START, false).putBoolean(AlarmsFragment.SHOW_NEWS, false).commit();
    }

    @After
    public void notBought() {
        // Without this reset, the purchase set in the step-lock test would unlock the step options
        // in tests that run after it.
        InAppBilling.setBought(ShoppingFragment.STEP_EXPANSION_SKU, false);
    }

    // ---- helpers

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due in that span,
        // letting delayed posts, animations and fragment transactions finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes its window
        // visible; the idle lets the first layout and posted work run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        // The idle after each click covers the work the click schedules, so the next findViewById
        // sees the screen that results.
        idle(1500);
    }

    /** An active alarm at 07:00 tomorrow, once or on the given days. */
    private long seed(Integer... days) {
        return seed("seeded", AlarmData.AlarmType.SCANNER, 7, days);
    }

    /** A named active alarm of the given type at that hour tomorrow (an earlier hour lists higher). */
    private long seed(String name, AlarmData.AlarmType type, int hour, Integer... days) {
        AlarmData alarm = new AlarmData();
        alarm.name = name;
        alarm.type = type;
        Calendar cal = Calendar.getInstance();
        // One day ahead keeps the alarm in the future whatever the current time; only the hour is
        // set, so minutes and seconds keep their current values.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        alarm.setTime(cal.getTime());
        // With no days the alarm keeps the repeats a new AlarmData starts with; with days, e.g.
        // seed(1, 3), the repeats become exactly 1 and 3.
        if (days.length > 0) {
            alarm.getRepeats().clear();
            for (Integer day : days) alarm.getRepeats().add(day);
        }
        // Returns the new row id, which tests pass to column() to read the stored fields back.
        return MRAlarmManager.AddNewAlarm(ctx, alarm);
    }

    /** The top row of the alarm list. */
    private AlarmViewHolder row() {
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.scrollviewRoot);
        // Each row view in scrollviewRoot carries its AlarmViewHolder as its tag, so the holder
        // gives access to the collapsed and expanded views.
        return (AlarmViewHolder) list.getChildAt(0).getTag();
    }

    /** Opens the top row by a tap on its collapsed view. */
    private AlarmViewHolder openRow() {
        AlarmViewHolder row = row();
        ((ViewGroup) row.getRootView()).getChildAt(0).performClick();
        idle(1500);
        return row;
    }

    private int alarmCount() {
        // No selection, so every stored alarm is counted; the finally block closes the cursor even
        // if reading fails.
        Cursor c = ctx.getContentResolver().query(AlarmColumns.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private String column(long id, String name) {
        Cursor c = ctx.getContentResolver().query(AlarmColumns.CONTENT_URI, null, "_id=?",
                new String[]{String.valueOf(id)}, null);
        try {
            // Returns null when no row has that id; otherwise the column is read as a string, so
            // numeric columns compare as text such as "40" or "0".
            return c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        } finally {
            c.close();
        }
    }

    private long nextAlarmMs() {
        // The tests expect -1 here once no active alarm is left, and a future time while one is.
        return MRAlarmManager.getNextAlarmTimeMS(ctx);
    }

    private Fragment above() {
        // The fragment in the curtain menu's upper view, where the main screen swaps its content.
        return activity.getFragmentManager().findFragmentById(CurtainMenu.ABOVE_VIEW_ID);
    }

    private View openFromMenu(int entry) {
        // The menu button and its entries are looked up from the decor view because they sit
        // outside any one fragment's view; the view returned is that of the fragment the entry put
        // above.
        click(activity.getWindow().getDecorView(), R.id.menu_btn);
        click(activity.getWindow().getDecorView(), entry);
        return above().getView();
    }

    // ---- add an alarm with "+"

    @Test
    public void plusAddsAStoredAndScheduledAlarm() {
        start();
        // In an empty provider the new alarm gets row id 1, which is why the name is read with
        // column(1, ...).
        activity.findViewById(R.id.charm).performClick();
        idle(1500);
        assertEquals(1, alarmCount());
        assertEquals(ctx.getString(R.string.default_alarm_name), column(1, AlarmColumns.NAME));
        assertTrue(nextAlarmMs() > System.currentTimeMillis());
        // getNextScheduledAlarm is non-null only if adding the alarm also registered it with the
        // system alarm service, not just stored the row.
        assertNotNull(shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    // ---- edit name, time, days, vibrate, volume; Save stores them all

    @Test
    public void editAndSaveStoresEverythingAndKeepsTheDays() {
        // Seeded on days 1 and 3, so the later tap on Tuesday can be checked as an addition that
        // keeps both.
        long id = seed(1, 3);
        start();
        AlarmViewHolder row = openRow();
        View ex = row.expandedView;
        ((EditText) ex.findViewById(R.id.alarm_name_edittext)).setText("Gym");
        ((SeekBar) ex.findViewById(R.id.seekBar)).setProgress(40);
        click(ex, R.id.vibrate_check);
        // Adds day 2 to the seeded 1 and 3, so REPEATS is expected to read 1,2,3.
        click(ex, R.id.tuesday);
        click(ex, R.id.alarm_time);
        // The time field opens a TimePickerDialog; updateTime followed by the positive button sets
        // 06:30 as a user would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // Every check follows Save, so together they cover what one Save writes: name, days,
        // volume 40, vibration and time.
        click(ex, R.id.save);

        assertEquals("Gym", column(id, AlarmColumns.NAME));
        assertEquals("1,2,3", column(id, AlarmColumns.REPEATS));
        assertEquals("40", column(id, AlarmColumns.ALARM_VOLUME));
        assertEquals("1", column(id, AlarmColumns.VIBRATION));
        Calendar time = Calendar.getInstance();
        // The time is read through AlarmData rather than a raw column, and the hour and minute are
        // compared in the local calendar.
        time.setTime(new AlarmData(id, ctx).time);
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
    }

    // ---- switch on/off from the row

    @Test
    public void switchTurnsTheAlarmOffAndUnschedulesIt() {
        long id = seed();
        start();
        // The seeded alarm has a next alarm time before the switch is touched, so the -1 below
        // shows the switch took it away.
        assertTrue(nextAlarmMs() > 0);
        // The switch is on the collapsed row, so the row is not opened first.
        click(row().getRootView(), R.id.alarm_on_off_switch);
        assertEquals("0", column(id, AlarmColumns.ACTIVE));
        assertEquals(-1, nextAlarmMs());
    }

    // ---- delete

    @Test
    public void deleteRemovesTheAlarm() {
        seed();
        start();
        AlarmViewHolder row = openRow();
        // Delete sits in the expanded view, which openRow opened; afterwards the provider is empty
        // and no next alarm time remains.
        click(row.expandedView, R.id.delete);
        assertEquals(0, alarmCount());
        assertEquals(-1, nextAlarmMs());
    }

    // ---- scanning type, extra-settings dialog: end task and ringtone

    @Test
    public void extraSettingsStoreTheEndTaskAndTheRingtone() {
        long id = seed();
        start();
        AlarmViewHolder row = openRow();
        // Choosing scanning stores the new type at once and shows the extra-settings dialog.
        click(row.expandedView, R.id.scanning_radiobutton);
        assertEquals(AlarmData.AlarmType.SCANNER.toString(), column(id, AlarmColumns.ALARM_TYPE));
        ViewGroup alarmsRoot = (ViewGroup) activity.findViewById(R.id.alarms_root);
        // The dialog is added as the newest child of alarms_root, so it is the last one.
        View dialog = alarmsRoot.getChildAt(alarmsRoot.getChildCount() - 1);

        // Page 1: a web page to open when the alarm is turned off.
        ViewGroup radios = (ViewGroup) dialog.findViewById(R.id.radioGroup);
        // The radio buttons follow TaskType order, so the child at WEB_PAGE.ordinal() picks the
        // web-page task, whose URL chooser is a dialog fragment found by its tag.
        radios.getChildAt(TaskType.WEB_PAGE.ordinal()).performClick();
        idle(500);
        DialogFragment urls = (DialogFragment) activity.getFragmentManager().findFragmentByTag("urlChooserDialog");
        ((EditText) urls.getView().findViewById(R.id.urlField)).setText("http://news.example");
        click(urls.getView(), R.id.save);

        // Page 2: the ringtone through the picker.
        click(dialog, R.id.next);
        click(dialog, R.id.setRingtone);
        // The ringtone button starts the system ringtone picker for a result; the test answers
        // that same request with a chosen URI, as the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        click(dialog, R.id.save);

        assertEquals(sound.toString(), column(id, AlarmColumns.RINGTONE));
        // The end task is kept in the BARCODE column as an encoded sequence; its first item holds
        // the task type and the URL.
        AlarmSequenceItemData step = new AlarmSequence(column(id, AlarmColumns.BARCODE)).seqItems.get(0);
        assertEquals(TaskType.WEB_PAGE.ordinal(), step.taskIntentType);
        assertEquals("http://news.example", step.taskIntent);
        assertNull(step.description); // stored as no text, not as "null"
    }

    @Test
    public void aChooserOpenWhenTheScreenIsRecreatedCloses() {
        seed();
        // The lookup tags[type.ordinal()] needs WEB_PAGE, APP and TASKER to hold ordinals 0 to 2
        // in that order.
        String[] tags = {"urlChooserDialog", "appChooserDialog", "taskerChooserDialog"};
        for (TaskType type : new TaskType[]{TaskType.WEB_PAGE, TaskType.APP, TaskType.TASKER}) {
            // Each type gets a fresh activity, and the controller is kept because recreate() is
            // called on it later.
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            activity = screen.get();
            idle(500);
            click(openRow().expandedView, R.id.scanning_radiobutton);
            ViewGroup alarmsRoot = (ViewGroup) activity.findViewById(R.id.alarms_root);
            View dialog = alarmsRoot.getChildAt(alarmsRoot.getChildCount() - 1);
            ((ViewGroup) dialog.findViewById(R.id.radioGroup)).getChildAt(type.ordinal()).performClick();
            idle(500);
            assertNotNull(activity.getFragmentManager().findFragmentByTag(tags[type.ordinal()]));
            // Rotated: the chooser comes back without the one it reports to, and closes.
            activity = screen.recreate().get();
            idle(500);
            assertNull(activity.getFragmentManager().findFragmentByTag(tags[type.ordinal()]));
        }
    }

    // ---- a sequence of two steps, stored in the alarm

    @Test
    public void aSequenceOfTwoStepsIsStoredInTheAlarmAndReopens() {
        // Work at 6 lists above Gym at 7, so openRow() opens Work, and Gym shows whether the other
        // alarm stays unchanged.
        long gym = seed("Gym", AlarmData.AlarmType.SNOOZY, 7);
        long id = seed("Work", AlarmData.AlarmType.SCANNER, 6);
        start();
        AlarmViewHolder row = openRow();
        click(row.expandedView, R.id.sequence_radiobutton);
        assertEquals(AlarmData.AlarmType.SCANNER_SEQUENCE.toString(), column(id, AlarmColumns.ALARM_TYPE));
        // Picking Sequence replaces the alarms screen in the curtain's upper view with the step
        // list.
        assertTrue(above() instanceof AlarmSequenceListFragment);

        // Each pass adds a step with its defaults: Add, Use, Save returns to the list and the
        // stored sequence grows by one, so after pass 2 it holds two items, each a BUTTON step
        // with no task.
        for (int step = 1; step <= 2; step++) {
            click(above().getView(), R.id.add_step);
            assertTrue(above() instanceof AddStepFragment);
            click(above().getView(), R.id.use_button);
            click(above().getView(), R.id.save);
            assertTrue(above() instanceof AlarmSequenceListFragment);
            AlarmSequence stored = new AlarmSequence(column(id, AlarmColumns.BARCODE));
            assertEquals(step, stored.seqItems.size());
            assertEquals(AlarmSequenceItemData.TurnOffMethod.BUTTON, stored.seqItems.get(step - 1).turnOffMethod);
            assertEquals(TaskType.NONE.ordinal(), stored.seqItems.get(step - 1).taskIntentType);
        }
        // A later edit of the first step through its edit button is stored too.
        ListView list = (ListView) above().getView().findViewById(R.id.sequence_list);
        // The idle lets the ListView lay out its rows before child 0 is tapped.
        idle(500);
        click(list.getChildAt(0), R.id.edit);
        ((EditText) above().getView().findViewById(R.id.description_edittext)).setText("Shower");
        click(above().getView(), R.id.save);
        assertEquals("Shower", new AlarmSequence(column(id, AlarmColumns.BARCODE)).seqItems.get(0).description);
        activity.onBackPressed();
        idle(1500);
        assertTrue(above() instanceof AlarmsFragment);
        // Going back leaves both alarms as they were.
        assertEquals("Work", column(id, AlarmColumns.NAME));
        assertEquals(AlarmData.AlarmType.SCANNER_SEQUENCE.toString(), column(id, AlarmColumns.ALARM_TYPE));
        assertEquals("Gym", column(gym, AlarmColumns.NAME));
        assertEquals(AlarmData.AlarmType.SNOOZY.toString(), column(gym, AlarmColumns.ALARM_TYPE));

        // After a new start, a tap on the checked Sequence opens the two steps again.
        start();
        click(openRow().expandedView, R.id.sequence_radiobutton);
        assertTrue(above() instanceof AlarmSequenceListFragment);
        assertEquals(2, ((ListView) above().getView().findViewById(R.id.sequence_list)).getAdapter().getCount());
    }

    // ---- the curtain menu switches the screens

    @Test
    public void curtainMenuSwitchesBetweenTheScreens() {
        start();
        click(activity.getWindow().getDecorView(), R.id.menu_btn);
        assertTrue(((CurtainMenu) activity.findViewById(R.id.curtainMenu)).isOpened());
        // Entries and tags pair by index, e.g. tapping settingsText must leave the fragment tagged
        // SETTINGS_TAG above.
        int[] entries = {R.id.settingsText, R.id.guideText, R.id.donateText, R.id.alarmsText};
        String[] tags = {MainActivity.SETTINGS_TAG, MainActivity.INSTRUCTIONS_TAG, MainActivity.SHOP_TAG, MainActivity.ALARMS_TAG};
        for (int i = 0; i < entries.length; i++) {
            assertNotNull(openFromMenu(entries[i]));
            assertEquals(tags[i], above().getTag());
        }
    }

    // ---- each global setting is stored

    @Test
    public void eachGlobalSettingIsStored() {
        start();
        View settings = openFromMenu(R.id.settingsText);
        click(settings, R.id.alarmSoftener);
        click(settings, R.id.alarmNotification);
        click(settings, R.id.alarmSystemNotification);
        click(settings, R.id.flicButtonSwitch);
        click(settings, R.id.googleAnalytics);
        click(settings, R.id.inc_snooze);
        click(settings, R.id.inc_fade_in);
        // Each setting was tapped once, so every assertion states the value after that one tap,
        // read back through the fragment's static accessors.
        assertTrue(MRGlobalSettingsFragment.isAlarmSoftOn(ctx));
        assertFalse(MRGlobalSettingsFragment.isNotificationsOn(ctx));
        assertFalse(MRGlobalSettingsFragment.isSystemNotificationsOn(ctx));
        assertTrue(MRGlobalSettingsFragment.isFlicButtonOn(ctx));
        assertFalse(MRGlobalSettingsFragment.isAnalyticsTurnedOn(ctx));
        assertEquals(6, MRGlobalSettingsFragment.getSnoozeMins(ctx));
        assertEquals(2, MRGlobalSettingsFragment.getFadeInMins(ctx));
    }

    // ---- the guide's overlays open and back closes them

    @Test
    public void guideOverlaysOpenAndBackClosesThem() {
        start();
        View guide = openFromMenu(R.id.guideText);
        ViewGroup overlays = activity.getSuppressFrameLayout();
        // The overlay count before the first entry is the baseline each back press must return to.
        int before = overlays.getChildCount();
        for (int entry : new int[]{R.id.simple, R.id.advanced, R.id.about}) {
            click(guide, entry);
            assertEquals(before + 1, overlays.getChildCount());
            activity.onBackPressed();
            // A longer idle than click() uses, so the overlay's close has finished before the
            // children are counted.
            idle(3000);
            assertEquals(before, overlays.getChildCount());
            // Back must only close the overlay, not finish the activity.
            assertFalse(activity.isFinishing());
        }
    }

    // ---- the rules these rest on

    @Test
    public void stepOptionsStayLockedUntilTheStepExpansionIsBought() {
        seed();
        start();
        click(openRow().expandedView, R.id.sequence_radiobutton);
        click(above().getView(), R.id.add_step);
        // Without the purchase the override option is disabled and the buy prompt is shown.
        assertFalse(above().getView().findViewById(R.id.overrideEnabled).isEnabled());
        assertEquals(View.VISIBLE, above().getView().findViewById(R.id.buyPlease).getVisibility());

        // The purchase is set mid-test; leaving with Save and adding a new step builds the step
        // screen again, which must now read the bought state.
        InAppBilling.setBought(ShoppingFragment.STEP_EXPANSION_SKU, true);
        click(above().getView(), R.id.save);
        click(above().getView(), R.id.add_step);
        assertTrue(above().getView().findViewById(R.id.overrideEnabled).isEnabled());
        assertEquals(View.GONE, above().getView().findViewById(R.id.buyPlease).getVisibility());
    }

    @Test
    public void theWidgetOpensTheShopWhichSellsNothing() {
        // The widget's GOSHOP extra makes the activity open straight on the shop.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("main").putExtra(MorningRoutineWidget.GOSHOP, true)).setup().get();
        idle(500);
        assertTrue(above() instanceof ShoppingFragment);
        View item = ((ViewGroup) above().getView().findViewById(R.id.shop_products)).getChildAt(0);
        click(item, R.id.buy);
        // A buy attempt only shows the unavailable toast; the product state stays not bought and
        // hasProduct stays false.
        assertEquals(ctx.getString(R.string.shop_purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.shop_not_bought), ((TextView) item.findViewById(R.id.product_state)).getText().toString());
        assertFalse(ShoppingFragment.hasProduct(ShoppingFragment.STEP_EXPANSION_SKU));
    }
}
