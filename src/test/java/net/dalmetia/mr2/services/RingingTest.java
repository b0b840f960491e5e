/*
 * Tests the ringing path. Firing the alarm scheduled by SetNextAlarm takes a wake lock and starts
 * AlarmNoiser. AlarmNoiser plays the tone through a MediaPlayer, raises the alarm stream,
 * vibrates, posts its foreground notification and opens the turn-off screen. setUp registers media
 * info for the test tone and the default alarm tone, and stores each new player's shadow in the
 * player field, so assertions read the latest player. Time is advanced on the main looper to check
 * the fade-in, shake softening and step overrides, and destroying the service is checked to stop
 * playback and restore the stream level.
 */
package net.dalmetia.mr2.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import net.dalmetia.mr2.TestAlarms;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.StepExpansion;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm broadcast takes a wake lock and AlarmNoiser plays the alarm (fade-in, volume,
 * vibration, softened when shaken), shows the ringing notification and opens the turn-off screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * This tone gets media info in setUp, so the player can prepare it. The missing-ringtone test
     * relies on a URI without such info.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // A 60 000 ms tone that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the shadow of the last MediaPlayer created, so the tests read whichever player
        // AlarmNoiser made.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        // The user's alarm stream level before ringing; the last test checks that stopping puts it
        // back to 3.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    }

    /**
     * An alarm volume of 80 is expected to appear as a player level of 0.8 in the tests below.
     */
    private AlarmData loudTone() {
        AlarmData alarm = TestAlarms.inAnHour(AlarmData.AlarmType.SNOOZY);
        alarm.alarmSound = TONE;
        alarm.alarmVolume = 80;
        return alarm;
    }

    /**
     * Starts AlarmNoiser directly with the alarm id, without going through the scheduled
     * broadcast.
     */
    private ServiceController<AlarmNoiser> ring(long id) {
        return Robolectric.buildService(AlarmNoiser.class, new Intent(app, AlarmNoiser.class).putExtra("_id", id))
                .create().startCommand(0, 1);
    }

    /**
     * With fadeMins 0 the tone starts at full level at once; the first test leaves the setting
     * untouched.
     */
    private void setFadeMinutes(int minutes) {
        app.getSharedPreferences("MR_GLOBAL_SETTINGS", Context.MODE_PRIVATE).edit().putInt("fadeMins", minutes).commit();
    }

    @Test
    public void alarmBroadcastWakesDeviceAndNoiserRingsWithFadeInVibrationAndScreen() {
        AlarmData alarm = loudTone();
        alarm.hasVibration = true;
        long id = TestAlarms.store(app, alarm);
        MRAlarmManager.SetNextAlarm(app);
        // Clears the service start queued by SetNextAlarm, so the started service read below is
        // the one the alarm caused.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Fires the alarm SetNextAlarm scheduled, and the idle runs the work its broadcast caused.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        // A wake lock is expected to be held once the broadcast has been handled.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmNoiser.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getLongExtra("_id", -1));

        AlarmNoiser noiser = Robolectric.buildService(AlarmNoiser.class, start).create().startCommand(0, 1).get();

        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        // The fade starts from silence.
        assertEquals(0f, player.getLeftVolume(), 0.001f);
        // The stream itself is raised to its maximum, so the player's own level sets the loudness.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The foreground notification id is the alarm id narrowed to int.
        assertEquals((int) id, shadowOf(noiser).getLastForegroundNotificationId());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(TurnOffAlarmSequenceActivityHugeAss.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getLongExtra("_id", -1));
        assertFalse("a repeat-once alarm is switched off", new AlarmData(id, app).onOff);

        // Worked: at 30.25 s the level is expected near 0.8 × 0.25 = 0.2, within 0.02. Thirty-one
        // seconds later, past a minute in total, it must be at the full 0.8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30250));
        assertEquals(0.8f * 0.25f, player.getLeftVolume(), 0.02f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void shakingSoftensTheSoundUntil35sOfStillness() {
        setFadeMinutes(0);
        MRGlobalSettingsFragment.setAlarmSoftOn(app, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ring(TestAlarms.store(app, loudTone()));
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);

        // A single accelerometer reading of 30 on the x axis is enough to count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{30, 0, 0}).build());

        // Worked: shaking cuts the level to 0.8 × 0.007 = 0.0056.
        assertEquals(0.8f * 0.007f, player.getLeftVolume(), 0.0001f);
        // The level is still soft after 34 s with no further events and back at 0.8 after 36 s, so
        // the restore falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertEquals(0.8f * 0.007f, player.getLeftVolume(), 0.0001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void stepOverridesSetTheVolumeTheFadeEndsAt() {
        // The override below sets volume 0.5 and a one-minute fade for this step.
        AlarmSequenceItemData step = TestAlarms.step(AlarmSequenceItemData.TurnOffMethod.BUTTON, "a", 0, TaskType.NONE, "");
        step.stepExpansion = new StepExpansion();
        step.stepExpansion.overrideEnabled = true;
        step.stepExpansion.volume = 0.5f;
        step.stepExpansion.fadeInMinutes = 1;
        AlarmData alarm = TestAlarms.withSteps(loudTone(), step);
        alarm.type = AlarmData.AlarmType.SCANNER_SEQUENCE;
        ring(TestAlarms.store(app, alarm));

        // After 61 s the one-minute fade has ended at the step's 0.5 instead of the alarm's 0.8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void missingRingtoneFallsBackToDefaultAndStopRestoresTheUsersLevel() {
        setFadeMinutes(0);
        AlarmData alarm = loudTone();
        // No media info is registered for this URI, so it cannot be played. The noiser falls back
        // to the default alarm tone that setUp registered.
        alarm.alarmSound = Uri.parse("content://media/internal/audio/media/404");
        ServiceController<AlarmNoiser> noiser = ring(TestAlarms.store(app, alarm));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), player.getDataSource());

        // destroy runs onDestroy, which must release the player, put the stream back to the level
        // set in setUp and stop vibrating.
        noiser.destroy();

        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
