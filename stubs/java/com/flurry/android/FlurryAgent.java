// Stand-in for Flurry analytics (FlurryAgent): prints what it is given instead of sending it.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
        System.out.println("FlurryAgent setLogEnabled " + enabled);
    }

    public static void init(Context context, String apiKey) {
        System.out.println("FlurryAgent init " + apiKey);
    }

    /**
     * Starts no session, while real Flurry times a session from this call until onEndSession.
     */
    public static void onStartSession(Context context) {
        System.out.println("FlurryAgent onStartSession");
    }

    public static void onEndSession(Context context) {
        System.out.println("FlurryAgent onEndSession");
    }

    public static void logEvent(String event, Map<String, String> params) {
        System.out.println("FlurryAgent logEvent " + event + " " + params);
    }
}
