/*
 * Sets up process-wide services when the application starts and exposes them through static
 * fields: the Volley backend, the analytics tracker, FlicManager and crash reporting. It also
 * gives crash reports a random user id, which is made once and kept in private preferences so that
 * later launches reuse it.
 */
package net.dalmetia.mr2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.selrera.lib.FlicManager;

import java.util.Random;

public class MRApp extends Application {
    public static final String TAG = "MR2";
    public static final String CRASHALYTICS_UID = "crashalytics_uid";
    public static Context appContext;

    public static VolleyBackend volleyBackend;
    public static Tracker ganalytics;

    public static VolleyBackend getVolleyBackend() {
        return volleyBackend;
    }

    public static Tracker getGanalytics() {
        return ganalytics;
    }

    /**
     * Returns an empty string until initCrashalyticsUID has stored an id.
     */
    public static String getCrashalyticsUid(Context p_context) {
        SharedPreferences prefs = p_context.getSharedPreferences(CRASHALYTICS_UID, MODE_PRIVATE);
        return prefs.getString(CRASHALYTICS_UID, "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        volleyBackend = VolleyBackend.initService(this);

        FlicManager.init(getApplicationContext());


        ganalytics = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

        // Crashalytics
        Fabric.with(this, new Crashlytics());
        initCrashalyticsUID();


    }

    private void initCrashalyticsUID() {
        SharedPreferences prefs = getSharedPreferences(CRASHALYTICS_UID, MODE_PRIVATE);
        String uid = prefs.getString(CRASHALYTICS_UID, "");
        // The id is made only when the key is absent. commit writes synchronously, so the value is
        // saved before the identifier is set. For example, nextLong returning -42 gives "uid_-42".
        if (!prefs.contains(CRASHALYTICS_UID)) {
            uid = "uid_" + new Random().nextLong();
            prefs.edit().putString(CRASHALYTICS_UID, uid).commit();
        }
        Crashlytics.setUserIdentifier(uid);
    }
}
