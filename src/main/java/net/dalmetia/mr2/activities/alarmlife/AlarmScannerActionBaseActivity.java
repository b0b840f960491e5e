/*
 * Runs the screen shown while an alarm rings and turns the alarm off by barcode scan, by button
 * press or by a FlicButton click. onCreate wakes the screen and then loads the alarm id, from the
 * intent or from the snooze preference. It then loads the alarm and the current sequence step,
 * which sets seqItem, seqSnoozeIndex and lastInSeq. getTurnOffMethod reads that state to pick a
 * path, and each successful path ends in turnOffAlarm, which either turns the alarm fully off or
 * snoozes it for the step's minutes. Subclasses fill the two empty hooks, and the wake lock and
 * the FlicButton listener are let go in onPause and onDestroy.
 */
package net.dalmetia.mr2.activities.alarmlife;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.selrera.lib.FlicButton;
import io.selrera.lib.FlicButtonAdapter;
import io.selrera.lib.FlicButtonMode;
import io.selrera.lib.FlicManager;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.activities.TrackedActivity;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;
import net.dalmetia.mr2.services.AlarmNoiser;

public class AlarmScannerActionBaseActivity extends TrackedActivity {

    /**
     * Wrong camera scans are counted in tellUserAboutWrongBarCode. Once seven have been counted,
     * the String overload of isScannedCodeNotSameAsRegisteredCode returns false, so the next
     * camera scan turns the alarm off whatever it contains.
     */
    public static final int MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE = 7;
    public static final String DESTROY_ON_LAUNCH = "DESTROY_ON_LAUNCH";
    protected ZBarScannerView scannerView;
    SharedPreferences MRprefs;
    PowerManager.WakeLock wakeLock;
    AlarmData alData;

    AlarmSequence alarmSequence;
    public static String FLIC_BUTTON_AUTO_STOP = "FLIC_BUTTON_AUTO_STOP";
    /**
     * True when the loaded step is the last one in the sequence; shouldTurnOffAlarm uses it to
     * choose a full turn-off over a snooze.
     */
    boolean lastInSeq = false;
    AlarmSequenceItemData seqItem = null;
    long alarmId = -1L;
    boolean snoozePreKillMode = false;
    /**
     * Index of the current sequence step. For non-SCANNER alarms it equals the alarm's stored
     * snooze count.
     */
    int seqSnoozeIndex = 0;
    int numberOgTimesWrongCodeScanned = 0;
    FlicButton flicButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception here is logged to Crashlytics instead of thrown, so the activity still
        // opens with whatever state had been loaded.
        try {
            super.onCreate(savedInstanceState);

            MRprefs = getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE);
            // The screen is woken before the alarm loads, so it turns on even if loading fails.
            wakeUpScreen();

            loadAlarm();

            logDebugInfoWithCrashalytics();

