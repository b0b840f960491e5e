/*
 * Rings an alarm from a started service. Each start command loads the alarm whose id is in the
 * intent and marks it as ringing in shared preferences. It then schedules the next alarm or clears
 * snooze, shows an ongoing notification and the shut-off activity, and plays looping audio on the
 * alarm stream, with optional vibration. Sound, vibration, volume and fade-in come from the alarm,
 * or from the overrides of the sequence step picked by the snooze count. VolumeFader raises
 * mVolume during a fade, accelerometer events feed AlarmVolumeMotionSoftener, and onDestroy
 * restores the saved alarm stream level and unregisters listeners.
 */
package net.dalmetia.mr2.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.broadcastreceivers.AlarmBroadcastReceiver;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.StepExpansion;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;

public class AlarmNoiser extends Service implements SensorEventListener
{
    /**
     * Both action strings serve as IntentFilter actions for local broadcasts; whichever one
     * arrives last is copied into deliveryPath by the receiver below.
     */
    public static String DELIVERY_PATH_UI_ACTION    = "DELIVERY_PATH_UI_ACTION" ;
    public static String DELIVERY_PATH_NO_UI_ACTION = "DELIVERY_PATH_NO_UI_ACTION";

    /**
     * Set by loadAlarm; the volume, override, statistics and one-shot steps all dereference it, so
     * loadAlarm has to run first in a start command.
     */
    AlarmData   mLoadedAlarm ;

    /**
     * Starts as the no-UI action and is overwritten with the action of each local broadcast the
     * receiver gets.
     */
    public String deliveryPath = DELIVERY_PATH_NO_UI_ACTION;

    /**
     * Kept in a field so onDestroy can remove it from the handler if the delayed auto stop has not
     * fired yet.
     */
    Runnable    autoKillRunnable;

    /**
     * Alarm stream level read in onCreate and again in startAlarm just before the stream is raised
     * to maximum; stopAudioPlaying and the player error listener write it back.
     */
    int streamVolumEntering = 100;

    /**
     * The tracker holds this service weakly and calls onAlarmMotionSoftenerGoesLoud when its
     * delayed message fires.
     */
    private AlarmVolumeMotionSoftener motionVolumeSoftener = new AlarmVolumeMotionSoftener(new AlarmVolumeMotionSoftener.AlarmMotionTracker(this));

    private MediaPlayer mMediaPlayer;
    private VolumeFader mVolumeFader;
    private Vibrator mVibrator;
    /**
     * Target player volume before motion softening, as a 0..1 factor for alarm percentages; the
     * fader raises it and the sensor handler reads it on every sample.
     */
    public float mVolume;
    private boolean mPlaying = false;
    SensorManager mSensorManager = null;

    /**
     * Stays -1 until loadAlarm runs; loadCurrentSeqItem uses it to look up the snooze count.
     */
    long mAlarmId = -1 ;

    /**
     * With repeat index 0 the Vibrator waits 1000 ms, vibrates 500 ms, pauses 1000 ms and loops
     * until cancel() is called in stopAudioPlaying.
     */
    private static final long[] sVibratePattern = new long[] { 1000, 500, 1000 };

    BroadcastReceiver localBroRec = localBroReceiver() ;

    Handler handlerForDelayedAutoKill = new Handler() ;

