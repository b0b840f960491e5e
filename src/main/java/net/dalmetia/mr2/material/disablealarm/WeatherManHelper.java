/*
 * Fills a weather card's description text, temperature text and icon from fetched weather data, or
 * fills it with fixed "unknown" texts when the data is missing or fetching failed. Both methods
 * read strings through the app-wide context in MRApp.appContext and finish by putting a Fahrenheit
 * or Celsius drawable at the right end of the degrees text, picked from the global settings.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.widget.ImageView;
import android.widget.TextView;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.material.weather.WeatherData;

public class WeatherManHelper {

    public static void publishWeather(WeatherData weatherData,
                                      TextView descriptionTextView,
                                      TextView degreesTextView,
                                      ImageView weatherClimateImageView) {

        // The icon and the description need at least one weather entry, and only the first one is
        // ever used; without it the default icon is shown with the smaller 12sp text.
        if (weatherData == null
                || weatherData.weather == null
                || weatherData.weather.size() < 1) {
            weatherClimateImageView.setImageResource(R.drawable.weather_default);

            // When weatherData itself is null an empty string fills the place name, but a non-null
            // object with no weather entries still passes its own name.
            descriptionTextView.setText(MRApp.appContext.getString(R.string.weather_in_unknown,
                    weatherData == null ? "" : weatherData.name));
            descriptionTextView.setTextSize(12);
        } else {
            weatherClimateImageView.setImageResource(
                    weatherData.convertOpenWeatherIconIdToResourceIconId(
                            weatherData.weather.get(0).icon));
            descriptionTextView.setText(MRApp.appContext.getString(R.string.weather_in,
                    weatherData.name, weatherData.weather.get(0).description));
        }

        // The degrees text is only written when a Kelvin temperature is present, so otherwise it
        // keeps whatever it showed before.
        if (weatherData != null
                && weatherData.main != null
                && weatherData.main.tempKelvin != null) {
            degreesTextView.setText(WeatherData.getPreferedTemperatureScalePrintable(weatherData.main.tempKelvin.doubleValue()));
        }

        // The unit drawable follows the setting even when no temperature was written, so a stale
        // or empty number still gets a unit icon.
        if (MRGlobalSettingsFragment.shouldUseSillyTemperatureScale(MRApp.appContext)) {
            degreesTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_farenheit, 0);
        } else {
            degreesTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celsius, 0);
        }
    }

    /**
     * Needs no weather data and sets the fixed error and unknown-degrees strings, then the same
     * setting-driven unit icon as publishWeather.
     */
    public static void publishWeatherError(TextView descriptionTextView, TextView degreesTextView) {
        descriptionTextView.setText(MRApp.appContext.getString(R.string.could_not_figure_out_weather));
        descriptionTextView.setTextSize(12);
        degreesTextView.setText(MRApp.appContext.getString(R.string.degrees_unknown));

        if (MRGlobalSettingsFragment.shouldUseSillyTemperatureScale(MRApp.appContext)) {
            degreesTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_farenheit, 0);
        } else {
            degreesTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celsius, 0);
        }
    }
}
