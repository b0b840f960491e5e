/*
 * Finds the device's last known location through Google Play services, then asks the weather
 * service for that spot and reports back through a callback interface. fetch stores the listener
 * and connects a location client built on first use; onConnected reads the location, disconnects
 * and queues a Volley request whose handlers fire later. Every failure path (connection failure,
 * no location, network error) ends in onCouldNotFetchWeather. The listener field is read only when
 * callbacks fire, so the latest fetch's listener also receives results of earlier requests.
 */
package net.dalmetia.mr2.material.weather;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import net.dalmetia.mr2.VolleyBackend;

public class WeatherFetcher implements GoogleApiClient.ConnectionCallbacks
        ,GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient apiClient = null;
    private FetchedWeatherForCurrentLocationListener weatherListener = null;

    public interface FetchedWeatherForCurrentLocationListener {
        void onWeatherFetchedForCurrentLocation(WeatherData weatherData);
        void onCouldNotFetchWeather();
    }

    private void fetchWeatherForLocation(Location location) {
        // Both handlers are built per request but read the shared listener field at callback time,
        // not a copy taken now.
        WeatherRequest request = new WeatherRequest(location, onWeatherFetchedSuccess(), getErrorListener());
        // Tagging with this fetcher lets its pending requests be picked out in the queue, for
        // example with RequestQueue.cancelAll(tag).
        request.setTag(this);
        VolleyBackend.get().getRequestQueue().add(request);
    }

    private Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("MR2", "could not get weather from weather service: " + volleyError.getMessage());
                tellAboutNotAbleToFetchWeather();
            }
        };
    }

    private Response.Listener<WeatherData> onWeatherFetchedSuccess() {
        return new Response.Listener<WeatherData>() {
            @Override
            public void onResponse(WeatherData weatherData) {
                if(weatherListener != null) {
                    weatherListener.onWeatherFetchedForCurrentLocation(weatherData);
                }
            }
        };
    }

    private void tellAboutNotAbleToFetchWeather() {
        if(weatherListener != null) {
            weatherListener.onCouldNotFetchWeather();
        }
    }

    /**
     * The client is built once and reused; it is connected only when not already connected, and
     * onConnected disconnects it again, so each later fetch leads to a fresh connection and
     * location read.
     */
    public void fetch(Context context, FetchedWeatherForCurrentLocationListener listener) {
        this.weatherListener = listener;
        if(apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if(!apiClient.isConnected())
            apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // Disconnected once read, so the next fetch connects again and hears back.
        apiClient.disconnect();
        // getLastLocation can return null, for example when no fix is cached, and that is reported
        // as a failure instead of sending a request.
        if(lastLocation != null) {
            fetchWeatherForLocation(lastLocation);
        } else {
            Log.d("MR2", "could not get location for weather service");
            tellAboutNotAbleToFetchWeather();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("MR2", "google services connection failed: " + connectionResult.toString());
        // Reported just like a missing location or a network error, so callers see a single
        // failure callback.
        tellAboutNotAbleToFetchWeather();
    }
}
