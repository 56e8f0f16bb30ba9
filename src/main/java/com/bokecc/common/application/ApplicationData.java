package com.bokecc.common.application;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application for the SDK code that needs a context without one at hand (SPUtil's preferences).
 */
public class ApplicationData {
    private static ApplicationData instance;
    private Application application;

    public static synchronized ApplicationData getInstance() {
        if (instance == null) {
            instance = new ApplicationData();
        }
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    /**
     * The application context, or null before init.
     */
    public Context getContext() {
        return application != null ? application.getApplicationContext() : null;
    }
}
