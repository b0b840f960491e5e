/*
 * Full-screen activity that wakes the device, shows the ringing alarm and lets the user turn it
 * off step by step or snooze it. onCreate builds a CurrentRingingAlarm from the launch intent and
 * wires the visuals' callbacks. Turning off goes through turnOffAlarmStep, which scans or acts at
 * once depending on the turn-off method; turnOffAlarm then either schedules the next sequence step
 * or ends the sequence, and in both cases stops the AlarmNoiser service and cancels the
 * notification. A Flic auto-stop, given as a launch extra or as a local broadcast while resumed,
 * turns off, runs the exit task and finishes in one go. onResume and onPause tell
 * FlicButtonTurnOffAlarmService whether this UI is showing.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.activities.TrackedActivity;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.StepExpansion;
import net.dalmetia.mr2.services.AlarmNoiser;
import net.dalmetia.mr2.services.FlicButtonTurnOffAlarmService;

public class TurnOffAlarmSequenceActivityHugeAss extends TrackedActivity {

	/**
	 * Used both as an intent extra key and as a local broadcast action.
	 */
	public static String FLIC_BUTTON_AUTO_STOP = "FLIC_BUTTON_AUTO_STOP";
	public static final String DESTROY_ON_LAUNCH = "DESTROY_ON_LAUNCH";
	/**
	 * Acquired in wakeUpScreen during onCreate and released in onPause; it is not acquired again
	 * on resume.
	 */
	PowerManager.WakeLock wakeLock;
	private final AlarmTurnOffScreenVisuals alarmTurnOffScreenVisuals = new AlarmTurnOffScreenVisuals(this);
	private Handler handler = new Handler();
	private AlarmBarcodeScanner alarmBarcodeScanner = new AlarmBarcodeScanner(this);
	private CurrentRingingAlarm currentRingingAlarm;
	private WeatherPresenter weatherPresenter = new WeatherPresenter(this);

	/**
	 * Built once with the activity and reused by each register and unregister pair.
	 */
	BroadcastReceiver localBroRec = localBroReceiver();


	private void initUI() {
		this.alarmTurnOffScreenVisuals.initVisuals(currentRingingAlarm.alData,
				new OnAlarmInteractionListener() {
					@Override
					public void onAlarmTurnedOff() {
						turnOffAlarmStep();
					}

					@Override
					public void onFinishButtonClicked() {
						currentRingingAlarm.runAlarmExitAction();
						finish();
					}

					@Override
					public void onSnooze() {
						// Snoozing closes the screen after finishDelayed's 3-second wait, unlike
						// the finish button, which closes it at once.
						snoozeTheAlarm();
						finishDelayed();
					}
				});

		// These read currentRingingAlarm, which onCreate creates before calling initUI.
		alarmTurnOffScreenVisuals.publishAlarmStepDescription(currentRingingAlarm.getAlarmDescription());
		alarmTurnOffScreenVisuals.getMoonScene().setSupportsSnooze(currentRingingAlarm.supportsSnooze());
		alarmTurnOffScreenVisuals.getMoonScene().setIsFlic(currentRingingAlarm.getTurnOffMethod() == AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON);
	}


	@NonNull
	private BroadcastReceiver localBroReceiver() {
		return new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Same one-shot path as the FLIC_BUTTON_AUTO_STOP intent extra in onCreate.
					if (FLIC_BUTTON_AUTO_STOP.equals(intent.getAction())) {
						turnOffAlarm();
						currentRingingAlarm.runAlarmExitAction();
						finish();
					}
				}
			};
	}

	private void setupLocalBroadcastListener() {
		LocalBroadcastManager.
				getInstance(this).
				registerReceiver(localBroRec, new IntentFilter(FLIC_BUTTON_AUTO_STOP));// Only delivered while this screen is active
	}

	private void turnOffAlarmSoundService() {
		Intent intentM = new Intent(getApplicationContext(), AlarmNoiser.class);
		this.stopService(intentM);
	}


	void finishDelayed() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 3000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception here is logged to Crashlytics and not rethrown, so the activity stays open
		// with whatever was set up before it.
		try {
			super.onCreate(savedInstanceState);
			// The screen is woken before the alarm is loaded, and initUI must follow the
			// CurrentRingingAlarm construction because it reads its data.
			wakeUpScreen();
			currentRingingAlarm = new CurrentRingingAlarm(this);

			this.trackTurnOffAlarmScreen(currentRingingAlarm);
			initUI();
			weatherPresenter.init();

			if (getIntent().getBooleanExtra(FLIC_BUTTON_AUTO_STOP, false)) {

				//Turn off alarm, run alarm end stuff and finish.
				//Consider this one button "turn off alarm" :)
				turnOffAlarm();
				currentRingingAlarm.runAlarmExitAction();
				finish();
			}


		} catch (Exception e) {
			Crashlytics.log(Log.DEBUG, "MR2", "onCreate in AlarmScannerActionActivity crashed");
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onDestroy() {
		// Releases AlarmBroadcastReceiver's wake lock, which is separate from the one stopWakeLock
		// releases in onPause.
		AlarmBroadcastReceiver.releaseWakeLock();
		alarmTurnOffScreenVisuals.getGrainView().destroyBitmaps();
		alarmTurnOffScreenVisuals.getMoonScene().destroyBitmaps();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tells FlicButtonTurnOffAlarmService that no UI is showing; onResume sends the matching
		// UI action.
		LocalBroadcastManager.
				getInstance(this).
				sendBroadcast(new Intent(FlicButtonTurnOffAlarmService.DELIVERY_PATH_NO_UI_ACTION));
		this.alarmBarcodeScanner.onPause();
		stopWakeLock();
		// Stops the visuals' fade loop, which onResume restarts by running the runnable directly.
		alarmTurnOffScreenVisuals.handler.removeCallbacks(alarmTurnOffScreenVisuals.getFadeRunnable());
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroRec);
	}

	@Override
	public void onResume() {
		super.onResume();
		alarmTurnOffScreenVisuals.getFadeRunnable().run();
		LocalBroadcastManager.
				getInstance(this).
				sendBroadcast(new Intent(FlicButtonTurnOffAlarmService.DELIVERY_PATH_UI_ACTION));
		setupLocalBroadcastListener();
	}

	protected void showAlarmTurnedOffEndScreen() {
		final StepExpansion se = currentRingingAlarm.getStepExpansion();
		// When the step's expansion asks for it, the end task runs and the activity closes without
		// showing the end screen.
		if (se != null && se.autoRunEndTask) {
			currentRingingAlarm.runAlarmExitAction();
			finish();
		} else {
			alarmTurnOffScreenVisuals.showEndScreenVisuals(currentRingingAlarm.getTurnOffMethod(), alarmBarcodeScanner.getScannerView());
		}

	}

	protected void snoozeTheAlarm() {
		this.turnOffAlarmSoundService();
		currentRingingAlarm.enterSnooze();
		trackSnoozeAlarmRingScreenSnoozeButton();
	}

	protected void stopWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	protected void turnOffAlarm() {
		// A middle sequence step only schedules the next ring; the stat save, snooze reset and
		// turned-off tracking happen only on the last step.
		if (currentRingingAlarm.isNotLastAlarmStepInSequence()) {
			currentRingingAlarm.setupAlarmForNextAlarmStepInSequence();
		} else {
			currentRingingAlarm.endAlarmSequence();
			trackTurnedOffAlarm(currentRingingAlarm.hasTaskToRunWhenStoppingAlarm());
		}
		turnOffAlarmSoundService();
		currentRingingAlarm.cancelOngoingAlarmNotification();
	}

	protected void turnOffAlarmStep() {
		switch (currentRingingAlarm.getTurnOffMethod()) {
			// The alarm is turned off only after the scanner animation ends and a scan succeeds;
			// only onScanSuccess is handled here.
			case SCAN:
				alarmTurnOffScreenVisuals.
						enterAnimateScanner(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								alarmBarcodeScanner.
										doScan(currentRingingAlarm,
												new AlarmBarcodeScanner.ScanResultListener() {
													@Override
													public void onScanSuccess() {
														turnOffAlarm();
														showAlarmTurnedOffEndScreen();
													}
												});
							}
						});
				break;
			case BUTTON:
				turnOffAlarm();
				showAlarmTurnedOffEndScreen();
				break;
			// Handled the same as BUTTON; any other method does nothing.
			case FLIC_BUTTON:
				turnOffAlarm();
				showAlarmTurnedOffEndScreen();
				break;
			default:
				break;
		}


	}

	protected void wakeUpScreen() {
		getWindow().getDecorView().setKeepScreenOn(true);
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
		// ON_AFTER_RELEASE keeps it on briefly after release.
		this.wakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE,
				"TempWakeLock");
		wakeLock.acquire();

	}


	/**
	 * Callbacks passed to AlarmTurnOffScreenVisuals for turn-off, the finish button and snooze,
	 * each implemented in initUI.
	 */
	public static interface OnAlarmInteractionListener {
		void onAlarmTurnedOff();

		void onFinishButtonClicked();

		void onSnooze();
	}

}
