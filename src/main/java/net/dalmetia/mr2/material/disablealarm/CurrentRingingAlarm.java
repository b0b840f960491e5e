/*
 * Holds the state of the alarm that is ringing now, built from the activity's launch intent, and
 * answers the turn-off screen's questions about it. The constructor sets the preferences and then
 * runs init, which takes the alarm id from the intent or, when there is none and a snooze is
 * pending, from the stored snooze id. It then loads the alarm data, its step sequence and the
 * current step. When no id is found, or loading throws, a default snoozy alarm with no steps is
 * used. Ending the sequence and snoozing reset the stored per-alarm snooze count to 0, which
 * loadAlarm reads back as the index of the step to show.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.activities.alarmlife.AlarmEndTaskHelper;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.StepExpansion;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.services.FlicButtonTurnOffAlarmService;

public class CurrentRingingAlarm {

	/**
	 * Data of the ringing alarm; a bare AlarmData named "default alarm" when no id could be
	 * loaded.
	 */
	AlarmData alData ;
	AlarmSequence alarmSequence;
	/**
	 * Set by loadAlarm and by the default alarm; stays false when the stored step index is past
	 * the end of the sequence.
	 */
	boolean lastInSeq = false;
	/**
	 * Step being shown; null for the default alarm or when the stored step index is past the end
	 * of the sequence.
	 */
	AlarmSequenceItemData seqItem = null;
	/**
	 * -1 means no alarm id was found in the intent or in the snooze preferences.
	 */
	long alarmId =-1;
	/**
	 * True when the id came from the pending snooze rather than the intent; ending the sequence
	 * then also disables the snooze.
	 */
	boolean snoozePreKillMode =false;
	Activity activity;
	SharedPreferences MRprefs;
	/**
	 * Index of the current step; for sequence alarms it is this alarm's stored snooze count,
	 * otherwise 0.
	 */
	int seqSnoozeIndex = 0;

	/**
	 * MRprefs must be set before init because loadAlarmId reads the snooze id from it, and the
	 * debug log runs last so it shows the loaded id and index.
	 */
	public CurrentRingingAlarm(Activity activity) {
		super();
		this.activity  = activity;
		this.MRprefs = activity.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE);
		init(activity);
		logDebugInfoWithCrashalytics();
	}

	/**
	 * Returns the connected Wi-Fi SSID as WifiInfo reports it, or null when Wi-Fi is not
	 * connected, no connection info is available or the SSID is empty.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null
					&& connectionInfo.getSSID() != null
					&& !(connectionInfo.getSSID().equals(""))) {
				ssid = connectionInfo.getSSID();
			}
		}
		return ssid;
	}



	/**
	 * The notification id is the alarm id cast to int, so the default alarm cancels id -1.
	 */
	public void cancelOngoingAlarmNotification(){
		getNotificationManager(activity).cancel((int) alarmId);
	}

	/**
	 * Resetting the stored snooze count to 0 makes the next ring of this alarm start at the first
	 * step.
	 */
	public void endAlarmSequence(){
		saveAlarmStat(getTotalDelay());
		MRAlarmManager.setAlarmSnoozeCountForAlarm(activity, alarmId, 0);
		if (snoozePreKillMode) MRAlarmManager.disableSnooze(activity.getApplicationContext());
	}

	/**
	 * Schedules a snooze of the global snooze length and resets the step count, so a sequence
	 * alarm resumes at its first step after snoozing.
	 */
	public void enterSnooze(){
		int snoozeMins = MRGlobalSettingsFragment.getSnoozeMins(activity.getApplicationContext());
		MRAlarmManager.setSnooze(activity,snoozeMins, alarmId);
		MRAlarmManager.setAlarmSnoozeCountForAlarm(activity, alarmId, 0);
		cancelOngoingAlarmNotification();
	}

	private NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private long getTotalDelay() {
		final long alarmNoiseTimeStamp = MRAlarmManager
				.getAlarmNoiseTimeStamp(activity);
		final long delay = System.currentTimeMillis()
				- alarmNoiseTimeStamp;
		// The wait since the alarm started making noise is added to the stored stat delay, which
		// is cleared first on the first step. Example: noise started 90,000 ms ago and 30,000 ms
		// is stored, giving 120,000.
		return MRAlarmManager.getCurrentAlarmStatDelay(seqSnoozeIndex == 0) + delay;
	}

	private boolean isTestAlarm() {
		return activity.getIntent().getBooleanExtra("IS_TEST_ALARM", false);
	}

	/**
	 * The intent's "_id" wins; the snooze id is a fallback only when the intent has none and a
	 * snooze is set. snoozePreKillMode is reset on every call, so it reflects only the latest
	 * lookup.
	 */
	private void loadAlarmId(final Activity activity) {
		alarmId = activity.getIntent().getLongExtra(  "_id", -1 );
		snoozePreKillMode = false;
		if (alarmId == -1 &&
			MRAlarmManager.isSnoozeSet(activity.getApplicationContext())) {
			alarmId = MRprefs.getLong(MRAlarmManager.ALARM_SNOOZE_ID,-1);
			if (alarmId != -1){
				snoozePreKillMode = true;
				// With an id found through the snooze, FlicButtonTurnOffAlarmService is started
				// with that id.
				Intent intentM = new Intent(activity, FlicButtonTurnOffAlarmService.class);
				intentM.putExtra("_id", alarmId);
				activity.startService(intentM);
			}
		}
	}

	private void logDebugInfoWithCrashalytics() {
		final StringBuilder debugInfo = new StringBuilder("AlarmScannerActionActivityHugeAss : debugInfo\n");
		debugInfo.append("isSnoozePrekillMode : " + snoozePreKillMode).append("\n");
		debugInfo.append("alarmId : " + alarmId).append("\n");
		debugInfo.append("seqSnoozeIndex : " + seqSnoozeIndex).append("\n");
		Crashlytics.log(Log.DEBUG, "MR2", debugInfo.toString());
	}

	/**
	 * Records the alarm delay statistic, unless this is a test alarm.
	 * @param totalDelay
	 */
	private void recordAlarmStatDelay(long totalDelay) {
		if (!isTestAlarm()) MRAlarmManager.recordAlarmStatDelay(totalDelay);
	}

	/**
	 * Saves the delay for the time the alarm rang, unless this is a test alarm.
	 *
	 * @param totalDelay
	 */
	private void saveAlarmStat(long totalDelay) {
		if (isTestAlarm() || alData == null || alData.getTime() == null) return;
		MRAlarmManager.SaveAlarmStat(MRAlarmManager.getAlarmNoiseTimeStamp(activity),totalDelay,activity);
	}

	/**
	 * A SNOOZY type makes getTurnOffMethod return BUTTON and supportsSnooze true, and lastInSeq
	 * true with no step means turnOffAlarm ends the sequence rather than moving on.
	 */
	private void tryGoingForDefaultAlarm() {
		Crashlytics.log("alarmId is -1 , what the hells? , will try to load a default alarm");
		this.alData = new AlarmData();
		this.seqItem = null;
		this.alData.name = "default alarm";
		this.alData.type = AlarmData.AlarmType.SNOOZY;
		this.seqSnoozeIndex = 0;
		this.lastInSeq = true;
	}

	public AlarmData getAlarmData() {
		return alData;
	}

	/**
	 * Example: name "Wake" with step description "Kitchen" gives "Wake:Kitchen"; a null or empty
	 * description gives "Wake".
	 */
	public String getAlarmDescription() {
		return (seqItem != null && seqItem.description != null && !seqItem.description.isEmpty()) ?
				(alData.name + ":" + seqItem.description) : alData.name ;
	}

	public AlarmSequence getAlarmSequence() {
		return alarmSequence;
	}

	public int getSeqNr(){
		return seqSnoozeIndex;
	}

	/**
	 * Returns the step's override settings only for a scanner-sequence alarm whose step has
	 * overrides enabled; otherwise null.
	 */
	public StepExpansion getStepExpansion(){
		if (seqItem != null
			&& seqItem.stepExpansion != null
			&& seqItem.stepExpansion.overrideEnabled
			&& isSequenceAlarmType()) return seqItem.stepExpansion;
		return null;
	}

	/**
	 * retries counts failed attempts so far. Example with maxRetries 3: retries 0 gives the first
	 * message, 1 gives "Try 2 more times.", 2 gives "Try 1 last time."
	 */
	public String getTryAgainTextWhenScanningCode( int retries, int maxRetries) {
		String retryMSg;
		if (retries == 0) {
			retryMSg = "Looks like we got the wrong barcode for: " + seqItem.description +". Try again.";
		} else {
			if (maxRetries - retries == 1) {
				retryMSg = "Still not the correct barcode for: " + seqItem.description +". Try " + ( maxRetries - retries ) + " last time.";
			} else {
				retryMSg = "Still not the correct barcode for: " + seqItem.description +". Try " + ( maxRetries - retries ) + " more times.";
			}
		}
		return retryMSg;
	}

	/**
	 * Scanner alarms always scan and snoozy alarms always use the button, whatever their items
	 * say; other types use the current step's method, falling back to BUTTON when there is no
	 * step.
	 */
	public AlarmSequenceItemData.TurnOffMethod getTurnOffMethod() {

		if (alData.type == AlarmData.AlarmType.SCANNER) {
			return AlarmSequenceItemData.TurnOffMethod.SCAN;
		}
		if (alData.type == AlarmData.AlarmType.SNOOZY) {
			return AlarmSequenceItemData.TurnOffMethod.BUTTON;
		}
		if (seqItem == null) {
			return AlarmSequenceItemData.TurnOffMethod.BUTTON;
		}
		return seqItem.turnOffMethod;
	}

	public boolean hasTaskToRunWhenStoppingAlarm() {
		return seqItem != null && !seqItem.taskIntent.equals("");
	}

	/**
	 * An empty lock SSID never mismatches; with a lock, anything but an exact match with the
	 * connected SSID, including no Wi-Fi at all, counts as a mismatch.
	 */
	public boolean hasWifiConnectionMismatch() {
		boolean wifiRemovalMismatch;

		String lockedWifi = this.alarmSequence.wifiLockSsid;
		String currentSsid = getCurrentSsid(activity);

		if (lockedWifi.equals("")) {
			wifiRemovalMismatch = false;
		} else {
			if (currentSsid != null
					&& currentSsid.equals(lockedWifi)) {
				// we are connected to the correct wifi
				wifiRemovalMismatch = false;
			} else {
				wifiRemovalMismatch = true;
			}
		}
		return wifiRemovalMismatch;
	}

	/**
	 * Exceptions are logged and swallowed. Afterwards alarmId is -1 and the default alarm is
	 * loaded, as for a missing id.
	 */
	public void init(Activity activity ) {
		try {
			loadAlarmId(activity);
			if (this.alarmId == -1){
				tryGoingForDefaultAlarm();
				return;
			}
			loadAlarm(activity);
		}catch (Exception e) {
			alarmId = -1;
			tryGoingForDefaultAlarm();
			Crashlytics.logException(e);
		}
	}

	/**
	 * True only for a scanner-sequence alarm with a current step that is not the last, which is
	 * when turnOffAlarm schedules the next step instead of ending.
	 */
	public boolean isNotLastAlarmStepInSequence() {
		return (this.seqItem != null && isSequenceAlarmType() && !lastInSeq);
	}

	/**
	 * Any code is accepted unless the alarm is a scanner sequence with a current step; then the
	 * code must equal the step's stored code, or the phone must be off the locked Wi-Fi, in which
	 * case any code passes.
	 */
	public boolean isScannedCodeValid(String scannedCode) {
		return ( (alData.type != AlarmData.AlarmType.SCANNER_SEQUENCE) ||
				 (seqItem == null) ||
			     (seqItem != null && seqItem.scannedCode.equals(scannedCode)) ||
			     this.hasWifiConnectionMismatch());

	}

	public boolean isSequenceAlarmType(){
		return alData.type == AlarmData.AlarmType.SCANNER_SEQUENCE;
	}

	/**
	 * loadAlarmId runs again here, so the id is re-read from the intent or the snooze preferences
	 * before the data is fetched.
	 */
	public void loadAlarm(Activity activity){
		loadAlarmId(activity);
		alData = new AlarmData(alarmId,activity);
		String scannedCodes = alData.getBarcodeJSON();
		alarmSequence = new AlarmSequence(scannedCodes);

		// Scanner and snoozy alarms use only their first item, treated as the last step.
		if (alData.type == AlarmData.AlarmType.SCANNER ||
			alData.type == AlarmData.AlarmType.SNOOZY
			) {
			seqSnoozeIndex = 0;
			seqItem = null;
			if (seqSnoozeIndex < alarmSequence.seqItems.size()) {
				seqItem = alarmSequence.seqItems.get(seqSnoozeIndex);
				lastInSeq = true;
			}
		}else{
			//Sequence
			seqSnoozeIndex = MRAlarmManager.getAlarmSnoozeCountForAlarm(activity, alarmId);
			seqItem = null;
			if (seqSnoozeIndex < alarmSequence.seqItems.size()) {
				seqItem = alarmSequence.seqItems.get(seqSnoozeIndex);
				lastInSeq = (alarmSequence.seqItems.size() - 1) == seqSnoozeIndex;
			}
		}
	}

	/**
	 * Builds an AlarmEndTaskHelper for the current step, which may be null, and launches its end
	 * task only when it has one.
	 */
	public void runAlarmExitAction(){
		AlarmEndTaskHelper helper = new AlarmEndTaskHelper(seqItem,activity);
		if (helper.hasAlarmEndActionTask()) helper.launchAlarmEndActionTask();
	}

	/**
	 * Records the delay stat, then schedules the next ring after the current step's minutesSnooze;
	 * callers check isNotLastAlarmStepInSequence first, which guarantees seqItem is set.
	 */
	public void setupAlarmForNextAlarmStepInSequence() {
		recordAlarmStatDelay(getTotalDelay());
		MRAlarmManager.setSnooze(activity,seqItem.minutesSnooze,alarmId);
	}

	public boolean supportsSnooze(){
		return alData.type == AlarmData.AlarmType.SNOOZY;
	}

}
