/*
 * Models the current-weather JSON that Gson fills in. Nested classes mirror its objects, and
 * annotated fields rename keys that are not valid or wanted Java names. Static helpers turn Kelvin
 * into Celsius or Fahrenheit, choosing by a global setting. Each instance builds an
 * icon-code-to-drawable lookup in its no-argument constructor, which Gson runs, so parsed objects
 * carry a ready lookup.
 */
package net.dalmetia.mr2.material.weather;

import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;

public class WeatherData {
    /**
     * Boxed types let any key the response omits stay null; unboxing one without a check throws.
     */
    public Long dt;
    public String name;
    public Clouds clouds;
    public Wind wind;
    public Sys sys;
    public List<Weather> weather;
    public Main main;
    public Rain rain;

    private HashMap<String, Integer> iconResourceIdMap = new HashMap<>();

    public WeatherData() {
        createIconResourceMap();
    }

    public static class Rain {
        /**
         * Renamed because a Java field cannot be called 3h.
         */
        @SerializedName("3h")
        public Double threeHourForcast;
    }

    public static class Sys {
        public String country;
    }

    public static class Clouds {
        public Integer all;
    }

    public static class Wind {
        public Double deg;
        public Double speed;
    }

    public static class Main {
        @SerializedName("temp_max")
        public Double tempMaxKelvin;
        @SerializedName("temp_min")
        public Double tempMinKelvin;
        public Double grnd_level;
        public Double pressure;
        public Double sea_level;
        @SerializedName("temp")
        public Double tempKelvin;
    }

    public static class Weather {
        public String main;
        public String description;
        public String icon;
        public Integer id;
    }

    public static double convertKelvinToCelsius(double degrees) {
        return degrees - 273.15;
    }

    /**
     * Fahrenheit conversion; 293.15 K gives 20 °C, times 1.8 is 36, plus 32 is 68.
     */
    public static double convertKelvinToSillyAmericanStandard(double degrees) {
        return ((degrees - 273.15) * 1.8) + 32;
    }

    /**
     * Takes Kelvin and returns the number without a unit, in the default locale's format with at
     * most one fraction digit and trailing zeros dropped, so 293.15 K prints "20" or "68"; the
     * setting is read through the app-wide context on every call.
     */
    public static String getPreferedTemperatureScalePrintable(double degrees) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);
        if (MRGlobalSettingsFragment.shouldUseSillyTemperatureScale(MRApp.appContext)) {
            return numberFormat.format(convertKelvinToSillyAmericanStandard(degrees));
        }
        return numberFormat.format(convertKelvinToCelsius(degrees));
    }

    /**
     * Keys are service icon codes plus ".png", with day (d) and night (n) variants mapped to
     * separate drawables.
     */
    private void createIconResourceMap() {
        iconResourceIdMap = new HashMap<>();
        iconResourceIdMap.put("01d.png", R.drawable.w01d);
        iconResourceIdMap.put("01n.png", R.drawable.w01n);
        iconResourceIdMap.put("02d.png", R.drawable.w02d);
        iconResourceIdMap.put("02n.png", R.drawable.w02n);
        iconResourceIdMap.put("03d.png", R.drawable.w03d);
        iconResourceIdMap.put("03n.png", R.drawable.w03n);
        iconResourceIdMap.put("04d.png", R.drawable.w04d);
        iconResourceIdMap.put("04n.png", R.drawable.w04n);
        iconResourceIdMap.put("09d.png", R.drawable.w09d);
        iconResourceIdMap.put("09n.png", R.drawable.w09n);
        iconResourceIdMap.put("10d.png", R.drawable.w10d);
        iconResourceIdMap.put("10n.png", R.drawable.w10n);
        iconResourceIdMap.put("11d.png", R.drawable.w11d);
        iconResourceIdMap.put("11n.png", R.drawable.w11n);
        iconResourceIdMap.put("13d.png", R.drawable.w13d);
        iconResourceIdMap.put("13n.png", R.drawable.w13n);
        iconResourceIdMap.put("50d.png", R.drawable.w50d);
        iconResourceIdMap.put("50n.png", R.drawable.w50n);

    }

    /**
     * Appends ".png" to match the keys, so "10d" resolves to w10d; an unknown code, or null (which
     * becomes "null.png"), falls back to the default drawable.
     */
    public int convertOpenWeatherIconIdToResourceIconId(String openWeatherIconId) {
        Integer resourceId = iconResourceIdMap.get(openWeatherIconId + ".png");
        if (resourceId == null) {
            return R.drawable.weather_default;
        }
        return resourceId;
    }

}
