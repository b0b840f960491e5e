/*
 * Quiets the alarm after the phone is shaken. Each accelerometer sample goes through a low-pass
 * filter that tracks gravity, and the length of what remains decides whether the volume factor
 * drops to 0.007. A shake also restarts AlarmMotionTracker, a Handler that, 35 s after the last
 * shake, tells AlarmNoiser to set the factor back to 1. Callers multiply their volume by the
 * current factor.
 */
package net.dalmetia.mr2.services;

import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

public class AlarmVolumeMotionSoftener
{
    private float gravity[] = new float[]{0,0,0};
    private float linear_acc[]= new float[]{0,0,0};
    private long timeStamp =0;
    private float currentVolumeModifier = 1;

    private AlarmMotionTracker motionTracker ;

    public AlarmVolumeMotionSoftener(AlarmMotionTracker alarmMotionTracker)
    {

        this.motionTracker = alarmMotionTracker;
    }

    private float filterValues(SensorEvent sensorEvent)
    {
        // Each axis keeps 70% of its old gravity estimate and adds 30% of the new reading;
        // subtracting that estimate leaves only movement. A phone lying still converges to a
        // magnitude near 0.
        gravity[0] = 0.7f * gravity[0] + 0.3f * sensorEvent.values[0];

        gravity[1] = 0.7f * gravity[1] + 0.3f * sensorEvent.values[1];

        gravity[2] = 0.7f * gravity[2] + 0.3f * sensorEvent.values[2];

        linear_acc[0] = sensorEvent.values[0]-gravity[0];

        linear_acc[1] = sensorEvent.values[1]-gravity[1];

        linear_acc[2] = sensorEvent.values[2]-gravity[2];

        return (float) Math.sqrt(linear_acc[0] * linear_acc[0]
                +linear_acc[1] * linear_acc[1]
                +linear_acc[2] * linear_acc[2]);
    }

    private float calculateVolumeModification(float magnitude)
    {
        float modifier = currentVolumeModifier ;

        // Readings are in m/s², so only a jolt stronger than 8 softens the alarm. Quieter samples
        // keep the current factor, so they never undo softening; only the tracker restores full
        // volume.
        if (magnitude > 8)
        {
            Crashlytics.log(Log.VERBOSE,"MR2","alarm has been shaken will soften , mag is "+magnitude);
            motionTracker.startMotionTracker();
            modifier = .007f;
        }

        return modifier ;
    }

    public float getVolumeModifiedByMotionSoftening(float theVolume)
    {
        return currentVolumeModifier * theVolume;
    }

    public void setVolumeToMedia(MediaPlayer mediaPlayer,float volume)
    {
        float vol = getVolumeModifiedByMotionSoftening(volume);
        if (mediaPlayer != null)
            mediaPlayer.setVolume(vol,vol);
    }

    public void updateMotionModifierValue(SensorEvent sensorEvent)
    {
        float magnitude = filterValues(sensorEvent) ;
        currentVolumeModifier = calculateVolumeModification(magnitude) ;
    }

    public void updateMotionModifierValue(float value)
    {
        currentVolumeModifier = value ;
    }

    static class AlarmMotionTracker extends Handler
    {
        private static final int RESET_VOLUME_TO_LOUD = 1 ;
        private static final int RESET_VOLUME_TO_LOUD_EVERY_MS = 35*1000; // each 35 sec

        /**
         * A weak reference keeps a pending delayed message from holding a destroyed service; if
         * the service is gone, the message is ignored.
         */
        private WeakReference<AlarmNoiser> noiserWeakReference;

        public AlarmMotionTracker(AlarmNoiser alarmNoiser)
        {
            noiserWeakReference = new WeakReference<AlarmNoiser>(alarmNoiser);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AlarmNoiser noiser = noiserWeakReference.get() ;
            if (noiser != null)
            {
                switch (msg.what)
                {
                    case RESET_VOLUME_TO_LOUD:
                        noiser.onAlarmMotionSoftenerGoesLoud();
                        break;
                }
            }
        }

        public void startMotionTracker()
        {
            // Pending messages are removed first, so each new shake restarts the 35 s wait instead
            // of queuing another restore.
            removeMessages(RESET_VOLUME_TO_LOUD);
            sendEmptyMessageDelayed(RESET_VOLUME_TO_LOUD,RESET_VOLUME_TO_LOUD_EVERY_MS);
        }
    }
}
