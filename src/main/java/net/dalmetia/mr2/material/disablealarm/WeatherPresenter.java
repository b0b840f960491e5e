/*
 * Fetches weather for the current location once init is called and shows it in the activity's
 * weather views through WeatherManHelper. On a failed fetch it starts one fresh fetch with a new
 * listener before it falls back to the error texts. The views are looked up by id on the activity
 * at each callback, so they must exist in its layout by then.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.weather.WeatherData;
import net.dalmetia.mr2.material.weather.WeatherFetcher;

public class WeatherPresenter {

    private Activity activity;
    private WeatherFetcher weatherFetcher;
    /**
     * Set only after the first retry has been started and never cleared, so once it is set every
     * later failure shows the error texts.
     */
    boolean hasRetriedWeatherFetch = false;

    public WeatherPresenter(Activity activity) {
        this.activity = activity;
    }


    /**
     * A new listener is built for each fetch, and all of them share this presenter's retry flag
     * and views.
     */
    private WeatherFetcher.FetchedWeatherForCurrentLocationListener createWeatherListener() {
        return new WeatherFetcher.FetchedWeatherForCurrentLocationListener() {
            @Override
            public void onCouldNotFetchWeather() {
                // Retry once before showing the error
                if (!hasRetriedWeatherFetch) {
                    // The retry uses a new WeatherFetcher and replaces the field, so the presenter
                    // holds only the latest fetcher.
                    weatherFetcher = new WeatherFetcher();
                    weatherFetcher.fetch(activity, createWeatherListener());
                    hasRetriedWeatherFetch = true;
                } else {
                    displayWeatherFetchError();
                }
            }

            @Override
            public void onWeatherFetchedForCurrentLocation(WeatherData weatherData) {
                WeatherManHelper.publishWeather(weatherData,
                        (TextView) activity.findViewById(R.id.weather_description),
                        (TextView) activity.findViewById(R.id.degrees),
                        (ImageView) activity.findViewById(R.id.weather_icon));
            }
        };
    }

    private void displayWeatherFetchError() {
        WeatherManHelper.publishWeatherError(
                (TextView) activity.findViewById(R.id.weather_description),
                (TextView) activity.findViewById(R.id.degrees));
    }

    /**
     * Starts the first fetch; until one of the listener's callbacks runs, the weather views keep
     * their layout contents.
     */
    public void init() {
        weatherFetcher = new WeatherFetcher();
        weatherFetcher.fetch(activity, createWeatherListener());
    }
}
