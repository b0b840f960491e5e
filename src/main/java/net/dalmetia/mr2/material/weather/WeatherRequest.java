/*
 * Volley GET request for the current weather at a location, turned into WeatherData by Gson. The
 * URL is built once in the constructor from a stored service address, the coordinates and the
 * app's language string. Volley parses the body off the main thread and hands the result to the
 * success listener.
 */
package net.dalmetia.mr2.material.weather;

import android.content.Context;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;

public class WeatherRequest extends Request<WeatherData> {
    /** Setting (in the MR_GLOBAL_SETTINGS preferences) holding the weather service's address. */
    public static final String WEATHER_SERVICE_URL = "weather_service_url";

    private final Gson gson = new Gson();
    private Response.Listener<WeatherData> listener;

    public WeatherRequest(Location currentLocation,
                          Response.Listener<WeatherData> listener,
                          Response.ErrorListener errorListener) {
        // The URL has to exist before super runs, which is why a static builder computes it.
        super(Method.GET, getWeatherUrl(currentLocation), errorListener);
        this.listener = listener;
    }

    /**
     * The stored address needs no trailing slash since the path starts with one; lat 48.2 and lon
     * 16.37 give ".../data/2.5/weather?lat=48.2&lon=16.37", followed by the app id and lang
     * parameters.
     */
    private static String getWeatherUrl(Location currentLocation) {
        String lang = "&lang=" + MRApp.appContext.getString(R.string.openweathermap_org_language);
        return MRApp.appContext.getSharedPreferences("MR_GLOBAL_SETTINGS", Context.MODE_PRIVATE)
                .getString(WEATHER_SERVICE_URL, "http://api.openweathermap.org")
                + "/data/2.5/weather?lat="
                + currentLocation.getLatitude()
                + "&lon="
                + currentLocation.getLongitude()
                + "&APPID=YOUR_OPENWEATHERMAP_APP_ID"
                + lang;
    }

    @Override
    protected void deliverResponse(WeatherData weatherData) {
        // Volley calls this on the main thread with the parsed value, unless the request was
        // cancelled first.
        listener.onResponse(weatherData);
    }

    @Override
    protected Response<WeatherData> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            // Decodes the raw bytes with the charset taken from the response headers.
            String json = new String(
                    networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            WeatherData weatherData = gson.fromJson(json, WeatherData.class);
            // The response's cache headers decide how long Volley may serve this result from its
            // cache.
            return Response.success(weatherData, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