            trackScanAlarmRingScreen(alData, seqSnoozeIndex);
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, "MR2", "onCreate in AlarmScannerActionActivity crashed");
            Crashlytics.logException(e);
        }
    }

    private void loadAlarm() {
        try {
            loadAlarmId();
            if (alarmId != -1) {
                loadAlarm(alarmId);
            }
        } catch (Exception e) {

            // Resetting these makes getTurnOffMethod fall back to BUTTON and makes
            // shouldTurnOffAlarm true, so a broken alarm can still be turned off.
            alarmId = -1L;
            seqItem = null;
            alData = null;

            Crashlytics.logException(e);
        }
    }

    private void logDebugInfoWithCrashalytics() {
        StringBuilder debugInfo = new StringBuilder("AlarmScannerActionActivity : debugInfo\n");
        debugInfo.append("isSnoozePrekillMode : " + snoozePreKillMode).append("\n");
        debugInfo.append("alarmId : " + alarmId).append("\n");
        debugInfo.append("seqSnoozeIndex : " + seqSnoozeIndex).append("\n");
        Crashlytics.log(Log.DEBUG, "MR2", debugInfo.toString());
    }

    private void loadAlarmId() {
        Intent intentData = getIntent();
        // No "_id" extra gives -1. Only then is the stored snooze id tried, and snoozePreKillMode
        // is set only when that id is found.
        alarmId = intentData.getLongExtra("_id", -1);
        snoozePreKillMode = false;
        //overwrite alarmId if alarm
        if (alarmId == -1 && MRAlarmManager.isSnoozeSet(getApplicationContext())) {
            alarmId = MRprefs.getLong(MRAlarmManager.ALARM_SNOOZE_ID, -1);
            if (alarmId != -1) {
                snoozePreKillMode = true;
            }
        }
    }

    /**
     * SCANNER alarms always use step 0 and treat it as the last step. Other types use the snooze
     * count as the index: with 3 steps, a count of 1 gives step 1 and lastInSeq false, so
     * turnOffAlarm snoozes; a count of 2 gives the last step; a count of 3 leaves seqItem null.
     */
    private void loadAlarm(long alarmId) {
        alData = new AlarmData(alarmId, this);

        String seqJSON = alData.getBarcodeJSON();
        alarmSequence = new AlarmSequence(seqJSON);

        if (alData.type == AlarmData.AlarmType.SCANNER) {
            seqSnoozeIndex = 0;
            seqItem = null;
            if (seqSnoozeIndex < alarmSequence.seqItems.size()) {
                seqItem = alarmSequence.seqItems.get(seqSnoozeIndex);
                lastInSeq = true;
            }
        } else {
            seqSnoozeIndex = MRAlarmManager.getAlarmSnoozeCountForAlarm(this, alarmId);
            seqItem = null;
            if (seqSnoozeIndex < alarmSequence.seqItems.size()) {
                seqItem = alarmSequence.seqItems.get(seqSnoozeIndex);
                lastInSeq = (alarmSequence.seqItems.size() - 1) == seqSnoozeIndex;
            }

            if (seqItem != null && seqItem.description != null && !seqItem.description.isEmpty()) {
                setAlarmStepDescription(alData.name + ":" + seqItem.description);
            } else {
                setAlarmStepDescription(alData.name);
            }
        }
    }

    /**
     * Hook for subclasses to show the alarm name and the step text. The base class ignores it.
     */
    protected void setAlarmStepDescription(String description) {

    }

    protected void turnOffAlarmStep() {
        // SCAN opens the camera and BUTTON turns off at once. Any other method, FLIC_BUTTON
        // included, does nothing here; FLIC_BUTTON goes through
        // makeFlicButtonLuanchAlarmEndAction.
        switch (getTurnOffMethod()) {
            case SCAN:
                doScan();
                break;
            case BUTTON: {
                turnOffAlarm();
            }
            ;
            break;
            default:
                break;
        }
    }

    public void makeFlicButtonLuanchAlarmEndAction() {
        if (getTurnOffMethod() == AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON) {
            listenForFlicButton();
        }
    }

    private void listenForFlicButton() {
        final FlicManager flicManager = FlicManager.getManager();
        // The step's scannedCode is used as the device address. getButtonByDeviceId upper-cases it
        // and creates an entry when none exists, which goes through FlicManager's stableBle, so
        // FlicManager.init must have run first.
        final FlicButton button = flicManager.getButtonByDeviceId(seqItem.scannedCode);
        if (button != null) {
            flicButton = button;
            // This callback is only reached for presses that are not holds, so holding the button
            // does not end the alarm. Queued clicks reach it too. The work is moved to the UI
            // thread because it calls finish().
            button.setEventListener(new FlicButtonAdapter() {
                @Override
                public void onButtonSingleOrDoubleClick(final FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick) {
                    AlarmScannerActionBaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.disconnectOrAbortPendingConnection();
                            launchAlarmEndActionTask();
                        }
                    });
                }
            });

            // Listener and mode are set before connect, so the first click after the link is ready
            // is handled.
            button.setMode(FlicButtonMode.SuperActive);
            button.connect();
        }
    }

    /**
     * Hook run at the end of turnOffAlarm, after either a full turn-off or a snooze.
     */
    protected void onAlarmActuallyTurnedOff() {

    }

    /**
     * SCANNER alarms always scan. Otherwise the current step's own method is used, and BUTTON is
     * used when there is no step.
     */
    protected AlarmSequenceItemData.TurnOffMethod getTurnOffMethod() {
        // When loading left alData null, the alarm is turned off with the button.
        return alData != null && alData.type == AlarmData.AlarmType.SCANNER ?
                AlarmSequenceItemData.TurnOffMethod.SCAN :
                (seqItem == null ? AlarmSequenceItemData.TurnOffMethod.BUTTON : seqItem.turnOffMethod);
    }

    /**
     * The window flags show the activity over the keyguard. The wake lock, with
     * ACQUIRE_CAUSES_WAKEUP, turns the screen on and is held with no timeout until stopWakeLock
     * runs from onPause.
     */
    protected void wakeUpScreen() {
        this.getWindow().getDecorView().setKeepScreenOn(true);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Acquire a wakelock to bring the screen back up.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,
                "TempWakeLock");

        wakeLock.acquire();
    }

    /**
     * An empty lock SSID means no lock, so there is never a mismatch. Otherwise there is a
     * mismatch unless the current SSID equals the lock exactly, and that includes having no Wi-Fi
     * at all.
     */
    private boolean hasWifiConnectionMismatch(String wifiSsidLock) {
        boolean hasWifiMisMatch = true;
        String currentSsid = getCurrentSsid(this);

        if (wifiSsidLock.equals("")) {
            return false;
        }

        if (currentSsid != null && currentSsid.equals(wifiSsidLock)) {
            hasWifiMisMatch = false;
        }

        return hasWifiMisMatch;
    }

    /**
     * Returns null when Wi-Fi is not connected or the reported SSID is null or empty.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && connectionInfo.getSSID() != null && !connectionInfo.getSSID().equals("")) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }

    public void doScan() {
        // Programmatically initialize the scanner view
        scannerView = new ZBarScannerView(this);

        //overlay scannerView
        ViewGroup mainContent = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        // Index 0 puts the camera view first among the content children, so the activity's own
        // views draw on top of it.
        mainContent.addView(scannerView, 0);

        scannerView.setResultHandler(new ZBarScannerView.ResultHandler() {
            @Override
            public void handleResult(Result result) {
                String scan = result.getContents();
                boolean wifiLockError = hasWifiConnectionMismatch(alarmSequence.wifiLockSsid);

                // A null result is ignored. A wrong code shows the dialog and restarts the camera
                // for another try. A match turns the alarm off, stops the camera and fades the
                // flash toggle out.
                if (scan != null) {
                    if (isScannedCodeNotSameAsRegisteredCode(scan, wifiLockError)) {
                        displayWrongBarcodeMessage(scan);
                        scannerView.startCamera();
                    } else {
                        turnOffAlarm();
                        scannerView.stopCamera();
                        removeFlashButton();
                    }
                }
            }
        });
        scannerView.startCamera();

        intitFlashLight();
    }

    protected void removeFlashButton() {
        final ToggleButton flashLightToggle = (ToggleButton) findViewById(R.id.flashLightToggle);
        // The fade takes 230 ms and the view becomes GONE when it ends. The change listener is
        // cleared at once, so tapping during the fade no longer toggles the flash.
        ObjectAnimator outAnim = ObjectAnimator.ofFloat(flashLightToggle, View.ALPHA, 1f, 0f).setDuration(230);
        outAnim.start();
        outAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                flashLightToggle.setVisibility(View.GONE);
            }
        });
        flashLightToggle.setOnCheckedChangeListener(null);
    }

    private void intitFlashLight() {
        final ToggleButton flashLightToggle = (ToggleButton) findViewById(R.id.flashLightToggle);
        LineBurstView.createBurst(this, flashLightToggle, getResources().getColor(R.color.magneta_light));
        flashLightToggle.setVisibility(View.VISIBLE);
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(flashLightToggle, View.ALPHA, 0f, 1f).setDuration(230);
        showAnim.start();
        flashLightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                // toggleFlash can fail on devices with no flash; the failure is logged rather than
                // allowed to crash the screen.
                try {
                    scannerView.toggleFlash();
                } catch (Exception e) {
                    Crashlytics.logException(new Exception("Prevented crash due to non Flashlight support"));
                }
            }
        });
    }

    /**
     * This is the result path for scans started through zxing's IntentIntegrator. It uses the
     * IntentResult overload, which has no wrong-scan limit, and reads alarmSequence, so the alarm
     * must have loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        boolean wifiLockError = hasWifiConnectionMismatch(alarmSequence.wifiLockSsid);

        if (hasValidBarcodeScan(scan)) {
            if (isScannedCodeNotSameAsRegisteredCode(scan, wifiLockError)) {
                displayWrongBarcodeMessage(scan);
            } else {
                turnOffAlarm();
            }
        }
    }

    /**
     * A last step, or no step at all, saves the stat and turns the alarm fully off. Any earlier
     * step records only the delay and snoozes for the step's minutesSnooze. Test alarms skip both
     * stat calls.
     */
    protected void turnOffAlarm() {
        if (shouldTurnOffAlarm()) {
            if (!isTestAlarm()) {
                long totalDelay = getTotalDelay();
                saveAlarmStat(totalDelay);
            }
            turnOffAlarmNoSnooze();
        } else {
            if (!isTestAlarm()) {
                long totalDelay = getTotalDelay();
                MRAlarmManager.recordAlarmStatDelay(totalDelay);
            }
            snoozeForMinutes(seqItem.minutesSnooze);
        }
        onAlarmActuallyTurnedOff();
    }

    /**
     * Example: if the noise began 90000 ms ago, the result is 90000 plus the delay MRAlarmManager
     * returns. That call is told whether this is the first step (seqSnoozeIndex 0).
     */
    private long getTotalDelay() {
        // how long the alarm was ringing
        long alarmStartTimeStamp = MRAlarmManager.getAlarmNoiseTimeStamp(this);
        long delay = System.currentTimeMillis() - alarmStartTimeStamp;

        //if first in sequence
        return delay + MRAlarmManager.getCurrentAlarmStatDelay(seqSnoozeIndex == 0);
    }

    private boolean shouldTurnOffAlarm() {
        return seqItem == null ? true : lastInSeq;
    }

    /**
     * Skipped when alData or its time is null, as happens after a failed load.
     */
    private void saveAlarmStat(long delay) {
        if (!isTestAlarm()) {
            if (alData != null && alData.getTime() != null) {
                MRAlarmManager.SaveAlarmStat(alData.getTime().getTime(), delay, this);
            }
        }
    }

    private boolean isTestAlarm() {
        return getIntent().getBooleanExtra("IS_TEST_ALARM", false);
    }

    private void displayWrongBarcodeMessage(IntentResult scan) {
        Crashlytics.log(Log.DEBUG, "MR2", "codescan error " + seqItem.scannedCode + " vs " + scan.getContents());
        tellUserAboutWrongBarCode();
    }

    private void displayWrongBarcodeMessage(String scan) {
        Crashlytics.log(Log.DEBUG, "MR2", "codescan error " + seqItem.scannedCode + " vs " + scan);
        tellUserAboutWrongBarCode();
    }

    /**
     * The dialog can only be closed with OK. The count goes up after the text is built, so
     * getTryAgainText sees only the earlier wrong scans.
     */
    protected void tellUserAboutWrongBarCode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getTryAgainText())
                .setCancelable(false)
                .setPositiveButton("OK", null);
        final AlertDialog alert = builder.create();
        alert.show();

        numberOgTimesWrongCodeScanned++;
    }

    /**
     * Trace: a count of 0 gives the first message; a count of 2 gives "Try 5 more times"; a count
     * of 6 gives 7 - 6 = 1 and "Try 1 last time".
     */
    private String getTryAgainText() {
        if (numberOgTimesWrongCodeScanned == 0) {
            return "Looks like we got the wrong barcode for: " + seqItem.description + ". Try again.";
        } else if ((MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE - numberOgTimesWrongCodeScanned) == 1) {
            return "Still not the correct barcode for: " + seqItem.description + ". Try " + (MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE - numberOgTimesWrongCodeScanned) + " last time.";
        }  else {
            return "Still not the correct barcode for: " + seqItem.description + ". Try " + (MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE - numberOgTimesWrongCodeScanned) + " more times.";
        }
    }

    /**
     * True, meaning rejected, only when the alarm is not SCANNER, a step exists, the codes differ
     * and wifiLockError is false. alData must be non-null.
     */
    private boolean isScannedCodeNotSameAsRegisteredCode(IntentResult scan, boolean wifiLockError) {
        return alData.type != AlarmData.AlarmType.SCANNER && seqItem != null && !(seqItem.scannedCode.equals(scan.getContents())) && !wifiLockError;
    }

    private boolean isScannedCodeNotSameAsRegisteredCode(String scan, boolean wifiLockError) {
        return alData.type != AlarmData.AlarmType.SCANNER && seqItem != null && !(seqItem.scannedCode.equals(scan)) && !wifiLockError && numberOgTimesWrongCodeScanned < MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE;
    }

    /**
     * A result counts as a scan when it has either contents or a format name.
     */
    private boolean hasValidBarcodeScan(IntentResult scan) {
        return scan != null && (scan.getContents() != null || scan.getFormatName() != null);
    }

    void snoozeForMinutes(int minutes) {
        MRAlarmManager.setSnooze(this, minutes, alarmId);
        turnOffAlarmSoundAndReenableKeyguard();
    }

    /**
     * Setting the snooze count back to 0 makes the next ring of this alarm start again at step 0,
     * because loadAlarm uses the count as the step index.
     */
    void turnOffAlarmNoSnooze() {
        MRAlarmManager.setAlarmSnoozeCountForAlarm(this, alarmId, 0);
        trackTurnedOffAlarm(hasTaskToRunWhenStoppingAlarm());
        turnOffAlarmSoundAndReenableKeyguard();
    }

    void turnOffAlarmSoundAndReenableKeyguard() {
        turnOffAlarmSoundService();
        cancelOngoingAlarmNotification();
        // The snooze is cleared only when the screen was opened from the snooze preference and
        // this was the final step.
        if (snoozePreKillMode && shouldTurnOffAlarm()) {
            MRAlarmManager.disableSnooze(getApplicationContext());
        }
    }

    private boolean hasTaskToRunWhenStoppingAlarm() {
        return seqItem != null && !seqItem.taskIntent.equals("");
    }

    private void cancelOngoingAlarmNotification() {
        NotificationManager nm = getNotificationManager(this);
        // The ongoing notification's id is alarmId cast to int.
        nm.cancel((int) alarmId);
    }

    private void turnOffAlarmSoundService() {
        Intent stopAlarm = new Intent(getApplicationContext(), AlarmNoiser.class);
        stopService(stopAlarm);
    }

    protected void runAlarmExitAction() {
        AlarmEndTaskHelper alarmEndTaskHelper = new AlarmEndTaskHelper(seqItem, this);
        if (alarmEndTaskHelper.hasAlarmEndActionTask()) {
            alarmEndTaskHelper.launchAlarmEndActionTask();
        }
        finish();
    }

    /**
     * Runs the step's end action if it has one, then closes the activity in either case.
     */
    void launchAlarmEndActionTask() {
        AlarmEndTaskHelper alarmEndTaskHelper = new AlarmEndTaskHelper(seqItem, this);
        if (alarmEndTaskHelper.hasAlarmEndActionTask()) {
            alarmEndTaskHelper.launchAlarmEndActionTask();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the wakelock - we _should_ be done with it
        AlarmBroadcastReceiver.releaseWakeLock();
        // The listener is cleared before disconnecting, so a click that arrives afterwards no
        // longer reaches this destroyed activity.
        if (flicButton != null) {
            flicButton.setEventListener(null);
            flicButton.disconnectOrAbortPendingConnection();
        }
    }

    @Override
    public void onPause() {
        // Stops the camera and releases the screen wake lock whenever the activity leaves the
        // foreground.
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
        stopWakeLock();
    }

    protected void stopWakeLock() {
        // The isHeld check avoids releasing a lock that is not held, which throws for a
        // reference-counted wake lock. It also lets onPause call this more than once.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
