/*
 * Reads the current snooze once at construction: whether a snooze is set, its alarm time, the
 * snoozed alarm's id from the alarm preference file, and how many snoozes that alarm has had. The
 * getters then serve these cached values, so a new instance is needed to see later changes.
 */
package net.dalmetia.mr2.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dalmetia.mr2.MRApp;

public class SnoozeState {
	/**
	 * -1 in all three fields means no snooze was found when the object was built.
	 */
	private long snoozeTimeMs = -1;
	private long alarmInSnoozeId = -1;
	private int sequenceSnoozeIndex = -1;
	
	public SnoozeState(Context ctx) {
		boolean snoozeIsSet = MRAlarmManager.isSnoozeSet(ctx);
		if(snoozeIsSet) {
			snoozeTimeMs = MRAlarmManager.getNextSnoozeAlarmTimeMS(ctx);
			SharedPreferences prefs = MRApp.appContext.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE);
			alarmInSnoozeId = prefs.getLong(MRAlarmManager.ALARM_SNOOZE_ID, -1);
					
			sequenceSnoozeIndex = MRAlarmManager.getAlarmSnoozeCountForAlarm(
					ctx, alarmInSnoozeId);
		}
	}
	
	/**
	 * Builds the alarm from alarmInSnoozeId, which is -1 when not in snooze.
	 */
	public AlarmData getAlarmDataForSnoozedAlarm() {
		return new AlarmData(alarmInSnoozeId, MRApp.appContext);
	}
	
	public long getAlarmInSnoozeId() {
		return alarmInSnoozeId;
	}


	/**
	 * Pattern "E" gives the locale's short day name; a name such as "Mon." loses its final dot,
	 * giving e.g. "Mon 7:30 AM".
	 */
	public String getPrintableSnoozeTime() {
		Date nextSnoozeDate = new Date(snoozeTimeMs);
		SimpleDateFormat sdf = new SimpleDateFormat("E");
		String dayName = sdf.format(nextSnoozeDate);
		// Drop a trailing dot from abbreviated day names
		if(dayName.lastIndexOf(".") == dayName.length()-1) {
			dayName = dayName.substring(0,dayName.length()-1);
		}
		return  dayName + " "+ DateFormat.getTimeInstance(DateFormat.SHORT).format(nextSnoozeDate);
	}
	
	public int getSequenceSnoozeIndex() {
		return sequenceSnoozeIndex;
	}
	
	/**
	 * Decided by the stored id alone, not by the snooze time.
	 */
	public boolean isInSnooze() {
		return alarmInSnoozeId != -1;
	}

}
