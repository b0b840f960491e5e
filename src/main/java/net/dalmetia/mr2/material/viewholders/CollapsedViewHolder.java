/*
 * Fills the collapsed alarm summary with the name, the time, the repeat days and a type icon, and
 * sends switch toggles back through the store listener. Repeat days are built as HTML, with
 * selected days in black and the rest in grey.
 */
package net.dalmetia.mr2.material.viewholders;

import android.text.Html;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;

/**
 * Class used to publish and hold data for an alarm and
 * to communicate with the UI to make changes in the datastore
 *
 */
public class CollapsedViewHolder {
    private AlarmViewHolder.OnUINeedsToStoreListener uiNeedsToStoreListener;
    public TextView  alarmName;
    public TextView  alarmTime;


    public TextView alarmRepeat;
    public Switch    alarmOnOff;
    /**
     * Caches the child views once, so that each publish only sets their contents.
     */
    public CollapsedViewHolder(ViewGroup collapsedView, AlarmViewHolder.OnUINeedsToStoreListener uiNeedsToStoreListener) {


        this.uiNeedsToStoreListener = uiNeedsToStoreListener;
        alarmName   =   (TextView) collapsedView.findViewById(R.id.next_alarm_tv);
        alarmTime   =   (TextView) collapsedView.findViewById(R.id.alarm_time_collapsed);
        alarmRepeat =   (TextView) collapsedView.findViewById(R.id.small_weekdays_text);
        alarmOnOff  =   (Switch)   collapsedView.findViewById(R.id.alarm_on_off_switch);

        alarmTypeIcon = (ImageView) collapsedView.findViewById(R.id.enabled_alarm_type_icon);
    }

    private String getOnOffColor(boolean isOn) {
        // Black marks a selected repeat day and light grey an unselected one.
        return isOn ? "#000000" : "#B7B7B7";
    }

    private void initAlartmTypeIcon(AlarmData alarmData) {

        // Only these three types change the icon; for any other type the previously shown drawable
        // stays.
        if ( alarmData.type == AlarmData.AlarmType.SNOOZY){
            alarmTypeIcon.setImageDrawable(null);
        }else  if ( alarmData.type == AlarmData.AlarmType.SCANNER){
            alarmTypeIcon.setImageResource(R.drawable.ic_qrcode_small);
        }else  if ( alarmData.type == AlarmData.AlarmType.SCANNER_SEQUENCE){
            alarmTypeIcon.setImageResource(R.drawable.ic_qr_small_multiple);
        }

    }

    private void initWeekDaysText(AlarmData alarm) {
        // Repeating alarms list every day with colour highlighting; one-shot alarms use the short
        // repeat string instead.
        if ( ! alarm.isAlarmRepeatOnce() ) {
            String repeatText = "";
            String[] repeatArray = MRApp.appContext.getResources().getStringArray(R.array.repeat_entries_short);
            // Starts at index 1 and checks getRepeats for i, so array index i lines up with repeat
            // value i and entry 0 is skipped.
            for (int i = 1; i < repeatArray.length; i++) {
                // Example: with a three-entry array and repeats holding only 1, entry 1 is wrapped
                // in a #000000 font tag together with its trailing comma, and entry 2 in #B7B7B7
                // with no comma.
                repeatText += "<font color=\"" + getOnOffColor(alarm.getRepeats().contains(i)) +"\">";

                repeatText += repeatArray[i];
                // The separator sits inside the font tag, so each comma takes the colour of the
                // day before it; the last entry gets none.
                if ( i != repeatArray.length - 1){
                    repeatText+=", ";
                }

                repeatText+="</font>";

            }
            // Html.fromHtml turns the font tags into colour spans, which the SPANNABLE buffer
            // keeps.
            alarmRepeat.setText(Html.fromHtml(repeatText), TextView.BufferType.SPANNABLE);
        } else {
            alarmRepeat.setText(alarm.getRepeatStringShortVersion(MRApp.appContext));
        }

    }


    /**
     * Set in the constructor and used only by initAlartmTypeIcon.
     */
    ImageView alarmTypeIcon;
    public void publishedCollapseView(final AlarmData alarmData, final long alarmId) {
        this.alarmName.setText(alarmData.name);
        this.alarmTime.setText(alarmData.getTimeString());

        initWeekDaysText(alarmData);
        initAlartmTypeIcon(alarmData);

        // Removing the old listener first keeps setChecked from firing a store call for this
        // programmatic change, or one for the alarm previously shown.
        this.alarmOnOff.setOnCheckedChangeListener(null);
        this.alarmOnOff.setChecked(alarmData.onOff);
        this.alarmOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle changes the passed AlarmData object itself before asking the listener
                // to store it under the same alarmId.
                alarmData.onOff = isChecked;
                uiNeedsToStoreListener.needsToStore(alarmData, alarmId);
            }
        });
    }
}
