package net.dalmetia.mr2;

import android.content.Context;

import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.TaskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Builds and stores alarms for the engine tests, through the app's own provider. */
public class TestAlarms {

    /** An alarm of the given type at hour:minute (of a date 20 days back) on the repeat codes. */
    public static AlarmData alarm(AlarmData.AlarmType type, int hour, int minute, Integer... repeats) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -20);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        AlarmData alarm = new AlarmData("wake", time.getTime(), true);
        alarm.type = type;
        alarm.setRepeats(new ArrayList<Integer>(Arrays.asList(repeats)));
        return alarm;
    }

    /** A repeat-once alarm of the given type that rings in an hour. */
    public static AlarmData inAnHour(AlarmData.AlarmType type) {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        return alarm(type, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), AlarmData.REPEAT_ONCE);
    }

    public static long store(Context ctx, AlarmData alarm) {
        return MRAlarmManager.AddNewAlarm(ctx, alarm);
    }

    public static AlarmSequenceItemData step(AlarmSequenceItemData.TurnOffMethod method, String code, int waitMinutes,
                                             TaskType taskType, String task) {
        AlarmSequenceItemData step = new AlarmSequenceItemData();
        step.turnOffMethod = method;
        step.scannedCode = code;
        step.minutesSnooze = waitMinutes;
        step.taskIntentType = taskType.ordinal();
        step.taskIntent = task;
        step.description = "step " + code;
        return step;
    }

    /** Puts the steps into the alarm as its sequence JSON. */
    public static AlarmData withSteps(AlarmData alarm, AlarmSequenceItemData... steps) {
        AlarmSequence sequence = new AlarmSequence();
        sequence.sequenceName = "morning";
        sequence.seqItems.addAll(Arrays.asList(steps));
        alarm.setBarcodeJSON(sequence.getJSONRepresentation());
        return alarm;
    }
}
