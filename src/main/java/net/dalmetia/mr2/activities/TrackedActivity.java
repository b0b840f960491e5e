/*
 * Base activity that sends analytics events for the alarm screens, so subclasses report ring,
 * snooze and turn-off events from one place. Each public method fetches the tracker from MRApp and
 * sends one or more events with a fixed category and action. It catches every exception and logs
 * it as a non-fatal report, so a tracking failure never interrupts the calling screen. Sequence
 * alarms report their position, and only at position zero also the sequence length and each item's
 * snooze minutes.
 */
package net.dalmetia.mr2.activities;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.material.disablealarm.CurrentRingingAlarm;

public class TrackedActivity extends Activity {

    /**
     * The "H:m" pattern does not zero-pad: 7:05 becomes "time: 7:5", and 23:40 becomes "time:
     * 23:40".
     */
    private String getHourMinuteText(AlarmData alarm){
        return "time: " + new SimpleDateFormat("H:m").format(alarm.time);
    }

    /**
     * Sent when a scanning alarm was switched to a regular alarm because of a wifi lock, as the
     * event label says.
     */
    public void trackChangedToRegularAlarmBecauseOfWifiLock(){
        try {
            Tracker ganalytics = MRApp.getGanalytics();
            ganalytics.send(new HitBuilders.EventBuilder()
                    .setCategory("scan_alarm_screen")
                    .setAction("wifi_lock_changed_alarm_type")
                    .setLabel("changed to regular alarm because of wifi lock")
                    .build());
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The barcode JSON decides the branch: a non-empty value is reported as a sequence with seqNr
     * as the ringing position, and an empty one as a regular scanning alarm.
     */
    public void trackScanAlarmRingScreen(AlarmData alarm, int seqNr) {
        try {
            Tracker ganalytics = MRApp.getGanalytics();

            ganalytics.send(new HitBuilders.EventBuilder()
                    .setCategory("scan_alarm_screen")
                    .setAction("alarm_ring_time")
                    .setLabel(getHourMinuteText(alarm))
                    .build());

            if(!alarm.getBarcodeJSON().equals("")) {
                // Parsed from the alarm's barcode JSON so its items can be read for the events
                // below.
                AlarmSequence seq = new AlarmSequence(alarm.getBarcodeJSON());
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("scan_alarm_screen")
                        .setAction("alarm_ring_where_in_sequence")
                        .setValue(seqNr)
                        .build());

                // The sequence's shape is sent only at position 0, so later positions do not
                // repeat it. For example, a three-item sequence at position 0 sends one length
                // event with value 3 and then three snooze events, one per item's minutesSnooze.
                if (seqNr == 0) {
                    ganalytics.send(new HitBuilders.EventBuilder()
                            .setCategory("scan_alarm_screen")
                            .setAction("alarm_ring_sequences_length")
                            .setValue(seq.seqItems.size())
                            .build());

                    for (AlarmSequenceItemData itemToProcess : seq.seqItems) {
                        ganalytics.send(new HitBuilders.EventBuilder()
                                .setCategory("scan_alarm_screen")
                                .setAction("alarm_ring_seq_snooze")
                                .setValue(itemToProcess.minutesSnooze)
                                .build());
                    }
                }
            }
            else {
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("scan_alarm_screen")
                        .setAction("alarm_ring_regular_scanning_alarm")
                        .setLabel("regular scanning alarm")
                        .build());
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends only the ring-time event, under the snooze screen category.
     */
    public void trackSnoozeAlarmRingScreen(AlarmData alarm) {
        try {
            Tracker ganalytics = MRApp.getGanalytics();

            ganalytics.send(new HitBuilders.EventBuilder()
                    .setCategory("snooze_alarm_screen")
                    .setAction("alarm_ring_time")
                    .setLabel(getHourMinuteText(alarm))
                    .build());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The value 1 makes each press count as one when event values are summed.
     */
    public void trackSnoozeAlarmRingScreenSnoozeButton() {
        try {
            Tracker ganalytics = MRApp.getGanalytics();

            ganalytics.send(new HitBuilders.EventBuilder()
                    .setCategory("snooze_alarm_screen")
                    .setAction("snooze_button")
                    .setLabel("snooze button pressed")
                    .setValue(1)
                    .build());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Unlike trackScanAlarmRingScreen, this branches on the alarm's type and reads the sequence
     * and position from CurrentRingingAlarm instead of parsing JSON. Types other than the three
     * checked send only the ring-time event.
     */
    public void trackTurnOffAlarmScreen(CurrentRingingAlarm alarm) {
        try {
            Tracker ganalytics = MRApp.getGanalytics();
            ganalytics.send(new HitBuilders.EventBuilder()
                    .setCategory("turn_off_alarm_screen")
                    .setAction("alarm_ring_time")
                    .setLabel(getHourMinuteText(alarm.getAlarmData()))
                    .build());

            if (alarm.getAlarmData().type == AlarmData.AlarmType.SCANNER_SEQUENCE) {
                int seqNr = alarm.getSeqNr();
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("turn_off_alarm_screen")
                        .setAction("alarm_ring_where_in_sequence")
                        .setValue(seqNr)
                        .build());

                // Same position-zero rule as on the scan screen: the length and the per-item
                // snooze minutes are sent only when seqNr is 0.
                if (seqNr == 0) {
                    ganalytics.send(new HitBuilders.EventBuilder()
                            .setCategory("turn_off_alarm_screen")
                            .setAction("alarm_ring_sequences_length")
                            .setValue(alarm.getAlarmSequence().seqItems.size())
                            .build());

                    for (AlarmSequenceItemData itemToProcess : alarm.getAlarmSequence().seqItems) {
                        ganalytics.send(new HitBuilders.EventBuilder()
                                .setCategory("turn_off_alarm_screen")
                                .setAction("alarm_ring_seq_snooze")
                                .setValue(itemToProcess.minutesSnooze)
                                .build());
                    }
                }
            }
            else if(alarm.getAlarmData().type == AlarmData.AlarmType.SCANNER){
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("turn_off_alarm_screen")
                        .setAction("alarm_ring_regular_scanning_alarm")
                        .setLabel("regular scanning alarm")
                        .build());
            }
            else if(alarm.getAlarmData().type == AlarmData.AlarmType.SNOOZY){
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("turn_off_alarm_screen")
                        .setAction("alarm_ring_regular_snoozy_alarm")
                        .setLabel("regular snoozy alarm")
                        .build());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Records whether the alarm was turned off with a follow-up task, and picks the action name
     * from hasNextTask; both events use the scan screen category.
     */
    public void trackTurnedOffAlarm(boolean hasNextTask) {
        try {
            Tracker ganalytics = MRApp.getGanalytics();

            if(hasNextTask){
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("scan_alarm_screen")
                        .setAction("turn_off_alarm_with_task_after_scan")
                        .setLabel("turning off alarm with post-alarm-action")
                        .build());
            }
            else {
                ganalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("scan_alarm_screen")
                        .setAction("turn_off_alarm_no_task_after_scan")
                        .setLabel("turning off alarm")
                        .build());
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
