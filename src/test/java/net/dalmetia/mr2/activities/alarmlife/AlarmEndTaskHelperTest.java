/*
 * Feeds AlarmEndTaskHelper a single sequence step made by TestAlarms.step, varying only the task
 * type and task text, and checks what follows on a plain Activity that is rebuilt before each
 * test: an activity started, a broadcast sent, or an alert dialog shown. App tasks are stored as
 * intent URIs and web tasks as plain URLs; a component that cannot be resolved and a Tasker that
 * is not installed are each expected to lead to a dialog instead. installTasker sets up on the
 * shadow package manager what the Tasker case needs.
 */
package net.dalmetia.mr2.activities.alarmlife;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.TaskType;
import net.dinglisch.android.tasker.TaskerIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What AlarmEndTaskHelper does for each kind of end task, and the message when it
 * cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmEndTaskHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The step's turn-off method and code are fixed and irrelevant here; launching is attempted
     * only when hasAlarmEndActionTask is true, which is how the NONE case is expected to start
     * nothing.
     */
    private void run(TaskType type, String task) {
        AlarmEndTaskHelper helper = new AlarmEndTaskHelper(
                TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "", 0, type, task), activity);
        if (helper.hasAlarmEndActionTask()) helper.launchAlarmEndActionTask();
    }

    /** Makes Tasker present: its package, its task receiver and its run-tasks permission. */
    public static void installTasker(Application app) {
        // Three pieces go in: the package, a receiver whose filter matches ACTION_TASK, and the
        // run-tasks permission granted to this app; the Tasker test checks the case with none of
        // them and the case with all three.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TaskerIntent.TASKER_PACKAGE;
        pm.installPackage(tasker);
        ComponentName receiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, TaskerIntent.TASKER_PACKAGE + ".TaskReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(TaskerIntent.ACTION_TASK));
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
    }

    @Test
    public void appTaskStartsTheChosenAppsLauncherActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("org.example.news", "org.example.news.Main"));

        // toUri(0) gives the string form of the launcher intent, which the helper has to turn back
        // into that same component.
        run(TaskType.APP, launcher.toUri(0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher.getComponent(), started.getComponent());
        // Flags are compared for equality, so any extra flag set by the helper fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test
    public void appThatIsGoneShowsAMessage() {
        // With activity checking on, startActivity throws ActivityNotFoundException for a
        // component no package resolves; the dialog expected here shows the helper handles that
        // instead of crashing.
        shadowOf(app).checkActivities(true);

        run(TaskType.APP, new Intent().setComponent(new ComponentName("org.gone", "org.gone.Main")).toUri(0));

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void webPageKeepsItsSchemeAndNoneDoesNothing() {
        run(TaskType.WEB_PAGE, "https://example.org/a");
        // The URL must reach the started intent's data unchanged, https scheme included.
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).getNextStartedActivity().getData());

        // The web intent above was already taken off the record, so null here means the NONE step
        // started nothing.
        run(TaskType.NONE, "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void taskerTaskIsBroadcastOnlyWhenTaskerCanRunIt() {
        // Tasker is not set up yet: the expected result is no broadcast at all and the error_sorry
        // text in the latest dialog.
        run(TaskType.TASKER, "Lights on");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(app.getString(R.string.error_sorry), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        installTasker(app);
        run(TaskType.TASKER, "Lights on");

        // The earlier Tasker run sent nothing, so the first recorded broadcast is the one from
        // this run.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TaskerIntent.ACTION_TASK, broadcast.getAction());
        assertEquals("Lights on", broadcast.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }
}
