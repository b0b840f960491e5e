/*
 * Holds one step of an alarm sequence and turns it into three display lines: how the alarm is
 * turned off plus the description, which task opens, and whether the sequence ends or waits.
 */
package net.dalmetia.mr2.datastore;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;

public class AlarmSequenceItemData {

    public String description;
    public int minutesSnooze;

    public enum TurnOffMethod {
        SCAN,
        BUTTON,
        FLIC_BUTTON,
        HAS_NOT_BEEN_CHOSEN;
    };

    public String taskIntent;
    public String taskIntentName = "";
    public int taskIntentType;
    public StepExpansion stepExpansion;
    public String scannedCode;
    public boolean isTurnOffAlarmStep = false;
    public TurnOffMethod turnOffMethod = TurnOffMethod.HAS_NOT_BEEN_CHOSEN;

    /**
     * Step two uses taskIntentName only when taskIntent is neither null nor empty. Step three
     * formats minutesSnooze into the wait text unless this is the final turn-off step.
     */
    public String[] getSteps() {
        String step1 = this.getTurnOffMethodName() + this.description;
        String step2 = "";

        if(!(taskIntent == null || taskIntent.equals(""))) {
            step2 += this.taskIntentName;
        }else{
            step2 += MRApp.appContext.getString(R.string.alarm_sequence_item_open_nothing);
        }

        String step3 = "";

        if(isTurnOffAlarmStep) {
            step3 += MRApp.appContext.getString(R.string.alarm_sequence_item_final_step);
        }else{
            step3 += MRApp.appContext.getString(R.string.alarm_sequence_item_description_wait,minutesSnooze);
        }

        return new String[]{step1, step2, step3};
    }

    /**
     * BUTTON and HAS_NOT_BEEN_CHOSEN both get the snooze label.
     */
    private String getTurnOffMethodName(){
        if(turnOffMethod == TurnOffMethod.SCAN){
            return MRApp.appContext.getString(R.string.turn_off_method_name_scan);
        }else if(turnOffMethod == TurnOffMethod.FLIC_BUTTON) {
            return MRApp.appContext.getString(R.string.turn_off_method_name_flic_button);
        }else{
            return MRApp.appContext.getString(R.string.turn_off_method_name_snooze);
        }
    }
}
