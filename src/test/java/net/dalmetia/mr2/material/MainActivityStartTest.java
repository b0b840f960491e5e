/*
 * Starts MainActivity, mostly through the package's launcher intent, and checks what the first
 * screen shows: the stored alarm's row, a non-empty clock, the next-alarm header, and either no
 * graph or, after two saved statistics, a visible graph pager. Other tests redraw the graph and
 * compare bitmaps made by TurnOffScreenTest.drawn, pause and resume the activity to see whether
 * the clock text gets refreshed, and launch twice to check that the tutorial overlay comes only on
 * the first start. Delayed work runs only when a test idles the main looper, for a span each test
 * chooses.
 */
package net.dalmetia.mr2.material;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.disablealarm.TurnOffScreenTest;
import net.dalmetia.mr2.material.view.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher opens MainActivity with the alarm list, the clock, the "next alarm" header
 * and either the quotes or, with two or more wake-up statistics, the graph.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The test fails if the manifest's launcher entry stops naming MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling once lets work posted during setup run before the checks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void opensTheAlarmListWithClockHeaderAndQuotes() {
        Application app = RuntimeEnvironment.getApplication();
        MRAlarmManager.AddNewAlarm(app, new AlarmData("Work", new Date(), true));

        Activity activity = launch();

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.scrollviewRoot);
        // The row and the header share the id next_alarm_tv; searching inside the list's first
        // child finds the row, while the activity-wide lookup below finds the header.
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.next_alarm_tv);
        assertEquals("Work", row.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.current_time_tv)).getText().length() > 0);
        String header = ((TextView) activity.findViewById(R.id.next_alarm_tv)).getText().toString();
        // The resource text is trimmed so that surrounding spaces in the string do not break the
        // prefix match.
        assertTrue(header, header.startsWith(app.getString(R.string.next_alarm_in).trim()));
        // With no statistics the graph pager is absent from the hierarchy, not merely hidden.
        assertNull(activity.findViewById(R.id.graphPager));
    }

    @Test
    public void twoWakeUpStatisticsShowTheGraph() {
        Application app = RuntimeEnvironment.getApplication();
        // Two delays, saved 10 and 5 minutes ago, reach the two points the graph needs.
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis() - 600000, 60000, app);
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis() - 300000, 120000, app);

        Activity activity = launch();

        View graph = activity.findViewById(R.id.graphPager);
        assertNotNull(graph);
        assertTrue(graph.isShown());
    }

    @Test
    public void newGraphDataDropsTheDotsFromTheStartAgain() {
        Application app = RuntimeEnvironment.getApplication();
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis() - 600000, 60000, app);
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis() - 300000, 120000, app);
        GraphView graph = (GraphView) ((ViewGroup) launch().findViewById(R.id.graphPager)).getChildAt(0);
        // Three seconds of idling lets the graph's first animation settle before new data is set.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        graph.setGraphData(Arrays.asList(new Pair<>("Mon", 0.5f), new Pair<>("Tue", 0.5f)));
        // The bitmap drawn right after setGraphData serves as the reference frame.
        Bitmap set = TurnOffScreenTest.drawn(graph);
        // Frame by frame: the first dot falls at once and is in by 500 ms, before the line starts.
        long start = SystemClock.uptimeMillis();
        // runOneTask runs one queued task and moves the clock to its time, so this steps through
        // the animation frame by frame until 500 ms have passed.
        while (SystemClock.uptimeMillis() < start + 500) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A frame different from the reference shows the dots were animated again from the start.
        assertFalse(set.sameAs(TurnOffScreenTest.drawn(graph)));
    }

    @Test
    public void theClockStandsStillWhileTheAppIsAwayAndRunsAgainOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView clock = (TextView) controller.get().findViewById(R.id.current_time_tv);

        // While the activity is paused, the hand-set text must survive three seconds of idling,
        // which shows nothing refreshes the clock.
        controller.pause();
        clock.setText("away");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("away", clock.getText().toString());

        controller.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second after resume the clock must show the current time, formatted the same way the
        // app formats it.
        assertEquals(MRAlarmManager.getPrintableTimeText(System.currentTimeMillis()), clock.getText().toString());
    }

    @Test
    public void firstStartShowsTheTutorialAndALaterStartTheNews() {
        MainActivity first = (MainActivity) launch();
        // The child count before the delayed overlay; two seconds of idling is enough for one
        // child to be added.
        int plain = first.getSuppressFrameLayout().getChildCount();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(plain + 1, first.getSuppressFrameLayout().getChildCount());
        assertNotNull(first.findViewById(R.id.jelly_page_indicator));

        // The second launch runs in the same application as the first, so it counts as a later
        // start: one child is still added, but it is the view with the feedback button, not the
        // tutorial's page indicator.
        MainActivity later = (MainActivity) launch();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(plain + 1, later.getSuppressFrameLayout().getChildCount());
        assertNull(later.findViewById(R.id.jelly_page_indicator));
        assertNotNull(later.findViewById(R.id.feedbackButton));
    }
}
