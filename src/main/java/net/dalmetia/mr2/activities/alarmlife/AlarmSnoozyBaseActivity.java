/*
 * Base screen for a ringing alarm. On creation it keeps the screen on, shows over the lock screen
 * and takes a wake lock that turns the display on. It then picks the alarm id, where a running
 * snooze wins over the intent's _id, and loads that alarm to pass its name to subclasses through
 * setAlarmDescription. Subclasses call turnOffAlarm or snoozeTheAlarm, and then runAlarmExitAction
 * to launch any end task and finish. All of these read the shared alarmId field, so it must be set
 * before any of them runs.
 */
package net.dalmetia.mr2.activities.alarmlife;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.activities.TrackedActivity;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.SnoozeState;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.services.AlarmNoiser;

/**
 * Handles alarm states like Dismiss/Snooze
 */
public class AlarmSnoozyBaseActivity extends TrackedActivity {
    PowerManager.WakeLock wakeLock;
    /**
     * -1 means no alarm is known; getAlarmData then returns null, so the description and tracking
     * are skipped and runAlarmExitAction only finishes.
     */
    long alarmId = -1;

    @Override
    public void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is sent to Crashlytics and swallowed, so a subclass's
        // onCreate still runs after a failed wake-up or alarm lookup.
        try {
            super.onCreate(savedInstanceState);
            wakeUpDevice();
            // Must come before tracking, because tracking loads the AlarmData by alarmId.
            initAlarmId();
            trackSnoozeAlarmRingScreen();
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, "MR2", "onCreate in alarmSnoozeAction crashed");
            Crashlytics.logException(e);
        }
    }

    private void initAlarmId() {
        alarmId = getIntent().getLongExtra("_id", -1);
        SnoozeState snoozeState = new SnoozeState(getApplicationContext());
        // A snooze in progress overrides the intent extra: an intent _id of 5 while alarm 3 is
        // snoozed gives alarmId 3.
        if (snoozeState.isInSnooze()) {
            alarmId = snoozeState.getAlarmInSnoozeId();
        }
    }

    private void trackSnoozeAlarmRingScreen() {
        try {
            AlarmData data = getAlarmData();
            if (data != null) {
                setAlarmDescription(data.name);
                trackSnoozeAlarmRingScreen(data);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private AlarmData getAlarmData() {
        return alarmId != -1 ? new AlarmData(alarmId, this) : null;
    }

    /**
     * Hook for subclasses that receives the alarm's name during onCreate, before a subclass has
     * inflated its layout.
     */
    protected void setAlarmDescription(String description) {

    }

    /**
     * Unlike snoozeTheAlarm, this also clears any pending snooze and records alarm stats.
     */
    protected void turnOffAlarm() {
        turnOffAlarmSoundService();
        MRAlarmManager.disableSnooze(this);
        cancelOngoingAlarmNotification();
        saveAlarmStat();
        trackTurnedOffAlarm(false);
    }

    protected void runAlarmExitAction() {
        AlarmData alarmData = getAlarmData();
        if (alarmData == null) {
            finish();
        } else {
            AlarmEndTaskHelper alarmEndTaskHelper = new AlarmEndTaskHelper(alarmData, this);
            // The end task is launched only when the helper reports one; the activity finishes in
            // both branches.
            if (alarmEndTaskHelper.hasAlarmEndActionTask()) {
                alarmEndTaskHelper.launchAlarmEndActionTask();
            }
            finish();
        }
    }

    private void saveAlarmStat() {
        boolean isTestAlarm = this.getIntent().getBooleanExtra("IS_TEST_ALARM", false);
        // Stats are saved only when the intent does not mark a test alarm, using the time stamp at
        // which the alarm noise began.
        if (!isTestAlarm) {
            long alarmStartTimeStamp = MRAlarmManager.getAlarmNoiseTimeStamp(this);
            MRAlarmManager.SaveAlarmStat(alarmStartTimeStamp, this);
        }
    }

    protected void snoozeTheAlarm() {
        turnOffAlarmSoundService();
        setupSnoozeReminder();
        cancelOngoingAlarmNotification();
        trackSnoozeAlarmRingScreenSnoozeButton();
    }

    private void setupSnoozeReminder() {
        int snoozeyTime = MRGlobalSettingsFragment.getSnoozeMins(getApplicationContext());
        // Schedules a snooze of the configured number of minutes for this alarm, then resets the
        // alarm's snooze count to 0.
        MRAlarmManager.setSnooze(this, snoozeyTime, alarmId);
        MRAlarmManager.setAlarmSnoozeCountForAlarm(this, alarmId, 0);
    }

    private void cancelOngoingAlarmNotification() {
        NotificationManager nm = getNotificationManager(this);
        // The notification id is alarmId narrowed to int, so it matches only if the notification
        // was posted with that same int.
        nm.cancel((int) alarmId);
    }

    private void turnOffAlarmSoundService() {
        // stop service
        Intent stopAlarm = new Intent(getApplicationContext(),
                AlarmNoiser.class);
        stopService(stopAlarm);
    }

    private void wakeUpDevice() {
        getWindow().getDecorView().setKeepScreenOn(true);
        // The flags let the screen appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit a
        // little after onPause releases the lock.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TempWakeLock");
        wakeLock.acquire();
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any failure while asking the receiver class to release its wake lock is reported,
            // not thrown.
            AlarmBroadcastReceiver.releaseWakeLock();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
