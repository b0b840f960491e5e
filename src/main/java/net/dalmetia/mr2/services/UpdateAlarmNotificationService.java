/*
 * Keeps the alarm notification on screen as a foreground service and rebuilds it once a minute. A
 * Handler posts an update message to itself: each update re-notifies under the shared notification
 * id and schedules the next one, so the loop runs until its pending message is removed. Every
 * start command restarts the loop at once, and onDestroy stops it and cancels the notification.
 */
package net.dalmetia.mr2.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

import net.dalmetia.mr2.datastore.AlarmNotification;

public class UpdateAlarmNotificationService extends Service
{

	/**
	 * 60 * 1000 ms, so the notification is refreshed every 60 seconds.
	 */
	static final long HOW_OFTEN_UPDATE_NOTIFICATION = 60 * 1000;
	static final int UPDATE_NOTIFICATION = 2;

	UpdateNotificationHandler notificationHandler;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	@Override
	public void onCreate()
	{
		// The foreground notification uses the same id the handler re-notifies with, so each
		// refresh replaces it instead of adding a second one.
		startForeground(AlarmNotification.alarmNotificationId,
				new AlarmNotification(this).getNotificationToShow());
		notificationHandler = new UpdateNotificationHandler(this);
		notificationHandler.startTracking();
	}

	@Override
	public void onDestroy()
	{
		// Removing the queued message ends the self-rescheduling loop before the notification is
		// cancelled; otherwise a pending update could re-post it.
		notificationHandler.removeMessages(UPDATE_NOTIFICATION);
		notificationHandler = null;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		notificationManager.cancel(AlarmNotification.alarmNotificationId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			Crashlytics.log(Log.VERBOSE, "MR2", "No intent, tell the system not to restart us.");
			stopSelf();
		}
		else
		{
			Crashlytics.log(Log.VERBOSE, "MR2", "handling intent - " + intent.toString());
			if (notificationHandler != null)
			{
				// Triggers an immediate refresh on every start command; the null check covers a
				// command arriving after onDestroy cleared the handler.
				notificationHandler.startTracking();
			}
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	static class UpdateNotificationHandler extends Handler
	{
		/**
		 * A weak reference keeps the handler from holding the service alive; once the context is
		 * gone, no update runs and no new message is scheduled, so the loop ends.
		 */
		private WeakReference<Context> weakRef;

		public UpdateNotificationHandler(Context ctx)
		{
			weakRef = new WeakReference<Context>(ctx);
		}

		@Override
		public void handleMessage(Message message)
		{
			Context theContext = weakRef.get();
			if (theContext != null)
			{
				switch (message.what)
				{
					case UPDATE_NOTIFICATION:
						AlarmNotification notif = new AlarmNotification(theContext);
						NotificationManagerCompat notificationManager = NotificationManagerCompat.from(theContext);
						notificationManager.notify(AlarmNotification.alarmNotificationId, notif.getNotificationToShow());
						// Rescheduling from inside the handler is what makes the refresh repeat.
						sendEmptyMessageDelayed(UPDATE_NOTIFICATION, HOW_OFTEN_UPDATE_NOTIFICATION);
						break;
				}
			}
		}

		public void startTracking()
		{
			// Clearing any queued update first keeps one chain running; without it, each start
			// command would add another minute-by-minute loop.
			removeMessages(UPDATE_NOTIFICATION);
			sendEmptyMessageDelayed(UPDATE_NOTIFICATION, 0);
		}


	}

}
