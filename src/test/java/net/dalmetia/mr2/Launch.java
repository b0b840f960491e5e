/*
 * Starts the app's launcher activity under Robolectric from a plain main method, prints its
 * visible view tree to standard output, then clicks the named views one at a time and prints the
 * tree again after each click. main passes its arguments on through the launch.clicks system
 * property, because the JUnit run takes no arguments, and runs Screen as a test so that
 * Robolectric's runner sets up the Android environment. Failure traces go to stderr, and the exit
 * code is 0 only when the run succeeded. Screen.start stores the weather URL, launches, idles the
 * main looper for three seconds, and prints by walking the decor view recursively.
 */
package net.dalmetia.mr2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalmetia.mr2.material.weather.WeatherRequest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts the app as a phone's launcher would, under Robolectric, and prints its screen: every view
 * that is shown, with its id and text. Arguments name view ids to click, in order, before the
 * screen is printed again (for example "charm" adds an alarm); -Dlaunch.clicks=a,b does the same.
 * Run: mvn -q test-compile exec:exec@launch [-Dlaunch.clicks=charm]
 */
public class Launch {

    public static void main(String[] args) {
        // Arguments replace the property only when there are some; with none, a -Dlaunch.clicks
        // given on the command line still applies.
        if (args.length > 0) {
            System.setProperty("launch.clicks", String.join(",", args));
        }
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A nonzero exit code lets a calling script tell that the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void start() throws Exception {
            // The weather URL is committed before the activity is built; -Dweather.url replaces
            // the local default.
            Application app = RuntimeEnvironment.getApplication();
            // The weather service is the stand-in on this machine (stubs/org/openweathermap).
            app.getSharedPreferences("MR_GLOBAL_SETTINGS", Context.MODE_PRIVATE).edit().putString(WeatherRequest.WEATHER_SERVICE_URL,
                    System.getProperty("weather.url", "http://127.0.0.1:8089")).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher activity: " + launch.getComponent().getClassName());
            // The class named by the manifest's launcher entry is loaded by reflection, so this
            // tool follows whatever activity the manifest names; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> activityClass =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // views have their shown state before printing.
            Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
            // Past the delayed first-start overlays (the tutorial comes 1.9 s after the list).
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            print(activity);
            // An unset property splits into one empty string, and "a,,b" yields an empty middle
            // entry; the isEmpty check skips both.
            for (String click : System.getProperty("launch.clicks", "").split(",")) {
                if (click.isEmpty()) {
                    continue;
                }
                // getIdentifier returns 0 when the name is not an id resource of the app's
                // package.
                int id = activity.getResources().getIdentifier(click, "id", app.getPackageName());
                System.out.println("== click " + click);
                activity.findViewById(id).performClick();
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                print(activity);
            }
        }

        private void print(Activity activity) {
            System.out.println("== screen of " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), 0);
        }

        /**
         * isShown is false when this view or any ancestor is not VISIBLE, so returning here drops
         * the whole subtree.
         */
        private void print(View view, int depth) {
            if (!view.isShown()) {
                return;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(view.getClass().getSimpleName());
            // Views with no id carry -1 and are skipped; an id set in code may have no resource
            // entry, and then getResourceEntryName throws Resources.NotFoundException, a
            // RuntimeException, so the raw number is printed instead.
            if (view.getId() > 0) {
                String name;
                try {
                    name = view.getResources().getResourceEntryName(view.getId());
                } catch (RuntimeException noName) {
                    name = Integer.toString(view.getId());
                }
                line.append(" #").append(name);
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // Newlines become spaces so that each view takes exactly one output line.
                line.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Each level adds two spaces of indent; a child of a child of the decor view, at
                // depth 2, prints after four spaces.
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), depth + 1);
                }
            }
        }
    }
}
