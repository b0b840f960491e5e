/*
 * Runs the follow-up task stored on an alarm sequence item: it opens a web page, starts an app
 * from a stored intent URI, or broadcasts a TaskerIntent. A caller first checks
 * hasAlarmEndActionTask, then calls launchAlarmEndActionTask, which picks a handler from the
 * item's numeric task type. Each handler catches its own failures and logs them to Crashlytics, so
 * no launch error reaches the caller.
 */
package net.dalmetia.mr2.activities.alarmlife;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.URISyntaxException;

import net.dinglisch.android.tasker.TaskerIntent;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.dialogs.MessageDialogCreater;

/**
 * contains the logic related to tasks like opening web pages, launching apps
 * and running tasker tasks when you turn off your alarm.
 * errors are reported to the user with a message dialog.
 */
public class AlarmEndTaskHelper {
    // which activity that does the actual processing. used as context for other stuff like showMessageDialog
    Activity activity;
    // the info about what task to perform. (open app/tasker task etc)
    AlarmSequenceItemData seqItem;


    /**
     * Builds from a whole alarm by parsing its barcode JSON and keeping only the first item, which
     * may be null.
     */
    public AlarmEndTaskHelper(AlarmData data, Activity activity){
        this(getFirstSequenceItemFromAlarm(data), activity);
    }

    /**
     * seqItem may be null; hasAlarmEndActionTask then returns false.
     */
    public AlarmEndTaskHelper(AlarmSequenceItemData seqItem, Activity activity) {
        this.activity = activity;
        this.seqItem = seqItem;
    }

    private static AlarmSequenceItemData getFirstSequenceItemFromAlarm(AlarmData data) {

        AlarmSequence seqData = new AlarmSequence(data.getBarcodeJSON());
        // only the first sequence item is used; null when the sequence is empty
        if(seqData.seqItems.size() >= 1) {
            return seqData.seqItems.get(0);
        }
        else {
            return null;
        }
    }

    private void openApp(AlarmSequenceItemData seqItem) {
        try {
            // taskIntent holds an intent in URI form, which parseUri turns back into an Intent.
            Intent intent = Intent.parseUri(seqItem.taskIntent, 0);
            // setFlags replaces any flags that came from the parsed URI. NEW_TASK starts the app
            // in its own task rather than on this activity's stack, and SINGLE_TOP is added on
            // top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e){
            MessageDialogCreater.showMessageDialog(activity ,e.getLocalizedMessage() + "\nperhaps you have deleted this application?");
            Crashlytics.logException(e);
        } catch (URISyntaxException e) {
            MessageDialogCreater.showMessageDialog(activity ,"failed to open app " + e.getMessage());
            Crashlytics.logException(e);
        }
        catch (Exception e) {
            MessageDialogCreater.showMessageDialog(activity ,e.getLocalizedMessage());
            Crashlytics.logException(e);
        }
    }

    private void openTaskerTask(AlarmSequenceItemData seqItem) {
        try {
            String taskToRun = seqItem.taskIntent;
            // The task runs only when TaskerIntent reports status OK; any other status shows the
            // generic error and logs the task name at debug level.
            TaskerIntent.Status status = TaskerIntent.testStatus(activity);
            if(status.equals(TaskerIntent.Status.OK)) {
                TaskerIntent taskerIntent = new TaskerIntent(taskToRun);
                activity.sendBroadcast(taskerIntent);
            }
            else {
                MessageDialogCreater.showMessageDialog(activity, activity.getString(R.string.error_sorry));
                Crashlytics.log(Log.DEBUG, "MR2", "tasker task failed : " + taskToRun) ;
            }
        }
        catch (Exception e) {
            MessageDialogCreater.showMessageDialog(activity, activity.getString(R.string.error_sorry));
            Crashlytics.logException(e);
        }
    }


    private void openWebPage(AlarmSequenceItemData seqItem) {
        try {
            String url = seqItem.taskIntent;
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(webIntent);
        } catch (Exception e) {
            MessageDialogCreater.showMessageDialog(activity, activity.getString(R.string.error_sorry));
            Crashlytics.logException(e);
        }
    }



    /**
     * True only when an item exists and its type is not NONE. Check it before calling
     * launchAlarmEndActionTask, which uses seqItem without a null check.
     */
    public boolean hasAlarmEndActionTask() {
        return seqItem != null && seqItem.taskIntentType != TaskType.NONE.ordinal();
    }


    /**
     * Types are stored as ints and compared with TaskType ordinals, so the mapping depends on
     * TaskType's declaration order; a type that matches none of the three branches does nothing.
     */
    public void launchAlarmEndActionTask() {
        if(seqItem.taskIntentType == TaskType.WEB_PAGE.ordinal()){
            openWebPage(seqItem);
        }
        else if(seqItem.taskIntentType == TaskType.APP.ordinal()){
            openApp(seqItem);
        }
        else if(seqItem.taskIntentType == TaskType.TASKER.ordinal()){
            openTaskerTask(seqItem);
        }
    }
}
