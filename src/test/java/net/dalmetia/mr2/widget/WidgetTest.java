/*
 * Exercises the home-screen widget and the quick alarm editor. The widget is created through the
 * shadow AppWidgetManager, and its rows come from the RemoteViewsFactory that WidgetService
 * returns. A row click opens QuickAlarmEditActivity, whose time picker dialog sets or turns off
 * the alarm and reschedules. Whether the widget shows the list or a purchase header depends on
 * whether the WIDGET product is marked bought in InAppBilling, a flag the teardown resets. Stored
 * alarms and the next scheduled system alarm are read back to check the editor's result.
 */
package net.dalmetia.mr2.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.activities.QuickAlarmEditActivity;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.fragments.ShoppingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget lists the alarms once the WIDGET product is bought, and a row opens
 * the quick editor, which sets or clears the alarm and reschedules.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Gives peekNextScheduledAlarm, used to check what the editor scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));


    @After
    public void tearDown() {
        // The bought flag is set through a static call, so it is reset here rather than left for
        // later tests.
        InAppBilling.setBought(ShoppingFragment.WIDGET_SKU, false);
    }

    /**
     * setup runs the editor activity through resume, after which its TimePickerDialog is the
     * latest dialog shown.
     */
    private TimePickerDialog quickEdit(Intent intent) {
        Robolectric.buildActivity(QuickAlarmEditActivity.class, intent).setup();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void boughtWidgetListsTheAlarmsAndARowSetsTheAlarmInTheQuickEditor() throws Exception {
        AlarmData alarm = TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY);
        // Stored off, so the row must show the off label and the editor must turn the alarm on.
        alarm.onOff = false;
        final long id = TestAlarms.store(app, alarm);
        // Marked bought before the widget is created, since the list or header is chosen when the
        // widget is built.
        InAppBilling.setBought(ShoppingFragment.WIDGET_SKU, true);

        int widgetId = widgets.createWidget(MorningRoutineWidget.class, R.layout.morning_routine_widget);

        View widget = widgets.getViewFor(widgetId);
        final ListView list = (ListView) widget.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The factory is asked for the rows of this widget id, as the widget host would ask
        // through the service.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onCreate loads the rows, and the count is 1 for the one stored alarm.
        rows.onCreate();
        assertEquals(1, rows.getCount());
        RemoteViews rowViews = rows.getViewAt(0);
        RemoteViews.class.getMethod("addFlags", int.class).invoke(rowViews, 2); // a collection child, as the host marks it
        // apply inflates the row into a real view under the list, so its texts and click intent
        // can be read.
        final View row = rowViews.apply(app, list);
        assertEquals("wake", ((TextView) row.findViewById(R.id.next_alarm_tv)).getText().toString());
        assertEquals(alarm.getTimeString(), ((TextView) row.findViewById(R.id.alarm_time_collapsed)).getText().toString());
        assertEquals(app.getString(R.string.alarm_off), ((TextView) row.findViewById(R.id.alarm_on_off_switch)).getText().toString());

        // The adapter returns the applied row with the alarm id, so a click on position 0 fires
        // that row's click with the id.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return id; }
            public View getView(int position, View convertView, ViewGroup parent) { return row; }
        });
        // Measuring and laying out at 600 by 800 makes the list create its child view, which
        // getChildAt(0) needs.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 800);
        list.performItemClick(list.getChildAt(0), 0, id);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickAlarmEditActivity.class.getName(), opened.getComponent().getClassName());

        TimePickerDialog picker = quickEdit(opened);
        // 6:45 is the time the stored alarm is checked for below.
        picker.updateTime(6, 45);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        AlarmData stored = new AlarmData(id, app);
        assertTrue(stored.onOff);
        Calendar time = Calendar.getInstance();
        time.setTime(stored.getTime());
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
        // The scheduled trigger and the stored time are compared in whole seconds, so their
        // millisecond parts are ignored. For example, 1000 ms and 1999 ms both give 1.
        assertEquals(stored.getTime().getTime() / 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    @Test
    public void unboughtWidgetHidesTheListAndItsHeaderOffersThePurchase() {
        int widgetId = widgets.createWidget(MorningRoutineWidget.class, R.layout.morning_routine_widget);

        View widget = widgets.getViewFor(widgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.list).getVisibility());
        assertEquals("Buy feature?", ((TextView) widget.findViewById(R.id.header_text)).getText().toString());
        // Clicking the header must open MainActivity with the GOSHOP extra set.
        widget.findViewById(R.id.header).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MorningRoutineWidget.GOSHOP, false));
    }

    @Test
    public void turnOffInTheQuickEditorClearsTheAlarmAndItsSchedule() {
        long id = TestAlarms.store(app, TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY));
        // Schedules the stored alarm first, so the check below shows that turning it off also
        // removes the schedule.
        MRAlarmManager.SetNextAlarm(app);

        quickEdit(new Intent(app, QuickAlarmEditActivity.class).putExtra("_id", id))
                .getButton(TimePickerDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the negative button posted to the main looper before the stored alarm is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new AlarmData(id, app).onOff);
        // With the only stored alarm off, nothing remains scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
