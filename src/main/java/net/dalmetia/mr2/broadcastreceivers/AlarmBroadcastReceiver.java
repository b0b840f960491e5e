/*
 * Receives the alarm broadcast, takes a partial wake lock that wakes the device, and passes the
 * alarm id, snooze flag and test flag from the incoming intent on to the AlarmNoiser service. The
 * wake lock lives in a static field shared by the acquire and release methods, so at most one lock
 * is held at a time. The receiver does not release the lock itself; releaseWakeLock is public and
 * static so other code can end it.
 */
package net.dalmetia.mr2.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.services.AlarmNoiser;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared by both static methods: null means no lock is held, and non-null means one was
     * acquired and not yet released.
     */
    static PowerManager.WakeLock wakelock = null;

    public static void aquireWakeLock(Context context) {
        // A second acquire while a lock is held is skipped, so repeated broadcasts do not stack
        // locks and one release drops it.
        if (wakelock != null) {
            Log.d("MR2", "aquiring wakelock NOT!");
        } else {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // PARTIAL_WAKE_LOCK keeps the CPU running, and ACQUIRE_CAUSES_WAKEUP wakes the device
            // when the lock is taken.
            wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "Morning routine wake up alarm");
            Log.d("MR2", "aquiring wakelock");

            wakelock.acquire();
        }
    }

    /**
     * Puts the three values under the same extra keys that onReceive read them from, so the
     * service can look them up the same way.
     */
    private void createAndStartAlarmRingingService(Context context, long alarmId, boolean snoozeOn, boolean isTestAlarm) {
        Intent alarmNoiserService = new Intent(context, AlarmNoiser.class);
        alarmNoiserService.putExtra(AlarmData.AlarmColumns._ID, alarmId);
        alarmNoiserService.putExtra(MRAlarmManager.ALARM_SNOOZE_ON, snoozeOn);
        alarmNoiserService.putExtra("IS_TEST_ALARM", isTestAlarm);
        context.startService(alarmNoiserService);
    }

    public static void releaseWakeLock() {
        if (wakelock != null) {
            Log.d("MR2", "releasing wakelock");
            wakelock.release();
            // Clearing the field lets the next aquireWakeLock create a fresh lock instead of
            // skipping.
            wakelock = null;
        } else {
            Log.d("MR2", "wakelock was null when trying to release");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        aquireWakeLock(context);

        // -1 stands in when the intent carries no alarm id, and it is still passed on to the
        // service.
        long alarmId = intent.getLongExtra(AlarmData.AlarmColumns._ID, -1);
        Crashlytics.log(Log.VERBOSE, "MR2", "about to start alarm with id" + alarmId + " from intent - " + intent.toString());
        boolean isTestAlarm = intent.getBooleanExtra("IS_TEST_ALARM", false);
        boolean isSnoozeOn = intent.getBooleanExtra(MRAlarmManager.ALARM_SNOOZE_ON, false);
        createAndStartAlarmRingingService(context, alarmId, isSnoozeOn, isTestAlarm);
    }
}
