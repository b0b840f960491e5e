package net.dalmetia.mr2.datastore;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Scans every alarm and keeps the active one that fires soonest. Read the results through the
 * getters after calculateNextAlarm.
 */
public class NextAlarmCalculator {
	private AlarmData alarmData;
	private long minTime;
	private long nextAlarmId;
	private Context ctx;

	NextAlarmCalculator(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * True only when the alarm is strictly before now. An alarm at the current millisecond still
	 * counts as upcoming.
	 */
	private static boolean alarmIsBehindCurrentTime(Calendar futureAlarm) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		return now.getTimeInMillis() > futureAlarm.getTimeInMillis();
	}

	private static long getAlarmTimeForRepeatOnceAlarm(Calendar now, long alarmTime) {
		return getFutureAlarm(alarmTime).getTimeInMillis();
	}

	private static long getAlarmTimeForRepeatingAlarm(long alarmTime, ArrayList<Integer> repeats) {
		Calendar futureAlarm = getFutureAlarm(alarmTime);
		//Repeating days handling calculation >
		int daysToAdd = getRepeatDaysToAdd(repeats, futureAlarm);
		// On -1 the alarm keeps its next time-of-day occurrence.
		if(daysToAdd == -1) {
			//This should not happen.. (cover error)
			Log.d("MR2","something weird happened in calculating next day of alarm, in MRAlarmManager class");
		} else if(daysToAdd > 0) {
			futureAlarm.add(Calendar.DAY_OF_WEEK,daysToAdd);
		}

		//Repeating day handling calculation done <
		return futureAlarm.getTimeInMillis();
	}

	//Sets hours and mins on todays date, in a new Calendar
	static Calendar getDateOfTodayWithHoursAndMinutesOf(Calendar future) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		today.set(Calendar.HOUR_OF_DAY, future.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, future.get(Calendar.MINUTE));
		// Milliseconds are left as read from the clock.
		today.set(Calendar.SECOND,0);

		return today;
	}

	public static Calendar getFutureAlarm(int hour, int minutes) {
		Calendar todayHHMM = Calendar.getInstance();
		todayHHMM.set(Calendar.HOUR_OF_DAY, hour);
		todayHHMM.set(Calendar.MINUTE, minutes);
		return getFutureAlarm(todayHHMM.getTimeInMillis());
	}

	//Creates a calendar of either tomorrow or today depending on if the alarm input is behind the current time
	public static Calendar getFutureAlarm(long alarmTime) {
		Calendar alarmCalendar = Calendar.getInstance();
		alarmCalendar.setTimeInMillis(alarmTime);
		alarmCalendar= getDateOfTodayWithHoursAndMinutesOf(alarmCalendar);
		if(alarmIsBehindCurrentTime(alarmCalendar)) {
			alarmCalendar.add(Calendar.DAY_OF_WEEK,1);
		}
		return alarmCalendar;
	}

	public static NextAlarmCalculator getNextAlarm(Context ctx) {
		NextAlarmCalculator alarmCalculator = new NextAlarmCalculator(ctx);
		alarmCalculator.calculateNextAlarm();
		return alarmCalculator;
	}

	//Get the first matching value of repeating List.
	private static int getRepeatDaysToAdd(ArrayList<Integer> repeats, Calendar futureAlarm) {
		int matchRepeat = -1;
		int todayAsRepeat = futureAlarm.get(Calendar.DAY_OF_WEEK) -1;
		for (int i = 0; i < 7; i++) { //max 7 iterations
			if(matchRepeat != -1) {
				break;
			}
			int alarmReputationDays = (todayAsRepeat+i) % 7; //wrap around all days

			//now comes the algorithm to find the first day with repeat (day starts from today plus number of i
			for (Integer thisDay : repeats) {
				if(thisDay % 7 == alarmReputationDays) {
					matchRepeat = i;
					break;
				}
			}
		}

		return matchRepeat;
	}

	// Sets next programmed alarm values
	public NextAlarmCalculator calculateNextAlarm() {

		long snoozeTime = MRAlarmManager.getNextSnoozeAlarmTimeMS(ctx);		
		
	    if(snoozeTime != -1) {
	    	// Snoozed alarms are not taken into account here
        }
	    
		// These are reset on each call. Long.MAX_VALUE lets the first active alarm always win.
		minTime = Long.MAX_VALUE;
		nextAlarmId = -1;
		alarmData = null;

		Cursor cursor = ctx.getContentResolver().query(AlarmData.AlarmColumns.CONTENT_URI, null, null, null, null);
		// An empty table leaves nextAlarmId at -1 and minTime at Long.MAX_VALUE.
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("_id");
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			do {
				long id = cursor.getLong(columnIndex);
				AlarmData ad = new AlarmData(cursor);
				long alarmTime = ad.getTime().getTime();
				if (ad.onOff) {
					if (ad.isAlarmRepeatOnce()) {
						alarmTime = getAlarmTimeForRepeatOnceAlarm(now, alarmTime);
					} else {
						alarmTime = getAlarmTimeForRepeatingAlarm(alarmTime, ad.getRepeats());
					}

					// Strict less-than means that on a tie the earlier row in cursor order wins.
					if (alarmTime < minTime) {
						alarmData = ad;
						nextAlarmId = id;
						minTime = alarmTime;
					}
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		return this;
	}

	public AlarmData getAlarmData() {
		return this.alarmData;
	}

	public long getAlarmTime() {
		return this.minTime;
	}

	public long getNextAlarmId() {
		return nextAlarmId;
	}

	/**
	 * False when no active alarm was found.
	 */
	public boolean hasFoundNextEneabledAlarm() {
		return (nextAlarmId != -1);
	}
}
