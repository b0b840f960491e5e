/*
 * Builds the ongoing status-bar notification for upcoming alarms and starts or stops the service
 * that keeps it updated. getNotificationToShow first asks handleSnoozeNotification for a snooze
 * notification, which uses a per-step layout for sequence alarms and a plain snooze layout
 * otherwise. It falls back to a next-alarm notification only when no snooze is active. All texts
 * get their times from MRAlarmManager, and every notification opens MainActivity through the same
 * request code. The context given to the constructor is kept and used by every method.
 */
package net.dalmetia.mr2.datastore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.services.UpdateAlarmNotificationService;

public class AlarmNotification {
    /**
     * Set once in the constructor and used for resources, system services and intents.
     */
    Context ctx;

    public AlarmNotification(Context ctx){
        this.ctx =ctx;
    }
    private Notification createNextAlarmNotification() {
        String nextAlarmString = getPrintableTimeUntilNextAlarm(ctx);
        // The headline shows the absolute date and time of the next alarm, and the body shows the
        // gap, as "in " followed by the printed difference.
        String nextAlarmDateString = MRAlarmManager.getPrintableDateTime(MRAlarmManager.getNextAlarmTimeMS(ctx));
        PendingIntent openIntent = createPendingIntentForMainActivity();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentTitle(ctx.getString(R.string.morning_routine_notif_headline, nextAlarmDateString));
        mBuilder.setContentText("in " + nextAlarmString);
        mBuilder.setContentIntent(openIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        // An ongoing notification cannot be swiped away by the user; cancelNotification removes it
        // by id.
        mBuilder.setOngoing(true);

        return mBuilder.build();
    }

    public void cancelNotification(){
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the notification posted under alarmNotificationId, then stops the service that
        // keeps it updated.
        mNotifyMgr.cancel(alarmNotificationId);

        Intent updateAlarmNotifService = new Intent(ctx, UpdateAlarmNotificationService.class);
        ctx.stopService(updateAlarmNotifService);
    }

    private PendingIntent createPendingIntentForMainActivity() {
        Intent mainActivityIntent = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed to start an activity from outside an activity context; CLEAR_TOP
        // clears any activities above an existing MainActivity in its task.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and intent and
        // replaces its extras each time.
        return PendingIntent.getActivity(ctx, alarmNotificationId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used both as the notification id and as the PendingIntent request code. The turn-off actions
     * target a different activity, so their PendingIntents stay separate from the open intent.
     */
    public static final int alarmNotificationId = 234234;

    /**
     * Builds nothing itself; it only starts UpdateAlarmNotificationService.
     */
    public void showNotification() {
        Intent updateAlarmNotifService = new Intent(ctx, UpdateAlarmNotificationService.class);
        ctx.startService(updateAlarmNotifService);
    }

    public String getPrintableTimeUntilNextAlarm(Context context) {
        // Both times are read first, and the snooze time replaces the alarm time only while
        // shouldDoSnooze is true. For example, with the next alarm at 07:30, a snooze at 07:10 and
        // the snooze active, the gap is measured to 07:10.
        long nextSnoozeTimeMS = MRAlarmManager.getNextSnoozeAlarmTimeMS(context);
        long nextAlarmTimeMS = MRAlarmManager.getNextAlarmTimeMS(context);
        Date alarmDate = new Date();
        alarmDate.setTime(nextAlarmTimeMS);
        if (MRAlarmManager.shouldDoSnooze(context)) {
            alarmDate.setTime(nextSnoozeTimeMS);
        }
        long now = System.currentTimeMillis();
        return MRAlarmManager.getPrintableTimeDifference(now, alarmDate.getTime());
    }

    public Notification getNotificationToShow() {
        Notification notif = handleSnoozeNotification();
        if(notif ==null)
            return createNextAlarmNotification();
        return notif;
    }
    
    public boolean hasAlarmForNotification(){
        boolean retVal = false;
        
        // With notifications off in settings, only an active snooze counts. With them on, a
        // scheduled alarm also counts, where a value of -1 from getNextAlarmTimeMS means no alarm
        // is set.
        if(!MRGlobalSettingsFragment.isNotificationsOn(ctx)){
            retVal = MRAlarmManager.shouldDoSnooze(ctx);
        }else{
            long nextAlarmTimeMS = MRAlarmManager.getNextAlarmTimeMS(ctx);
            retVal = MRAlarmManager.shouldDoSnooze(ctx) || nextAlarmTimeMS != -1;
        }

        return retVal;
    }

    public Notification handleSnoozeNotification() {
        Notification alarmNotif = null;
        PendingIntent openIntent = createPendingIntentForMainActivity();
        SnoozeState snoozeState = new SnoozeState(ctx);
        // Returns null outside a snooze, and getNotificationToShow then shows the next-alarm
        // notification instead.
        if(snoozeState.isInSnooze()){
            AlarmData snoozedAlarm = snoozeState.getAlarmDataForSnoozedAlarm();
            // Sequence alarms get a step counter; every other type gets the regular snooze layout
            // with a turn-off action.
            if(snoozedAlarm.type == AlarmData.AlarmType.SCANNER_SEQUENCE)
                alarmNotif = showAlarmInSequenceNotification(openIntent, snoozeState, snoozedAlarm);
            else
                alarmNotif = showAlarmInRegularSnoozeNotification(openIntent, snoozeState);
        }
        return alarmNotif;
    }

    private Notification showAlarmInRegularSnoozeNotification(PendingIntent openIntent, SnoozeState snoozeState) {
        String nextAlarmString = getPrintableTimeUntilNextAlarm(ctx);

        String contentText = ctx.getString(R.string.alarm_goes_off_in, nextAlarmString);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentTitle(ctx.getString(R.string.morning_routine_alarm_notification_regular_snooze));
        mBuilder.setContentText(contentText);
        mBuilder.setContentIntent(openIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);


        // CLEAR_TASK together with NEW_TASK starts the turn-off activity in a fresh task and
        // clears any activities already in that task.
        Intent turnOffAlarmIntent = new Intent(ctx, TurnOffAlarmSequenceActivityHugeAss.class);
        turnOffAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        turnOffAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent turnOffPendingIntent = PendingIntent.getActivity(ctx, alarmNotificationId, turnOffAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_notification, ctx.getString(R.string.notification_action_turn_off_alarm), turnOffPendingIntent);
        return mBuilder.build();
    }

    private Notification showAlarmInSequenceNotification(PendingIntent openIntent, SnoozeState snoozeState, AlarmData snoozedAlarm) {
        // The snooze index starts at zero, so one is added for display; index 1 in a four-step
        // sequence shows step 2 of 4.
        int currentSequenceIndex = snoozeState.getSequenceSnoozeIndex();
        // The sequence is parsed again from the alarm's stored JSON each time; a string that
        // cannot be parsed leaves the list empty or partly filled, and its size is what gets
        // shown.
        AlarmSequence seq = new AlarmSequence(snoozedAlarm.getBarcodeJSON());
        int sequenceSize = seq.seqItems.size();
        int theNextSequenceItem = currentSequenceIndex + 1;
        String contentText = ctx.getString(R.string.notification_in_sequence_text, theNextSequenceItem, sequenceSize, getPrintableTimeUntilNextAlarm(ctx));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentTitle(ctx.getString(R.string.morning_routine_in_alarm_sequence_notification_headline));
        mBuilder.setContentText(contentText);
        mBuilder.setContentIntent(openIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);


        Intent turnOffAlarmIntent = new Intent(ctx, TurnOffAlarmSequenceActivityHugeAss.class);
        turnOffAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        turnOffAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent turnOffPendingIntent = PendingIntent.getActivity(ctx, alarmNotificationId, turnOffAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Opens the same activity as the regular snooze action, but the label says to finish the
        // current step instead of turning the alarm off.
        mBuilder.addAction(R.drawable.ic_notification, ctx.getString(R.string.notification_action_finish_step), turnOffPendingIntent);
        return mBuilder.build();
    }
}