    @NonNull
    private BroadcastReceiver localBroReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent )
            {
                // The registered filters only admit the two delivery path actions, so deliveryPath
                // ends up holding one of them.
                String action = intent.getAction() ;
                deliveryPath = action ;
            }
        };
    }

    /**
     * The same intent is used three times: as the notification's content, for the immediate
     * activity start, and in the auto-stop path. NEW_TASK is needed because the activity is
     * started from a service context; with CLEAR_TASK, any existing task of that activity is
     * cleared first.
     */
    public static Intent createAlarmShutOffActivityIntent(Context contxt,long alarmId,boolean isTestAlarm)
    {
        Intent turnOffScreenIntent = new Intent(  contxt , TurnOffAlarmSequenceActivityHugeAss.class ) ;
        turnOffScreenIntent.putExtra( "_id" , alarmId );
        turnOffScreenIntent.putExtra( "IS_TEST_ALARM",isTestAlarm);

        turnOffScreenIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;
        turnOffScreenIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK ) ;
        turnOffScreenIntent.addFlags( Intent.FLAG_ACTIVITY_NO_USER_ACTION ) ;
        turnOffScreenIntent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS ) ;

        return turnOffScreenIntent ;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; the service only runs through start commands.
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Countdown that raises mVolume from 0 to endVolume along a square curve. For example, a
     * 120500 ms timer with 60250 ms left gives percent_done 0.5 and a volume of endVolume × 0.25,
     * so most of the rise comes late in the fade.
     */
    public class VolumeFader extends CountDownTimer
    {
        final long logEveryMs = 20000;
        long logCounter = 0;
        long milliFuture;
        long timeStamp;
        float endVolume;

        public VolumeFader(long millisInFuture, long countDownInterval,float endVolume)
        {
            super(millisInFuture, countDownInterval);
            milliFuture = millisInFuture;
            timeStamp = System.currentTimeMillis();
            this.endVolume = endVolume;
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (mMediaPlayer != null)
            {
                try
                {
                    // Fraction of the fade already elapsed: 0 at the first tick, approaching 1
                    // near the end.
                    float percent_done = 1 - ((float) millisUntilFinished / (float) milliFuture);
                    mVolume = endVolume * (percent_done * percent_done);
                    float softenedVolume = motionVolumeSoftener.getVolumeModifiedByMotionSoftening(mVolume);
                    // Wall-clock time between ticks is summed, so with one-second ticks a volume
                    // line is logged about every 20 ticks and the sum then restarts.
                    logCounter += System.currentTimeMillis() - timeStamp;
                    if (logCounter >= logEveryMs)
                    {
                        logCounter = 0;
                        Crashlytics.log(Log.VERBOSE,"MR2"
                                ,"logging volume "+softenedVolume);
                    }

                    timeStamp = System.currentTimeMillis();

                    mMediaPlayer.setVolume(softenedVolume,softenedVolume);
                }
                catch (Exception e)
                {
                    Crashlytics.logException(e);
                    // Any failure while computing or applying the faded volume falls back to full
                    // player volume, so the alarm stays audible.
                    mMediaPlayer.setVolume(1f,1f);
                }
            }
        }

        @Override
        public void onFinish()
        {
            try
            {
                // The last tick seldom lands at exactly zero time left, so the end volume is set
                // explicitly here.
                mVolume = endVolume;
                float softenedVolume = motionVolumeSoftener.getVolumeModifiedByMotionSoftening(mVolume);
                Crashlytics.log(Log.VERBOSE,"MR2","finished alarm fade in, volume now at "+softenedVolume);
                if (mMediaPlayer != null)
                    mMediaPlayer.setVolume(softenedVolume,softenedVolume);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                if (mMediaPlayer != null)
                    mMediaPlayer.setVolume(1f,1f);
            }

        }
    }

    /**
     * Writes the softened volume straight after each sample, so a shake quiets the player at once
     * instead of waiting for the next fader tick.
     */
    private void doAlarmMotionSoftener(SensorEvent event)
    {
        motionVolumeSoftener.updateMotionModifierValue(event);
        // update the mediaplayer volume
        float volume = motionVolumeSoftener.getVolumeModifiedByMotionSoftening(mVolume) ;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume,volume);
    }

    private long loadAlarm(Intent intent,Context context)
    {
        // A missing "_id" extra yields -1, which is still passed to AlarmData.
        long id = intent.getLongExtra( "_id" , -1 ) ;
        mAlarmId = id ;
        mLoadedAlarm = new AlarmData(id, context);
        MRAlarmManager.logAlarm(mLoadedAlarm);
        return id;
    }

    /**
     * Reached from the tracker's delayed message 35 s after the last shake; resets the factor to 1
     * and reapplies the current mVolume, which may still be mid-fade.
     */
    public void onAlarmMotionSoftenerGoesLoud()
    {
        Crashlytics.log(Log.VERBOSE,"MR2","alarm is done with softening");
        motionVolumeSoftener.updateMotionModifierValue(1f);
        motionVolumeSoftener.setVolumeToMedia(mMediaPlayer,mVolume);
    }

    private void createAndStartAlarmRingingNotification(Context context, long alarmId, Intent turnOffScreenIntent)
    {
        // The request code is the alarm id cast to int, and the same value becomes the foreground
        // notification id below, so different alarms get separate pending intents.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity( context , (int) alarmId ,turnOffScreenIntent, 0 ) ;

        String alarmAlertLabel = getString( R.string.alarm_going_on_notification_label ) ;

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context ) ;
        builder.setSmallIcon( R.drawable.ic_notification ) ;
        builder.setContentTitle( alarmAlertLabel ) ;
        builder.setContentText( getString( R.string.alarm_going_on_notification_text ) ) ;
        builder.setContentIntent( pendingIntent ) ;
        builder.setWhen( System.currentTimeMillis() ) ;
        builder.setOngoing( true ) ;
        builder.setPriority( NotificationCompat.PRIORITY_MAX ) ;

        startForeground( (int) alarmId ,builder.build() ) ;
    }

    @Override
    public void onCreate()
    {
        // The alarm stream level is saved here, before any start command can raise it to maximum.
        mVibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );
        streamVolumEntering = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Accelerometer samples at normal rate drive onSensorChanged for the whole life of the
        // service, not only while sound plays.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        setupLocalBroadcastListener();
    }

    private void setupLocalBroadcastListener()
    {
        // One receiver is registered under two filters so that either action reaches it; the
        // single unregister call in onDestroy drops both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroRec, new IntentFilter(DELIVERY_PATH_UI_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroRec, new IntentFilter(DELIVERY_PATH_NO_UI_ACTION));
    }

    @Override
    public void onStart( Intent intent , int startId )
    {
        handleCommand( intent ) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Service being automatically restarted. No data was persisted, so no alarms will
            // be triggered, and we can cleanly stop ourselves with no consequences.
            Crashlytics.log(Log.VERBOSE,"MR2","No intent, tell the system not to restart us.");
            stopSelf();
            return START_NOT_STICKY;
        } else {
            Crashlytics.log(Log.VERBOSE,"MR2","handling intent - "+intent.toString());
            handleCommand(intent);
        }

        // START_STICKY asks the system to recreate the service after a kill; the recreated service
        // gets a null intent, which the branch above stops at once.
        return START_STICKY;
    }

    /**
     * Any exception while handling an intent is logged and followed by another pass through
     * play(), so sound is still attempted.
     */
    void handleCommand(Intent intent)
    {

        try
        {
            if ( intent != null )
            {
                runAlarmFromIntent(intent);
            }
            else // if intent is null
            {
                // default play because the service was restarted.
                Crashlytics.log(Log.ERROR,"MR2","very weird. Starting alarm noise service : play default. intent must have been null");
                playDefault();
            }
        }
        catch( Exception e )
        {
            Crashlytics.logException(e);
            // always play if something has gone really wrong (exception). So we dont leave the user without alarm.
            playDefault() ;
        }
    }

    private void runAlarmFromIntent(Intent intent) {
        Context context = getApplicationContext();



        // Loading comes first because every later step reads mLoadedAlarm or mAlarmId.
        long alarmId = loadAlarm(intent,context) ;
        saveAlarmIdAsCurrentRingingAlarm(alarmId);

        boolean isTestAlarm = intent.getBooleanExtra("IS_TEST_ALARM",false);
        if (!isTestAlarm)
        {
            // Test alarms leave the stored alarm untouched; real repeat-once alarms are switched
            // off and saved before the next alarm is scheduled.
            turnOffOneShotAlarm(context, alarmId);
        }
        boolean isSnoozeOn = intent.getBooleanExtra( MRAlarmManager.ALARM_SNOOZE_ON , false ) ;

        // setup next alarm
        setNextAlarm(intent, context);

        // display UI
        showAlarmUI(alarmId, isTestAlarm, isSnoozeOn);

        // start the audio
        play();

    }

    private void saveAlarmIdAsCurrentRingingAlarm(long alarmId)
    {
        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the ringing id is on disk before the UI and sound
        // start.
        sharedPreferences.edit().putLong(MRAlarmManager.ALARM_RINGING_ID,alarmId).commit();
    }

    private void setNextAlarm(Intent intent, Context context) {
        // A snooze ring clears the snooze instead of scheduling the next regular alarm.
        if ( intent.getBooleanExtra( MRAlarmManager.ALARM_SNOOZE_ON , false ) )
            MRAlarmManager.disableSnooze(context);
        else
            MRAlarmManager.SetNextAlarm(context);
    }



    /**
     * Records statistics, starts the foreground notification and the button service, optionally
     * posts an auto stop, and finally opens the shut-off activity.
     */
    private void showAlarmUI(long alarmId, boolean isTestAlarm, boolean isSnoozeOn) {
        recordAlarmStatistics(getBaseContext(), mLoadedAlarm, isSnoozeOn);
        Intent turnOffScreenIntent = createAlarmShutOffActivityIntent(getBaseContext(), alarmId,isTestAlarm);
        createAndStartAlarmRingingNotification(getBaseContext(), alarmId, turnOffScreenIntent);
        makeFlicButtonTurnOffAlarm(alarmId);

        if (hasOverrides())
        {
            // hasOverrides has just returned true, which guarantees that both the sequence item
            // and its stepExpansion are non-null here.
            StepExpansion currStepExp = loadCurrentSeqItem().stepExpansion;
            if (currStepExp.autoStopAlarm)
            {
                Log.d("BOB","posting auto kill runnable , waiting for "+currStepExp.secondsBeforeAutoEnd);
                // create runnable
                autoKillRunnable = new Runnable(){

                    @Override
                    public void run()
                    {
                        // try local broadcast first. if not use start activity.
                        Intent localBroadcast = new Intent(TurnOffAlarmSequenceActivityHugeAss.FLIC_BUTTON_AUTO_STOP) ;
                        // sendBroadcast returns false when no receiver is registered for this
                        // action, which is the cue to start the activity instead.
                        boolean sentIt = LocalBroadcastManager.getInstance(AlarmNoiser.this).sendBroadcast(localBroadcast);
                        if (!sentIt)
                        {
                            Log.d("BOB","turn off through intent");
                            // start intent only if activity is not running
                            // put auto extra
                            turnOffScreenIntent.putExtra(TurnOffAlarmSequenceActivityHugeAss.FLIC_BUTTON_AUTO_STOP,true) ;
                            startActivity(turnOffScreenIntent);
                        }
                        else
                        {
                            Log.d("BOB","turn off through local broadcast");
                        }
                    }
                };
                // post runnable
                handlerForDelayedAutoKill.postDelayed(autoKillRunnable, ((currStepExp.secondsBeforeAutoEnd *1000L)+1000L ));
            }
        }
        startActivity(turnOffScreenIntent);
    }

    private void turnOffOneShotAlarm(Context context, long alarmId)
    {
        // TurnOffAlarm alarm if it was a 'Repeat Once' alarm
        if ( mLoadedAlarm.isAlarmRepeatOnce() )
        {
            mLoadedAlarm.onOff = false ;
            MRAlarmManager.UpdateAlarm( context , mLoadedAlarm , alarmId ) ;
            Crashlytics.log(Log.VERBOSE,"MR2","Updating alarm and turning it off because it was repeat once ,alarmId : "+alarmId);
        }
    }

    private static void recordAlarmStatistics(Context context, AlarmData alarm ,boolean isSnooze)
    {
        // All three SCANNER types always record the noise timestamp, SNOOZY records it only when
        // this ring is not a snooze, and any other type records nothing.
        switch (alarm.type)
        {
            case SCANNER_SEQUENCE:
            case SCANNER_AND_STRICT:
            case SCANNER:
                 MRAlarmManager.recordAlarmNoiseTimeStamp(context);
                break;
            case SNOOZY:
                if ( ! isSnooze )
                {
                    MRAlarmManager.recordAlarmNoiseTimeStamp(context);
                }
                break;
        }
    }

    private void makeFlicButtonTurnOffAlarm(long alarmId)
    {
        // The companion service receives the alarm id under the same "_id" key that loadAlarm
        // reads.
        Intent startIntent = new Intent( this , FlicButtonTurnOffAlarmService.class ) ;
        startIntent.putExtra("_id",alarmId);
        startService( startIntent ) ;
    }

    private void playDefault() {
        play() ;
    }

    private void play() {
        play( false );
    }
    /**
     * Any previous playback is torn down and a fresh player is built each time. If the chosen
     * sound fails to start, the method retries once with the system default alarm sound; a failure
     * on that second try is swallowed, so the retry never goes deeper.
     */
    private void play(boolean defaultSound) {
        // stop in case we're playing
        stopAudioPlaying();
        createMediaPlayer();
        try
        {
            startPlayingAlarm(defaultSound);
        }
        catch( Exception e )
        {
            if ( defaultSound == false )
                playWithDefaultAlarmSound();
        }
    }

    private void playWithDefaultAlarmSound() {
        play( true );
    }

    /**
     * Each step checks its own state, so this can run before any playback has started; it cancels
     * the fader, releases the player, restores the saved stream level, gives up audio focus and
     * stops vibration.
     */
    private void stopAudioPlaying() {
        if (mPlaying)
        {
            mPlaying = false;
        }

        if (mVolumeFader != null)
            mVolumeFader.cancel();

        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,streamVolumEntering,0);
            // The null listener matches the null listener passed to requestAudioFocus in
            // startPlayback.
            audioManager.abandonAudioFocus(null);
        }

        mVibrator.cancel();
    }

    private void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer() ;
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Crashlytics.log(Log.DEBUG,"MR2", "Error occurred while playing audio.");
                // Release and drop the player so the null checks in the fader and the motion
                // softener skip it, and give back the user's stream level and the audio focus.
                // Returning true marks the error as handled.
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,streamVolumEntering,0);
                audioManager.abandonAudioFocus(null);
                return true;
            }
        });
    }

    private void startPlayingAlarm(boolean defaultSound) throws IOException {
        // The system default alarm ringtone is used when there is no loaded alarm or when the
        // default-sound retry is running.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        if ( mLoadedAlarm != null && ! defaultSound )
        {
            // init variables , use alarm globals as starters
            boolean hasVibration = mLoadedAlarm.hasVibration;
            // Priority runs from a non-empty step ringtone override, to the alarm's own sound, to
            // the system default; a step override also replaces the alarm's vibration flag
            // outright.
            Uri _alarmSound = (mLoadedAlarm.alarmSound != null) ? mLoadedAlarm.alarmSound : alert;

            // check for overrides
            if ( hasOverrides() )
            {
                StepExpansion stepExpansion = loadCurrentSeqItem().stepExpansion;

                // check ringtone
                if (
                        stepExpansion.ringtoneOverride != null
                                &&
                                !stepExpansion.ringtoneOverride.equals("")
                        )
                {
                    Uri ringtoneUri = Uri.parse(stepExpansion.ringtoneOverride);
                    _alarmSound = ringtoneUri ;
                }

                // check vibration
                hasVibration = stepExpansion.vibrationOnOff ;
            }

            // vibrate or not with final variable
            if (hasVibration) {
                mVibrator.vibrate(sVibratePattern, 0);
            }


            alert = _alarmSound ;
        }

        // Both the data source and the vibration are in place before startAlarm prepares and
        // starts the player.
        mMediaPlayer.setDataSource(this, alert);
        startAlarm(mMediaPlayer);
    }

    AlarmSequenceItemData loadCurrentSeqItem()
    {
        // The snooze count picks the step: 0 selects the first item and 2 the third. No barcode
        // JSON, or a count past the end, gives null; for example, three steps and a count of 3
        // return null.
        int snoozeCount = MRAlarmManager.getAlarmSnoozeCountForAlarm(this, mAlarmId);
        AlarmSequenceItemData currSeqItem = null ;
        if (mLoadedAlarm.getBarcodeJSON() != null)
        {
            AlarmSequence seq = new AlarmSequence(mLoadedAlarm.getBarcodeJSON());
            if ( snoozeCount < seq.seqItems.size() )
                currSeqItem = seq.seqItems.get(snoozeCount) ;
        }
        return currSeqItem;
    }

    boolean hasOverrides()
    {
        // True only for a SCANNER_SEQUENCE alarm whose current step has a stepExpansion with
        // overrideEnabled set; callers rely on this before dereferencing
        // loadCurrentSeqItem().stepExpansion.
        boolean _retVal = false ;
        AlarmSequenceItemData currSeqItem = loadCurrentSeqItem();

        if (
                ( currSeqItem != null &&  currSeqItem.stepExpansion != null)
                        &&
                        mLoadedAlarm.type == AlarmData.AlarmType.SCANNER_SEQUENCE
                )
        {
            _retVal = currSeqItem.stepExpansion.overrideEnabled ;
        }
        return _retVal ;
    }

    private void startAlarm(MediaPlayer player)
            throws IOException, IllegalArgumentException, IllegalStateException {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Re-read here so that the level restored later is the one in force just before the stream
        // is raised to maximum.
        streamVolumEntering = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // With the stream at device maximum, loudness is set entirely by the player's 0..1 volume
        // from mVolume and the softener.
        setStreamVolumeToMaximum(audioManager);

        // Runs before playback so that mVolume is final when the player starts: 0 when a fade is
        // set up, otherwise the target volume.
        setAlarmVolumeSettings();

        startPlayback(player, audioManager);
    }

    private void startPlayback(MediaPlayer player, AudioManager audioManager) throws IOException {
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(true);
        // prepare() runs synchronously and has to finish before start(); transient focus is
        // requested only after the player is ready.
        player.prepare();

        audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        player.setVolume(mVolume,mVolume);
        player.start();
    }

    private void setAlarmVolumeSettings()
    {
        float alarmVolume = mVolume = mLoadedAlarm.alarmVolume;
        // The alarm stores a percentage, so 80 becomes a factor of 0.8; a step override volume
        // replaces it unchanged.
        alarmVolume /=100;

        mVolume = alarmVolume;
        long fadeIn = MRGlobalSettingsFragment.getFadeInMins(getApplicationContext());
        if (hasOverrides())
        {
            StepExpansion exp = loadCurrentSeqItem().stepExpansion;
            mVolume = exp.volume;
            fadeIn = exp.fadeInMinutes;
        }

        // With a fade, the player starts at 0 and VolumeFader raises mVolume to the value set above.
        // For example, 2 minutes gives a 120500 ms timer ticking each second. A fade of 0 leaves
        // mVolume as set above.
        if (fadeIn != 0)
        {
            long ms = fadeIn*60000;
            mVolumeFader = new VolumeFader(ms+500, 1000, mVolume);
            mVolumeFader.start();
            mVolume =0;
        }
    }

    private void setStreamVolumeToMaximum(AudioManager audioManager) {
            // Flag 0 changes the level without showing any volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0);
    }

    @Override
    public void onDestroy()
    {
        // Audio stops first so that the stream level and focus are restored before the listeners
        // and the wake lock are released.
        stopAudioPlaying();
        // Clear an auto kill if it was posted
        if (autoKillRunnable != null)
        {
            handlerForDelayedAutoKill.removeCallbacks(autoKillRunnable);
            Log.d("BOB","removing callback");
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroRec);

        AlarmBroadcastReceiver.releaseWakeLock();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        try
        {
            // Samples are ignored unless the global soft-alarm setting is on; exceptions are
            // logged so they never escape the sensor callback.
            if ( MRGlobalSettingsFragment.isAlarmSoftOn(getApplicationContext()) )
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    doAlarmMotionSoftener(sensorEvent);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }
}
