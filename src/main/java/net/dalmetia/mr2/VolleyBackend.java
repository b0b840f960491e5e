package net.dalmetia.mr2;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue. MRApp creates it at start; network code gets it
 * through get().
 */
public class VolleyBackend {
    private static VolleyBackend instance;
    private final RequestQueue requestQueue;

    private VolleyBackend(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyBackend initService(Context context) {
        if (instance == null) {
            instance = new VolleyBackend(context);
        }
        return instance;
    }

    public static VolleyBackend get() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
