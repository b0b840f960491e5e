/*
 * Tests the weather panel of the turn-off screen against a local WeatherServer built from a
 * two-row table. Each test stores that server's URL in the global settings before any fetch.
 * showWeather builds the screen and polls the main looper until the description changes, and the
 * tests then read the description, degrees and icon views. A given location picks the nearer table
 * row, and with no location the screen shows its unknown texts. One test drives WeatherFetcher
 * directly to check that reusing one fetcher still gets each request answered.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.material.weather.WeatherData;
import net.dalmetia.mr2.material.weather.WeatherFetcher;
import net.dalmetia.mr2.material.weather.WeatherRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The turn-off screen's weather, from the last known location and the weather service. */
@RunWith(RobolectricTestRunner.class)
public class TurnOffScreenWeatherTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each row starts with city, country code, latitude and longitude. The test that sits near
     * 60.1, 6.0 expects the Bergen row, which is far nearer than Madrid at 40.42, -3.70. The
     * Bergen row carries the 280.15 and 10d values that the first test checks.
     */
    private final WeatherServer server = new WeatherServer(WeatherServer.readTable(new StringReader(
            "Bergen;NO;60.39;5.32;500;Rain;light rain;10d;280.15;279.15;281.15;1008;5.1;200;90;1700000000\n"
            + "Madrid;ES;40.42;-3.70;802;Clouds;scattered clouds;03d;291.15;289.15;293.15;1016;3.1;270;40;1700000000\n")));
    private Activity activity;

    /**
     * Java lets instance field initialisers throw a checked exception only when every constructor
     * declares it, which this constructor does.
     */
    public TurnOffScreenWeatherTest() throws Exception {
    }

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        // commit writes synchronously, so the URL returned by server.start is in the settings
        // before the screen or fetcher reads it.
        app.getSharedPreferences("MR_GLOBAL_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString(WeatherRequest.WEATHER_SERVICE_URL, server.start(0)).commit();
    }

    @After
    public void stopTheService() {
        // Releases the server started for this test before the next test starts its own.
        server.stop();
    }

    private void showWeather() throws Exception {
        // Only create is driven, and the tests rely on the weather request being made during it.
        activity = Robolectric.buildActivity(TurnOffAlarmSequenceActivityHugeAss.class).create().get();
        // The text shown before any answer is remembered, so the loop below can tell when it
        // changes.
        String waiting = text(R.id.weather_description);
        // Volley works on its own threads and delivers on the main looper.
        for (int i = 0; i < 100 && text(R.id.weather_description).equals(waiting); i++) {
            // There are up to 100 rounds of idle plus a 50 ms sleep, so the wait ends after about
            // 5 seconds even if no answer comes. In that case the assertions see the waiting text
            // and fail.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNearestObservationInTheChosenScale() throws Exception {
        // Selects the silly scale, which the degrees assertion below expects to be Fahrenheit.
        MRGlobalSettingsFragment.setShouldUseSillyTemperatureScale(app, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.1);
        here.setLongitude(6.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        showWeather();

        assertEquals(MRApp.appContext.getString(R.string.weather_in, "Bergen", "light rain"),
                text(R.id.weather_description));
        // Worked: 280.15 K minus 273.15 is 7 °C, and 7 × 9/5 + 32 = 44.6, shown with one decimal.
        assertEquals("44.6", text(R.id.degrees)); // 280.15 K in Fahrenheit
        ImageView icon = (ImageView) activity.findViewById(R.id.weather_icon);
        // The icon code 10d from the Bergen row must map to the drawable w10d.
        assertEquals(R.drawable.w10d, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondFetchWithTheSameFetcherIsAnsweredToo() {
        // A one-element array is used because the anonymous listener can only change a captured
        // local through a final reference.
        final int[] answers = new int[1];
        WeatherFetcher.FetchedWeatherForCurrentLocationListener listener = new WeatherFetcher.FetchedWeatherForCurrentLocationListener() {
            @Override
            public void onWeatherFetchedForCurrentLocation(WeatherData weatherData) {
                answers[0]++;
            }

            // Both callbacks count, so success and failure alike are an answer; only the number of
            // answers is checked.
            @Override
            public void onCouldNotFetchWeather() {
                answers[0]++;
            }
        };
        WeatherFetcher fetcher = new WeatherFetcher();
        fetcher.fetch(app, listener);
        // Runs whatever the first fetch posted to the main looper before the same fetcher is used
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        fetcher.fetch(app, listener);
        shadowOf(Looper.getMainLooper()).idle();

        // One answer per fetch; a fetcher that stopped answering after its first use would leave
        // this at 1.
        assertEquals(2, answers[0]);
    }

    @Test
    public void withoutALocationTellsTheWeatherIsUnknown() throws Exception {
        // No last known location is set in this test, so the screen has no place to look up.
        showWeather();

        assertEquals(MRApp.appContext.getString(R.string.could_not_figure_out_weather),
                text(R.id.weather_description));
        assertEquals(MRApp.appContext.getString(R.string.degrees_unknown), text(R.id.degrees));
    }
}
