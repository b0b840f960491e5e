/*
 * Opens a time picker for one stored alarm and writes the result back, without a layout of its
 * own. Setting a time stores it and switches the alarm on, while cancelling the dialog switches it
 * off. Both paths persist the alarm, ask for the next alarm to be scheduled and then finish the
 * activity.
 */
package net.dalmetia.mr2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.NextAlarmCalculator;

public class QuickAlarmEditActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The alarm id comes from the "_id" extra; a missing extra yields -1, so the activity
        // closes at once without showing anything.
        final long id = getIntent().getLongExtra("_id", -1);
        if(id < 0){
            finish();
            return;
        }

        final AlarmData alarmData = new AlarmData(id, this);

        // 8:00 is the picker's starting time when the alarm has no stored time yet.
        int startHour = 8;
        int startMinute = 0;
        if(alarmData.getTime() != null) {
            startHour = alarmData.getTime().getHours();
            startMinute = alarmData.getTime().getMinutes();
        }
        // Follows the device's 12/24-hour setting, so the picker matches the system clock format.
        final boolean militaryTime = DateFormat.is24HourFormat(MRApp.appContext);
        final TimePickerDialog mDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked hour and minute become a Calendar through NextAlarmCalculator
                        // before they are stored on the alarm.
                        Calendar cal = NextAlarmCalculator.getFutureAlarm(hourOfDay, minute);

                        alarmData.setTime(cal.getTime());
                        alarmData.onOff = true;

                        // The alarm is written back under the same id before SetNextAlarm, which
                        // receives only a context, is asked to schedule.
                        MRAlarmManager.UpdateAlarm(MRApp.appContext, alarmData, id);
                        MRAlarmManager.SetNextAlarm(MRApp.appContext);

                        finish();
                    }
                }, startHour, startMinute, militaryTime);

        mDialog.setTitle("");
        // Passing the dialog itself as the listener keeps TimePickerDialog's own click handling;
        // only the button labels change.
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "turn on", mDialog);
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "turn off", mDialog);

        // Runs when the dialog is cancelled, for example by the back button; the stored time is
        // kept and only the on/off flag is cleared.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alarmData.onOff = false;

                MRAlarmManager.UpdateAlarm(MRApp.appContext, alarmData, id);
                MRAlarmManager.SetNextAlarm(MRApp.appContext);

                finish();
            }
        });
        mDialog.show();
    }




}
