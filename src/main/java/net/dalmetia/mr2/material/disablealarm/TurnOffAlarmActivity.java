/*
 * Alarm screen built around a moon scene that the user gestures on to turn the alarm off or snooze
 * it. MoonScene reports the gesture through its listener. Turn-off fades the grain, hides the
 * turn-off tip, calls the base turnOffAlarm and slides in the good-morning block. Snooze calls
 * snoozeTheAlarm and finishes three seconds later. Meanwhile weather for the current location is
 * fetched and written into the weather views by WeatherManHelper. While the activity is resumed, a
 * Handler loop keeps fading the tip arrows.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.activities.alarmlife.AlarmSnoozyBaseActivity;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.material.weather.WeatherData;
import net.dalmetia.mr2.material.weather.WeatherFetcher;

import no.velmetia.transition.interpolator.QuintOut;

public class TurnOffAlarmActivity extends AlarmSnoozyBaseActivity {
    private MoonScene moonScene;
    private GrainView grainView;
    private TextView alarmName;
    /**
     * Filled by the base class during super.onCreate and shown by setAlarmDescription() once the
     * layout exists.
     */
    private String alarmDescription;
    private Handler handler = new Handler();
    WeatherFetcher weatherFetcher;
    /**
     * Each run fades both tips' arrows, then reschedules itself 1300 ms later, so the fades repeat
     * until onPause removes the callback.
     */
    private Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            startAnimatingTip(R.id.snoozetipText, R.id.arr1, R.id.arr2, 0);
            startAnimatingTip(R.id.to_tipText, R.id.to_arr1, R.id.to_arr2, 0);
            runFadeAnims();;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.material_activity_turn_off_alarm);
        weatherFetcher = new WeatherFetcher();
        // The listener looks up its views at callback time, so the callback must arrive after
        // setContentView, which has already run here.
        weatherFetcher.fetch(this, createWeatherListener());

        moonScene = (MoonScene) findViewById(R.id.moonscene);
        grainView = (GrainView) findViewById(R.id.grain);
        // A hardware layer keeps the moon scene's animations from redrawing its whole content each
        // frame.
        moonScene.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        alarmName = (TextView) findViewById(R.id.alarm_name);
        moonScene.setOnAlarmInteractionListener(new MoonScene.OnAlarmInteractionListener() {
            @Override
            public void onAlarmTurnedOff() {
                moonScene.turnOffAlarm();
                animateGrainOut();
                animateInRecursive();
                findViewById(R.id.to_tipText).setVisibility(View.GONE);
                findViewById(R.id.to_arr1).setVisibility(View.GONE);
                findViewById(R.id.to_arr2).setVisibility(View.GONE);
                // The base turnOffAlarm runs after the visual changes have started, so the
                // animations begin before the sound service stops.
                turnOffAlarm();
                animateAlarmNameOut();
            }

            @Override
            public void onSnooze() {
                snoozeTheAlarm();
                // Gives the user three seconds to see the snoozed state before the activity
                // closes.
                finishDelayed();
            }
        });
        setAlarmDescription();

        moonScene.setSnoozeView(findViewById(R.id.snooze_tip));
        moonScene.setTurnOffView(findViewById(R.id.turn_off_tip));

        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the screen through the base class, which may launch the alarm's end task
                // before finishing.
                runAlarmExitAction();
            }
        });

    }

    @Override
    protected void setAlarmDescription(String description) {
        alarmDescription = description;
    }

    private void setAlarmDescription() {
        alarmName = (TextView) findViewById(R.id.alarm_name);
        alarmName.setText(alarmDescription);
    }

    private void animateAlarmNameOut() {
        // Slides the name down by 200 dp, for example 400 px at density 2.0, over 300 ms.
        alarmName.animate().translationY(200 * getResources().getDisplayMetrics().density).setDuration(300).start();
    }


    private WeatherFetcher.FetchedWeatherForCurrentLocationListener createWeatherListener() {
        return new WeatherFetcher.FetchedWeatherForCurrentLocationListener() {
            @Override
            public void onWeatherFetchedForCurrentLocation(WeatherData weatherData) {
                TextView weatherDesc = (TextView) findViewById(R.id.weather_description);
                TextView degrees = (TextView) findViewById(R.id.degrees);
                ImageView weatherIcon = (ImageView) findViewById(R.id.weather_icon);

                WeatherManHelper.publishWeather(weatherData, weatherDesc, degrees, weatherIcon);
            }

            @Override
            public void onCouldNotFetchWeather() {
                TextView weatherDesc = (TextView) findViewById(R.id.weather_description);
                TextView degrees = (TextView) findViewById(R.id.degrees);
                WeatherManHelper.publishWeatherError(weatherDesc, degrees);
            }

        };
    }

    private void publishWeatherError(TextView weatherDesc, TextView degrees) {
        weatherDesc.setText(getString(R.string.could_not_figure_out_weather));
        weatherDesc.setTextSize(12);
        degrees.setText(getString(R.string.degrees_unknown));
        if (MRGlobalSettingsFragment.shouldUseSillyTemperatureScale(MRApp.appContext)) {
            degrees.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_farenheit, 0);
        } else {
            degrees.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celsius, 0);
        }
    }

    private void publishWeather(WeatherData weatherData, TextView weatherDesc, TextView degrees, ImageView weatherIcon) {
        if (weatherData.weather.size() >= 1) {
            int drawableResId = weatherData.convertOpenWeatherIconIdToResourceIconId(weatherData.weather.get(0).icon);
            weatherIcon.setImageResource(drawableResId);
            weatherDesc.setText(getString(R.string.weather_in, weatherData.name, weatherData.weather.get(0).description));
        } else {
            weatherIcon.setImageResource(R.drawable.weather_default);
            weatherDesc.setText(getString(R.string.weather_in_unknown, weatherData.name));
            weatherDesc.setTextSize(12);
        }
        degrees.setText(WeatherData.getPreferedTemperatureScalePrintable(weatherData.main.tempKelvin));
        if (MRGlobalSettingsFragment.shouldUseSillyTemperatureScale(MRApp.appContext)) {
            degrees.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_farenheit, 0);
        } else {
            degrees.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celsius, 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bitmaps are freed when the activity is destroyed, after the base class has released its
        // wake lock.
        grainView.destroyBitmaps();
        moonScene.destroyBitmaps();
    }

    private void animateGrainOut() {

        ObjectAnimator alpha = ObjectAnimator.ofFloat(grainView, ImageView.ALPHA, 1f, 0f);
        alpha.setDuration(1000);
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After the 1000 ms fade reaches alpha 0, the view is set to GONE so it no longer
                // draws.
                grainView.setVisibility(View.GONE);
            }
        }
        );
        alpha.start();
    }

    private void finishDelayed() {
        // Uses the shared handler, so onPause's removeCallbacks removes only fadeRunnable and not
        // this finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    private void animateInRecursive() {
        ViewGroup container = (ViewGroup) findViewById(R.id.good_morning);
        container.setVisibility(View.VISIBLE);
        // Children start one after another: with three children, their slides begin at 500, 580
        // and 660 ms.
        long startDelay = 500;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Each child is first placed a full moon-scene height below its place, so nothing
            // flashes in place before its delay ends.
            child.setTranslationY(moonScene.getHeight());
            ObjectAnimator anim = ObjectAnimator.ofFloat(child,
                    View.TRANSLATION_Y, moonScene.getHeight(), 0);
            anim.setDuration(1300);
            anim.setStartDelay(startDelay);
            anim.setInterpolator(new QuintOut());
            anim.start();
            startDelay += 80;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one cycle at once instead of waiting 1300 ms, and that cycle schedules the next.
        fadeRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(fadeRunnable);
    }

    private void runFadeAnims() {
        handler.postDelayed(fadeRunnable, 1300);
    }

    private void startAnimatingTip(int text, int arrow_id1, int arrow_id2, int startDelay) {
        // The second arrow starts 100 ms after the first, which gives a chasing effect.
        animateView(findViewById(arrow_id1), startDelay + 100);
        animateView(findViewById(arrow_id2), startDelay + 200);
    }

    private void animateView(View viewById, int startDelay) {
        // Each cycle restarts at alpha 1 and fades to 0.4 over 1000 ms, which is shorter than the
        // 1300 ms period.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(viewById, ImageView.ALPHA, 1f, .4f);
        alpha.setDuration(1000);
        alpha.setStartDelay(startDelay);
        alpha.start();
    }

}
