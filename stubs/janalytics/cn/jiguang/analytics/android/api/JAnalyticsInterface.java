// Stand-in for the JAnalytics SDK (not served): keeps events and page visits in memory; no network.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JAnalyticsInterface {

    private static boolean debugMode;
    private static final List<String> events = new ArrayList<>();
    private static final Map<String, Long> pageStarts = new HashMap<>();

    /**
     * Does nothing in this stub, unlike the JAnalytics SDK, which sets up its reporting here.
     */
    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void onPageStart(Context context, String page) {
        pageStarts.put(page, SystemClock.elapsedRealtime());
    }

    /** Records the page visit with its length in milliseconds. */
    public static synchronized void onPageEnd(Context context, String page) {
        Long start = pageStarts.remove(page);
        if (start != null) events.add("page " + page + " " + (SystemClock.elapsedRealtime() - start) + "ms");
    }

    public static synchronized void onEvent(Context context, Event event) {
        events.add(event.toString());
    }
}
