/*
 * Turn-off screen for one step of an alarm sequence, built on a scanner-capable base class and the
 * same moon-scene layout. Snooze is disabled on the moon scene. A turn-off gesture either opens
 * the scanner, when the step's method is SCAN, or calls turnOffAlarmStep at once. The end screen
 * is played in onAlarmActuallyTurnedOff, an override of the base hook, which shows a circle burst,
 * restores the moon scene after a scan and staggers in the good-morning block. Weather is fetched
 * with one retry, and an intent flag can stop the alarm one second after creation.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.activities.alarmlife.AlarmScannerActionBaseActivity;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.material.disablealarm.circular.CircleBurstView;
import net.dalmetia.mr2.material.weather.WeatherData;
import net.dalmetia.mr2.material.weather.WeatherFetcher;

import no.velmetia.transition.interpolator.QuintOut;

public class TurnOffAlarmSequenceActivity extends AlarmScannerActionBaseActivity {
    private MoonScene moonScene;
    private GrainView grainView;
    private TextView alarmName;
    private String alarmDescription;
    private Handler handler = new Handler();
    WeatherFetcher weatherFetcher;
    /**
     * Limits retries to one: the first failure starts a new fetch, and the second shows the error.
     */
    boolean hasRetriedWeatherFetch = false;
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
        // A black window background shows behind the layout while it is covered or hidden during
        // the scanner transition.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.material_activity_turn_off_alarm);
        weatherFetcher = new WeatherFetcher();
        weatherFetcher.fetch(this, createWeatherListener());

        moonScene = (MoonScene) findViewById(R.id.moonscene);
        grainView = (GrainView) findViewById(R.id.grain);
        moonScene.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Writes whatever alarmDescription holds at this point; a description stored later through
        // setAlarmStepDescription does not reach the view.
        setAlarmDescription();


        moonScene.setOnAlarmInteractionListener(new MoonScene.OnAlarmInteractionListener() {
            @Override
            public void onAlarmTurnedOff() {
                // For SCAN, the turn-off step runs only after the circular-out animation ends;
                // other methods turn the step off immediately.
                if(getTurnOffMethod() == AlarmSequenceItemData.TurnOffMethod.SCAN) {
                    enterAnimateScanner();
                }else{
                    turnOffAlarmStep();
                }
            }

            @Override
            public void onSnooze() {

            }
        });

        moonScene.setSnoozeView(findViewById(R.id.snooze_tip));
        // Makes the moon scene ignore snooze, so the empty onSnooze above is not expected to
        // matter.
        moonScene.setSupportsSnooze(false);
        moonScene.setTurnOffView(findViewById(R.id.turn_off_tip));

        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAlarmExitAction();
            }
        });

        // Posting on moonScene with a one-second delay runs the check after the view is attached
        // and the screen has started.
        moonScene.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the intent asks for an automatic stop, the alarm is turned off and the end
                // action is launched without any gesture.
                boolean flicButtonStop = getIntent().getBooleanExtra(FLIC_BUTTON_AUTO_STOP, false);
                if(flicButtonStop){
                    turnOffAlarm();
                    makeFlicButtonLuanchAlarmEndAction();

                }
            }
        }, 1000L);

    }

    private void setAlarmDescription() {
        alarmName = (TextView) findViewById(R.id.alarm_name);
        alarmName.setText(alarmDescription);
    }

    private void animateAlarmNameOut() {
        alarmName.animate().translationY(200 * getResources().getDisplayMetrics().density).setDuration(300).start();
    }

    private void enterAnimateScanner() {

        animateGrainOut();
        animateAlarmNameOut();
        // The scanner is revealed only after the moon scene has finished its circular exit, so the
        // two views never animate at the same time.
        moonScene.doCircularOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                turnOffAlarmStep();
                moonScene.hideView();
                // The scanner starts transparent and fades to full opacity over 250 ms, after a
                // 200 ms delay.
                scannerView.setAlpha(0);
                scannerView.animate().setStartDelay(200).alpha(1).setDuration(250).start();
            }
        });
    }

    @Override
    protected void onAlarmActuallyTurnedOff() {
        moonScene.turnOffAlarm();
        animateToEndScreen();
        // The burst view is added to the activity's content root, so it draws above the whole
        // layout.
        ViewGroup group = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        group.addView(new CircleBurstView(this));
        moonScene.turnOffAlarm();
        if(getTurnOffMethod() == AlarmSequenceItemData.TurnOffMethod.SCAN){
            // After 1500 ms the scanner view is detached from its parent and the moon scene is
            // shown again, so the end screen plays over the moon.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) scannerView.getParent()).removeView(scannerView);
                    moonScene.setVisibility(View.VISIBLE);
                }
            }, 1500);
        }
        animateInRecursive();
    }

    @Override
    protected void setAlarmStepDescription(String description) {
        // Stores the step's description for setAlarmStepDescription's later display in
        // setAlarmDescription().
        alarmDescription = description;
    }


    private void animateToEndScreen() {
        animateGrainOut();
        animateAlarmNameOut();
        moonScene.showBrightCouds();
        findViewById(R.id.to_tipText).setVisibility(View.GONE);
        findViewById(R.id.to_arr1).setVisibility(View.GONE);
        findViewById(R.id.to_arr2).setVisibility(View.GONE);
    }


    @Override
    public void onDestroy() {
        // Bitmaps are freed before the base class's onDestroy runs.
        grainView.destroyBitmaps();
        moonScene.destroyBitmaps();
        super.onDestroy();
    }

    private void animateGrainOut() {

        ObjectAnimator alpha = ObjectAnimator.ofFloat(grainView, ImageView.ALPHA, 1f, 0f);
        alpha.setDuration(1000);
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                grainView.setVisibility(View.GONE);
            }
        }
        );
        alpha.start();
    }

    private void finishDelayed() {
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
        // Starts at 2200 ms so the burst and the cloud change play before the text arrives.
        long startDelay = 2200;

        // Scale runs from -2 to 1, so each child starts mirrored at twice its size, passes through
        // zero and settles at normal size.
        float startscale = -2;
        float endscale =  1;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // A hardware layer per child keeps the combined slide and scale animation cheap to
            // redraw.
            child.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            child.setTranslationY(moonScene.getHeight());
            ObjectAnimator anim = ObjectAnimator.ofFloat(child,
                    View.TRANSLATION_Y, moonScene.getHeight(), 0);
            anim.setDuration(1200);
            anim.setStartDelay(startDelay);
            anim.setInterpolator(new QuintOut());
            anim.start();
            // The delay is raised before the scale animators are built, so each child's scaling
            // starts 60 ms after its slide: child 0 slides at 2200 ms and scales at 2260 ms.
            startDelay += 60;

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(child,
                    View.SCALE_X, startscale, endscale);
            scaleX.setDuration(1200);
            scaleX.setStartDelay(startDelay);
            scaleX.setInterpolator(new QuintOut());
            scaleX.start();


            ObjectAnimator scaleY = ObjectAnimator.ofFloat(child,
                    View.SCALE_Y, startscale, endscale);
            scaleY.setDuration(1200);
            scaleY.setStartDelay(startDelay);
            scaleY.setInterpolator(new QuintOut());
            scaleY.start();



        }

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
                if (!hasRetriedWeatherFetch) {
                    // A fresh fetcher and listener are used for the retry, and the same listener
                    // logic decides again on failure.
                    weatherFetcher = new WeatherFetcher();
                    weatherFetcher.fetch(TurnOffAlarmSequenceActivity.this, createWeatherListener());
                    hasRetriedWeatherFetch = true;
                } else {
                    displayWeatherFetchError();
                }
            }

        };
    }

    private void displayWeatherFetchError() {
        TextView weatherDesc = (TextView) findViewById(R.id.weather_description);
        TextView degrees = (TextView) findViewById(R.id.degrees);
        WeatherManHelper.publishWeatherError( weatherDesc, degrees);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts the arrow fade loop at once on resume; each cycle posts the next 1300 ms later on
        // the shared handler.
        fadeRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the fade loop while the screen is not visible.
        handler.removeCallbacks(fadeRunnable);
    }

    private void runFadeAnims() {
        handler.postDelayed(fadeRunnable, 1300);
    }

    private void startAnimatingTip(int text, int arrow_id1, int arrow_id2, int startDelay) {
        // The arrows fade 100 ms and 200 ms after the given delay, so the second follows the
        // first.
        animateView(findViewById(arrow_id1), startDelay + 100);
        animateView(findViewById(arrow_id2), startDelay + 200);
    }

    private void animateView(View viewById, int startDelay) {
        // Each fade restarts from alpha 1 down to 0.4 over 1000 ms, which leaves 300 ms before the
        // next cycle restarts it.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(viewById, ImageView.ALPHA, 1f, .4f);
        alpha.setDuration(1000);
        alpha.setStartDelay(startDelay);
        alpha.start();
    }

}
