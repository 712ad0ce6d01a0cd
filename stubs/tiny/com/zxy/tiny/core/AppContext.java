// Stand-in for Tiny (com.zxy.tiny, not served): how Tiny reaches the Application without an init call.
package com.zxy.tiny.core;

import android.app.Application;

public final class AppContext {

    private static Application application;

    private AppContext() {
    }

    /** The running Application, as the platform's ActivityThread reports it. */
    public static synchronized Application get() {
        if (application == null) {
            try {
                application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("Tiny: no Application found", e);
            }
            if (application == null) throw new IllegalStateException("Tiny: no Application yet");
        }
        return application;
    }
}
