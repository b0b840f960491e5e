/*
 * Handles system broadcasts about boot and clock changes by clearing stale snoozes and then
 * rescheduling the next alarm through MRAlarmManager. For boot, time and timezone changes it logs
 * the next snooze time before and after disabling old snoozes. Any other action goes straight to
 * SetNextAlarm.
 */
package net.dalmetia.mr2.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.datastore.MRAlarmManager;

public class AlarmInitReceiver extends BroadcastReceiver {

    private void disableOldSnoozeAndLog(Context context, String event) {
        // Reading the next snooze time on both sides of disableOldSnoozes records in the log
        // whether that call changed it.
        Crashlytics.log(Log.VERBOSE, "MR2", event + ", nextSnooze prior is " + MRAlarmManager.getNextSnoozeAlarmTimeMS(context));
        MRAlarmManager.disableOldSnoozes(context);
        Crashlytics.log(Log.VERBOSE, "MR2", event + ", nextSnooze after is " + MRAlarmManager.getNextSnoozeAlarmTimeMS(context));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver contentResolver = context.getContentResolver();


        // Without a content resolver nothing is rescheduled, so alarms stay inactive until another
        // broadcast arrives.
        if (contentResolver == null) {
            Crashlytics.log(Log.ERROR, "MR2", "AlarmInitReceiver: FAILURE unable to get " +
                    "content resolver.  Alarms inactive.");
        } else {
            String action = intent.getAction();
            // The three checks are independent ifs and at most one can match a given action;
            // SetNextAlarm runs after them whatever the action was.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                disableOldSnoozeAndLog(context, "BOOT_COMPLETED");

            }
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                disableOldSnoozeAndLog(context, "TIME_CHANGED");
            }
            if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                disableOldSnoozeAndLog(context, "TIMEZONE_CHANGED");
            }

            MRAlarmManager.SetNextAlarm(context);
        }
    }
}
