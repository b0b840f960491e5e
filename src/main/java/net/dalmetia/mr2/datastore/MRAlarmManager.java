/*
 * Keeps alarm scheduling state in one private shared-preferences file and turns it into a single
 * system AlarmManager broadcast to AlarmBroadcastReceiver. NextAlarmCalculator picks the next
 * enabled alarm, and SetNextAlarm schedules it, records its time under NEXT_ALARM_MS, and then
 * lets a stored snooze take over the schedule when it rings earlier. A snooze is stored as a
 * trigger time and an alarm id, with -1 meaning none for both the snooze time and the next alarm
 * time. setSnooze and disableSnooze both end in SetNextAlarm, so the system schedule and the
 * notification follow every snooze change. Alarm rows and delay statistics are written through
 * content providers, and the remaining helpers format times and refresh the home-screen widget.
 */
package net.dalmetia.mr2.datastore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.widget.MorningRoutineWidget;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class MRAlarmManager {

    public static final String IS_TEST_ALARM = "IS_TEST_ALARM";
    /**
     * Private preferences file that every read and write in this class uses.
     */
    public static String ALARM_PREF_FILE = "alarm_snooze_pref_file";
    /**
     * Snooze trigger time in epoch ms, -1 when no snooze is pending. Clearing writes -1 rather
     * than removing the key.
     */
    static String ALARM_SNOOZE_TIME = "alarm_snooze_time";
    public static String ALARM_SNOOZE_ID = "alarm_snooze_id";
    /**
     * Prefix for per-alarm snooze counts: the stored key is this prefix, an underscore and the
     * alarm id.
     */
    private static String ALARM_SNOOZE_COUNT = "alarm_snooze_count";
    /**
     * Epoch ms of the next scheduled regular alarm, -1 when there is none.
     */
    public static String NEXT_ALARM_MS = "next_alarm_ms";
    /**
     * Also used as the boolean intent extra that tells the receiver whether a broadcast is a
     * snooze.
     */
    public static String ALARM_SNOOZE_ON = "alarm_snooze_on";
    public static String ALARM_RINGING_ID = "alarm_ringing_id";
    /**
     * Epoch ms when the alarm sound started, written by recordAlarmNoiseTimeStamp.
     */
    public static final String ALARM_NOISE_START_TIMESTAMP = "ALARM_NOISE_START_TIMESTAMP";
    public static final String ALARM_STAT_DELAY = "ALARM_STAT_DELAY";

    /**
     * Returns the stored delay, or 0 when none was recorded or the key was cleared first.
     * Clearing writes 0 rather than removing the key.
     */
    public static long getCurrentAlarmStatDelay(boolean clearKey) {
        if(clearKey) recordAlarmStatDelay(0);

        return MRApp.appContext.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_STAT_DELAY, 0);
    }

    public static long getAlarmNoiseTimeStamp(Context context) {
        // Falls back to the current time when nothing was recorded, so an elapsed time computed
        // from it comes out near zero.
        return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_NOISE_START_TIMESTAMP, System.currentTimeMillis());
    }

    public static int getAlarmSnoozeCountForAlarm(Context context, long alarmId) {
        // Reads 0 for an alarm whose count was never stored.
        return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getInt(ALARM_SNOOZE_COUNT + "_" + alarmId, 0);
    }

    /**
     * Order matters here: the snooze is scheduled after the alarm because both use the same
     * broadcast PendingIntent, and the later call replaces the earlier one. For example, an alarm
     * at 7:30 and a snooze at 7:10 leave only the 7:10 snooze broadcast scheduled, while
     * NEXT_ALARM_MS still reads 7:30. The snooze time is read before the alarm is computed and
     * scheduled.
     */
    public static void SetNextAlarm(Context context) {
        long snoozeTime = getNextSnoozeAlarmTimeMS(context);
        NextAlarmCalculator nextAlarm = NextAlarmCalculator.getNextAlarm(context);
        if (nextAlarm.hasFoundNextEneabledAlarm()) {
            createAlarmPendingIntent(context, nextAlarm);
            if (isSnoozeScheduledToRingBeforeAlarm(snoozeTime, nextAlarm)) {
                setupSnoozeAlertIfNeeded(context);
            }
        } else {
            // With no enabled alarm, NEXT_ALARM_MS becomes -1 and the shared broadcast is
            // cancelled, which also drops a scheduled snooze, so a stored snooze is scheduled
            // again right after.
            cancelPendingAlarmIntent(context);
            setupSnoozeAlertIfNeeded(context);
        }
        // Runs on both branches so the notification matches the new schedule.
        setNotificationAboutAlarm(context);
    }

    private static boolean isSnoozeScheduledToRingBeforeAlarm(long snoozeTime, NextAlarmCalculator nextAlarm) {
        // -1 means no snooze is stored, and without this check it would always compare as earlier
        // than the alarm.
        return snoozeTime != -1 && (snoozeTime < nextAlarm.getAlarmTime());
    }

    private static void cancelPendingAlarmIntent(Context context) {
        Crashlytics.log(Log.VERBOSE, "MR2", "no valid alarm is found to be next in line. cancelling alarm broadcast");
        // Recording -1 makes getNextAlarmTimeMS and shouldDoSnooze treat the regular alarm as
        // absent.
        saveNextAlarmTimeInMs(context, -1);
        Intent newIntent = new Intent(context, AlarmBroadcastReceiver.class);
        // This lookup matches the intent that schedulePendingIntent builds for both alarms and
        // snoozes: the same receiver class with request code 0, since extras are ignored when
        // PendingIntents are matched.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE yields null when nothing is scheduled
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
        }
    }

    private static void createAlarmPendingIntent(Context context, NextAlarmCalculator nextAlarm) {
        long nextAlarmId = nextAlarm.getNextAlarmId();
        long alarmTime = nextAlarm.getAlarmTime();
        // Schedules before saving the time. false marks the broadcast as a regular alarm rather
        // than a snooze.
        schedulePendingIntent(context, alarmTime, nextAlarmId, nextAlarm.getAlarmData(), false);
        saveNextAlarmTimeInMs(context, alarmTime);
        logPendingIntentAlarmTime(alarmTime, nextAlarmId);
    }

    /**
     * Tells every MorningRoutineWidget instance that the data behind its R.id.list collection
     * changed, so the widget list reloads.
     */
    public static void updateWidgets(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MorningRoutineWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(allWidgetIds, R.id.list);
    }

    /**
     * Sends one REFRESH_THEM_VIEWS broadcast per widget id, each carrying its own id, for
     * MorningRoutineWidget to handle.
     */
    public static void refreshWidgets(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MorningRoutineWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            Intent intent = new Intent(context, MorningRoutineWidget.class);
            intent.setAction("REFRESH_THEM_VIEWS");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.sendBroadcast(intent);
        }

    }

    /**
     * Writes every column, including active, and returns the id at the end of the URI the provider
     * returns for the inserted row.
     */
    public static long AddNewAlarm(Context context, AlarmData newAlarm) {
        ContentValues cv = new ContentValues();
        cv.put("name", newAlarm.name);
        cv.put("time", newAlarm.time.getTime());
        cv.put("repeats", newAlarm.getCodedRepeatString(context));
        cv.put("ringtone", newAlarm.getRingtoneString());
        cv.put("active", newAlarm.onOff);
        cv.put("al_volume", newAlarm.alarmVolume);
        cv.put("al_type", newAlarm.type.name());
        cv.put("desc", newAlarm.getDescription());
        cv.put("vibration", newAlarm.hasVibration);
        cv.put("code", newAlarm.getBarcodeJSON());

        ContentResolver cr = context.getContentResolver();
        Uri uri = AlarmData.AlarmColumns.CONTENT_URI;
        Uri insertedItem = cr.insert(uri, cv);
        return ContentUris.parseId(insertedItem);
    }

    /**
     * Overload that also writes the active flag.
     */
    public static void UpdateAlarm(Context context, AlarmData newAlarm, long rowId) {
        UpdateAlarm(context, newAlarm, rowId, false);
    }

    /**
     * With ignoreOnOff true, the active column is left out of the update, so the stored on/off
     * state survives an edit of the other fields. The widgets are notified afterwards through the
     * application context.
     */
    public static void UpdateAlarm(Context context, AlarmData newAlarm, long rowId, boolean ignoreOnOff) {
        ContentValues cv = new ContentValues();
        cv.put("name", newAlarm.name);
        cv.put("time", newAlarm.time.getTime());
        cv.put("repeats", newAlarm.getCodedRepeatString(context));
        cv.put("ringtone", newAlarm.getRingtoneString());
        cv.put("al_volume", newAlarm.alarmVolume);
        cv.put("al_type", newAlarm.type.name());
        cv.put("desc", newAlarm.getDescription());
        cv.put("vibration", newAlarm.hasVibration);
        cv.put("code", newAlarm.getBarcodeJSON());
        if (!ignoreOnOff) {
            cv.put("active", newAlarm.onOff);
        }

        Uri updateUri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI, rowId);
        ContentResolver cr = context.getContentResolver();
        cr.update(updateUri, cv, null, null);

        updateWidgets(context.getApplicationContext());
    }

    /**
     * Removes only the row. The system schedule and NEXT_ALARM_MS are left as they are by this
     * method.
     */
    public static void DeleteAlarm(Context context, long rowId) {
        Uri deleteUri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI, rowId);
        ContentResolver cr = context.getContentResolver();
        cr.delete(deleteUri, null, null);
    }

    /**
     * Deletes every statistics row, so the statistics check reports too few points until two new
     * rows are saved.
     */
    public static void resetAlarmStat(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = AlarmStatistics.AlarmStatColumns.CONTENT_URI;
        cr.delete(uri, null, null);
    }

    /**
     * Stores a delay that the caller already measured, together with the ring time.
     */
    public static void SaveAlarmStat(long timeThatAlarmRangInMs, long delayBetweenDismissAndAlarmInMs, Context context) {
        ContentValues cv = new ContentValues();
        cv.put(AlarmStatistics.AlarmStatColumns.TIME, delayBetweenDismissAndAlarmInMs);
        cv.put(AlarmStatistics.AlarmStatColumns.TIME_ALARM_RANG, timeThatAlarmRangInMs);

        ContentResolver cr = context.getContentResolver();
        Uri uri = AlarmStatistics.AlarmStatColumns.CONTENT_URI;
        cr.insert(uri, cv);
    }

    /**
     * Measures the delay as now minus the ring time: an alarm that rang at 7:00:00, with this
     * called at 7:03:30, stores 210000 ms.
     */
    public static void SaveAlarmStat(long timeThatAlarmRangInMs, Context context) {
        ContentValues cv = new ContentValues();
        long timeDiff = System.currentTimeMillis() - timeThatAlarmRangInMs;
        Log.d("MR2", "the timeDiff is " + timeDiff);
        cv.put(AlarmStatistics.AlarmStatColumns.TIME, timeDiff);
        cv.put(AlarmStatistics.AlarmStatColumns.TIME_ALARM_RANG, timeThatAlarmRangInMs);

        ContentResolver cr = context.getContentResolver();
        Uri uri = AlarmStatistics.AlarmStatColumns.CONTENT_URI;
        cr.insert(uri, cv);
    }

    /**
     * Reads -1 when no regular alarm is scheduled or none was ever saved.
     */
    public static long getNextAlarmTimeMS(Context context) {
        return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(NEXT_ALARM_MS, -1);
    }

    public static long getNextSnoozeAlarmTimeMS(Context context) {
        return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_SNOOZE_TIME, -1);
    }

    /**
     * True whenever a snooze time other than -1 is stored, even if that time has already passed.
     */
    public static boolean isSnoozeSet(Context context) {
        return getNextSnoozeAlarmTimeMS(context) != -1;
    }

    private static void logNextAlarmTime(long alarmTimeMs) {
        if (alarmTimeMs == -1) {
            Crashlytics.log(Log.VERBOSE, "MR2", "no next alarm ");
        } else {
            String timePrintable = getTimePrintable(alarmTimeMs);
            Crashlytics.log(Log.VERBOSE, "MR2", "getting next alarm time: " + timePrintable);
        }
    }

    private static void logNextSnoozeAlarmTime(long alarmTimeMs) {
        if (alarmTimeMs == -1) {
            Crashlytics.log(Log.VERBOSE, "MR2", "no next alarm snooze");
        } else {
            String timePrintable = getTimePrintable(alarmTimeMs);
            Crashlytics.log(Log.VERBOSE, "MR2", "getting next alarm snooze time: " + timePrintable);
        }
    }

    /**
     * Formats epoch ms as the default locale's short time followed by its short date.
     */
    static String getTimePrintable(long milliseconds) {
        Date date = new Date();
        date.setTime(milliseconds);
        return getPrintedTimeAndDate(date);
    }

    private static String getPrintedTimeAndDate(Date date) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date) + " " + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
    }

    private static void saveNextAlarmTimeInMs(Context context, long value) {
        // commit writes synchronously, so the value is stored before scheduling continues.
        context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putLong(NEXT_ALARM_MS, value).commit();
        Crashlytics.log(Log.VERBOSE, "MR2", "saving next alarm time in ms " + value);
    }

    /**
     * The snooze time is now plus minutesToSnooze on a local calendar, so 5 minutes at 7:00 stores
     * 7:05 in epoch ms. The time and the id are saved before SetNextAlarm, which reads them back
     * to schedule the snooze.
     */
    public static void setSnooze(Context context, int minutesToSnooze, long alarmId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, minutesToSnooze);
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);


        prefs.edit().putLong(ALARM_SNOOZE_TIME, calendar.getTimeInMillis()).commit();
        prefs.edit().putLong(ALARM_SNOOZE_ID, alarmId).commit();

        increaseSnoozeCount(context, alarmId);

        SetNextAlarm(context);
    }

    /**
     * Read-modify-write of the per-alarm count: a stored 2 becomes 3, and a missing count becomes
     * 1.
     */
    public static void increaseSnoozeCount(Context context, long alarmId) {
        int currentSnoozeCount = getAlarmSnoozeCountForAlarm(context, alarmId);
        int newSnoozeCount = currentSnoozeCount + 1;
        Crashlytics.log(Log.VERBOSE, "MR2", "increasing snooze count for alarm , it is now : " + newSnoozeCount);
        setAlarmSnoozeCountForAlarm(context, alarmId, newSnoozeCount);
    }

    /**
     * Overwrites the count for one alarm id, so passing 0 starts it over.
     */
    public static void setAlarmSnoozeCountForAlarm(Context context, long alarmId, int count) {
        context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putInt(ALARM_SNOOZE_COUNT + "_" + alarmId, count).commit();
    }

    public static void setNotificationAboutAlarm(Context context) {
        AlarmNotification notification = new AlarmNotification(context);
        if (notification.hasAlarmForNotification()) {
            notification.showNotification();
        } else {
            notification.cancelNotification();
        }
    }

    /**
     * Schedules a stored snooze again and returns whether one existed. The alarm id reads -1 if
     * only the time was stored, and AlarmData is built from that id to supply the type extra.
     */
    static boolean setupSnoozeAlertIfNeeded(Context context) {
        long nextSnoozeTime = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_SNOOZE_TIME, -1);
        if (nextSnoozeTime == -1) {
            return false;
        }
        long nextAlarmSnoozeId = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_SNOOZE_ID, -1);
        AlarmData alarmData = new AlarmData(nextAlarmSnoozeId, context);
        // true marks the broadcast as a snooze, and this replaces whatever the shared
        // PendingIntent was scheduled for.
        schedulePendingIntent(context, nextSnoozeTime, nextAlarmSnoozeId, alarmData, true);
        logPendingIntentAlarmSnoozeTime(nextSnoozeTime);
        return true;
    }

    private static void logPendingIntentAlarmSnoozeTime(long timeInMilliseconds) {
        Date date = new Date();
        date.setTime(timeInMilliseconds);
        Crashlytics.log(Log.VERBOSE, "MR2", "scheduling snooze alarm at date:" + getPrintedTimeAndDate(date));
    }

    private static void logPendingIntentAlarmTime(long alarmTime, long alarmId) {
        Date date = new Date();
        date.setTime(alarmTime);
        Crashlytics.log(Log.VERBOSE, "MR2", "scheduling alarm with id " + alarmId + " at date:" + getPrintedTimeAndDate(date));
    }

    /**
     * Clears a snooze whose time has passed. A stored -1 is also below the current time, so this
     * path runs when no snooze exists too, and it still ends in SetNextAlarm through
     * disableSnooze.
     */
    public static void disableOldSnoozes(Context context) {
        long timeNow = System.currentTimeMillis();
        long nextSnoozeTimeMS = getNextSnoozeAlarmTimeMS(context);
        if (nextSnoozeTimeMS < timeNow) {
            Crashlytics.log(Log.VERBOSE, "MR2", "disabling old snoze!\n " + Log.getStackTraceString(new Exception()));
            disableSnooze(context);
        }
    }

    /**
     * True when a snooze exists and either no regular alarm is stored or the snooze comes first. A
     * snooze at 7:10 with an alarm at 7:30 gives true, and no snooze gives false whatever the
     * alarm.
     */
    public static boolean shouldDoSnooze(Context context) {
        long snooze = getNextSnoozeAlarmTimeMS(context);
        long alarm = getNextAlarmTimeMS(context);
        if (alarm == -1 && snooze != -1) {
            return true;
        }
        if (snooze != -1 && snooze < alarm) {
            return true;
        }
        return false;
    }

    /**
     * Every alarm and snooze uses request code 0 and the same receiver class, and extras do not
     * count when PendingIntents are matched. Each call therefore replaces the previous schedule,
     * and FLAG_UPDATE_CURRENT swaps in the new _id, snooze flag and al_type extras.
     */
    private static void schedulePendingIntent(Context context, long triggerTimeMillis, long alarmId, AlarmData nextAlarm, boolean isSnooze) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("_id", alarmId);
        intent.putExtra(MRAlarmManager.ALARM_SNOOZE_ON, isSnooze);
        intent.putExtra("al_type", nextAlarm.type.toString());
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingShowIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // setAlarmClock shows MainActivity as the alarm's show intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MRGlobalSettingsFragment.isSystemNotificationsOn(context)) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTimeMillis, pendingShowIntent), sender);
        }else {
            // From Marshmallow on, setAlarmClock is used even when system notifications are off,
            // so that setting only changes the call on Lollipop and Lollipop MR1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTimeMillis, pendingShowIntent), sender);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later, plain set may be deferred and batched, so setExact is used
                // for an exact trigger.
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, sender);
            } else{
                am.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, sender);
            }
        }

    }

    /**
     * Writes -1 rather than removing the key. The stored snooze id and the per-alarm counts stay
     * as they are.
     */
    public static void disableSnooze(Context context) {
        // Logs the caller's stack trace to show where the snooze was cleared.
        Crashlytics.log(Log.VERBOSE, "MR2", "no snoze!\n " + Log.getStackTraceString(new Exception()));

        context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putLong(ALARM_SNOOZE_TIME, -1).commit();

        // reschedule the next alarm now that the snooze is cleared
        SetNextAlarm(context);
    }

    /**
     * getAlarmNoiseTimeStamp reads this value back.
     */
    public static void recordAlarmNoiseTimeStamp(Context context) {
        long currentTimeMS = System.currentTimeMillis();
        context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putLong(ALARM_NOISE_START_TIMESTAMP, currentTimeMS).commit();
    }

    /**
     * Passing 0 clears the stored delay.
     */
    public static void recordAlarmStatDelay(long delayMs) {
        MRApp.appContext.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putLong(ALARM_STAT_DELAY, delayMs).commit();
    }

    /**
     * Ignores null, and catches any exception from the getters and settings reads, so a failure
     * while logging is reported rather than thrown.
     */
    public static void logAlarm(AlarmData alarmToLog) {
        if (alarmToLog == null) return;
        try {
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm ringing at :" + alarmToLog.getTimeString());
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm volume: " + alarmToLog.alarmVolume);
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm type: " + alarmToLog.type.toString());
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm barcodeJson: " + alarmToLog.getBarcodeJSON());
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm has vibration: " + alarmToLog.hasVibration);
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm ringtone string: " + alarmToLog.getRingtoneString());
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm repeat string: " + alarmToLog.getRepeatString(MRApp.appContext));

            Crashlytics.log(Log.VERBOSE, "MR2", "alarm settings fadeTime mins : " + MRGlobalSettingsFragment.getFadeInMins(MRApp.appContext));
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm settings is alarm softener on : " + MRGlobalSettingsFragment.isAlarmSoftOn(MRApp.appContext));
            Crashlytics.log(Log.VERBOSE, "MR2", "alarm settings alarm snooze time : " + MRGlobalSettingsFragment.getSnoozeMins(MRApp.appContext));

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Below 60000 ms, including negative differences, this returns a localized less-than-a-minute
     * text. Otherwise it prints the days, hours and minutes of the span, and because the period
     * uses the dayTime type, 40 days print as 40 days rather than in months.
     */
    public static String getPrintableTimeDifference(long startTime, long endTime) {
        // Create two DateTime objects, they specify the dates we want to get the difference between
        DateTime start = new DateTime(startTime);
        DateTime end = new DateTime(endTime);

        // Now create a Period object with the 2 DateTime objects, this will get the difference between them
        Period period = new Period(start, end, PeriodType.dayTime());

        String dTime = "";
        // Compares raw ms: 59999 ms gives the short text, while 60000 ms prints as 1 minute.
        if (endTime - startTime < 60000) {
            dTime = MRApp.appContext.getResources().getString(R.string.time_diff_printer_less_then_a_minute);
        } else {
            String day = MRApp.appContext.getResources().getString(R.string.time_diff_printer_day);
            String days = MRApp.appContext.getResources().getString(R.string.time_diff_printer_days);
            String hour = MRApp.appContext.getResources().getString(R.string.time_diff_printer_hour);
            String hours = MRApp.appContext.getResources().getString(R.string.time_diff_printer_hours);
            String minute = MRApp.appContext.getResources().getString(R.string.time_diff_printer_minute);
            String minutes = MRApp.appContext.getResources().getString(R.string.time_diff_printer_minutes);
            String and = MRApp.appContext.getResources().getString(R.string.time_diff_printer_and);

            // Only the days, hours and minutes fields of the period are printed, and seconds are
            // dropped, so 8 days 2 hours gives "8" + days + " 2" + hours. Separators appear only
            // between printed fields, so 90 minutes gives "1" + hour + and + "30" + minutes.
            org.joda.time.format.PeriodFormatter formatter = new PeriodFormatterBuilder()
                    .minimumPrintedDigits(1)
                    .appendDays()
                    .appendSuffix(day, days)
                    .appendSeparator(" ")
                    .appendHours()
                    .appendSuffix(hour, hours)
                    .appendSeparator(and)
                    .appendMinutes()
                    .appendSuffix(minute, minutes)
                    .toFormatter();

            dTime = period.toString(formatter);
        }
        return dTime;
    }

    /**
     * Formats only the time of day, following the device's 12- or 24-hour setting.
     */
    public static String getPrintableTimeText(long timeMs) {
        Date date = new Date(timeMs);
        return DateFormat.getTimeFormat(MRApp.appContext).format(date);
    }

    /**
     * Picks hh:mm a or HH:mm from the device's 24-hour setting, then fills the printableDateTime
     * string with the short month text, the day of month and that time. For example, 19:05 prints
     * as 07:05 followed by the locale's PM marker in 12-hour mode.
     */
    public static String getPrintableDateTime(long timeMs) {
        DateTimeFormatter timeFormatterTwelve = DateTimeFormat.forPattern("hh:mm a");
        DateTimeFormatter timeFormatterTwentyFour = DateTimeFormat.forPattern("HH:mm");

        DateTimeFormatter timeFormatter;
        if (DateFormat.is24HourFormat(MRApp.appContext)) {
            timeFormatter = timeFormatterTwentyFour;
        } else {
            timeFormatter = timeFormatterTwelve;
        }

        DateTime time = new DateTime(timeMs);

        return MRApp.appContext.getResources().getString(
                R.string.printableDateTime,
                time.monthOfYear().getAsShortText(),
                time.dayOfMonth().getAsShortText(),
                time.toString(timeFormatter)
        );
    }
}
