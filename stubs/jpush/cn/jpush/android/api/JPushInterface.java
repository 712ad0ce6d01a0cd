// Stand-in for the JPush Android SDK (not served): keeps the alias in memory; no push service, no network.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private static boolean debugMode;
    private static String alias;

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Sequence is ignored; JPush reports the result to its receiver under it.
     */
    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        alias = null;
    }
}
