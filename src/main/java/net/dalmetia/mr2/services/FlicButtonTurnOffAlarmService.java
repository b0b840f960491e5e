/*
 * Runs while an alarm is active and lets a Flic button stop it. On start it loads the alarm and
 * checks whether the sequence step for the current snooze count is turned off by a Flic button. If
 * so, it connects to the button at that step's stored address and waits for a click. A click
 * either launches the shut-off activity with an auto-stop extra or sends a local broadcast to it,
 * depending on deliveryPath. Local broadcasts carrying either of the two action constants switch
 * deliveryPath, with the receiver registered in onCreate and unregistered in onDestroy.
 */
package net.dalmetia.mr2.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.selrera.lib.FlicButton;
import io.selrera.lib.FlicButtonAdapter;
import io.selrera.lib.FlicManager;

import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;

public class FlicButtonTurnOffAlarmService extends Service
{
	/**
	 * These action strings are also the only values deliveryPath takes, because the receiver is
	 * registered just for these two actions.
	 */
	public static String DELIVERY_PATH_UI_ACTION = "DELIVERY_PATH_UI_ACTION";
	public static String DELIVERY_PATH_NO_UI_ACTION = "DELIVERY_PATH_NO_UI_ACTION";
	/**
	 * Starts on the no-UI path, so a click launches the activity until a broadcast with the UI
	 * action arrives.
	 */
	public String       deliveryPath    = DELIVERY_PATH_NO_UI_ACTION;
	/**
	 * Built once at construction so the same instance that onCreate registers is the one onDestroy
	 * unregisters.
	 */
	BroadcastReceiver localBroRec = localBroReceiver();
	AlarmData         mLoadedAlarm;

	@NonNull
	private FlicButtonAdapter getButtonAdapter(final Intent intentStart)
	{
		return new FlicButtonAdapter()
		{
			@Override
			public void onButtonSingleOrDoubleClick(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick)
			{
				// Reads deliveryPath at click time, not when the listener was created, so a
				// broadcast received after connecting still changes where the click goes.
				if (deliveryPath.equals(DELIVERY_PATH_NO_UI_ACTION))
				{
					intentStart.putExtra(TurnOffAlarmSequenceActivityHugeAss.FLIC_BUTTON_AUTO_STOP, true);
					startActivity(intentStart);
				}
				else
				{
					Intent localBroadcast = new Intent(TurnOffAlarmSequenceActivityHugeAss.FLIC_BUTTON_AUTO_STOP);
					LocalBroadcastManager.getInstance(FlicButtonTurnOffAlarmService.this).sendBroadcast(localBroadcast);
				}
				// The button is disconnected after the first single or double click, so one
				// connection drives one stop action.
				button.disconnectOrAbortPendingConnection();
			}
		};
	}

	private void listenForFlicButton(final String btnDeviceAdr, final Intent intentStart)
	{
		// When no button matches the address, nothing is connected and clicks have no effect.
		FlicButton btn = FlicManager.getManager().getButtonByDeviceId(btnDeviceAdr);
		if (btn != null)
		{
			btn.setEventListener(getButtonAdapter(intentStart));
			btn.connect();
		}
	}

	private long loadAlarm(Intent intent, Context ctx)
	{
		// A start intent without an id yields -1, which is still passed to AlarmData.
		long alarmId = intent.getLongExtra(BaseColumns._ID, -1);
		//load alarm
		mLoadedAlarm = new
				AlarmData(alarmId, ctx);
		MRAlarmManager.logAlarm(mLoadedAlarm);
		return alarmId;
	}

	@NonNull
	private BroadcastReceiver localBroReceiver()
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The action itself becomes the delivery path, so the last broadcast received
				// wins.
				deliveryPath = intent.getAction();
			}
		};
	}

	private void makeFlicButtonTurnOffAlarm(long alarmId, Intent intentStart)
	{
		// A null result means the current step is not Flic-based or no alarm is loaded, and no
		// button is contacted.
		String alarmBtnAdr = alarmCanBeTurnedOffByFlicButton(alarmId);
		if (alarmBtnAdr != null)
		{
			listenForFlicButton(alarmBtnAdr, intentStart);
		}
	}

	private void setupLocalBroadcastListener()
	{
		// Both filters use one receiver instance, so the single unregisterReceiver call in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(localBroRec, new IntentFilter(DELIVERY_PATH_UI_ACTION));
		LocalBroadcastManager.getInstance(this).registerReceiver(localBroRec, new IntentFilter(DELIVERY_PATH_NO_UI_ACTION));
	}


	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		setupLocalBroadcastListener();
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroRec);
	}

	/**
	 * Returns the scanned button address of the step chosen by the snooze count, or null. For
	 * example, after two snoozes the item loaded for count 2 is checked for the FLIC_BUTTON
	 * turn-off method.
	 */
	String alarmCanBeTurnedOffByFlicButton(long alarmId)
	{
		if (mLoadedAlarm != null)
		{
			int nSnoozeCount = MRAlarmManager.getAlarmSnoozeCountForAlarm(this, alarmId);
			AlarmSequenceItemData seqItem = mLoadedAlarm.loadAlarmSequenceItemData(nSnoozeCount);
			if ((seqItem != null) && (seqItem.turnOffMethod == AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON))
			{
				return seqItem.scannedCode;
			}
		}
		return null;
	}

	void handleCommand(Intent intent)
	{
		if (intent != null)
		{
			// Must run before makeFlicButtonTurnOffAlarm, because it sets mLoadedAlarm, which
			// alarmCanBeTurnedOffByFlicButton reads.
			long alarmId = loadAlarm(intent, getApplicationContext());

			Intent showAlarmIntent = AlarmNoiser.createAlarmShutOffActivityIntent(getBaseContext(), alarmId, false);
			makeFlicButtonTurnOffAlarm(alarmId, showAlarmIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky service restarted by the system receives a null intent, and with no alarm id
		// there is nothing to listen for, so it stops.
		if (intent == null)
		{
			Crashlytics.log(Log.VERBOSE, "MR2", "No intent, tell the system not to restart us.");
			stopSelf();
		}
		else
		{
			Crashlytics.log(Log.VERBOSE, "MR2", "handling intent - " + intent.toString());
			handleCommand(intent);
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}


}
