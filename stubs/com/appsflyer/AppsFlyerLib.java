// Stand-in for the AppsFlyer attribution SDK, which is not rebuilt here: it tracks nothing.
// It only keeps the key that tracking was started with (null until started).
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String startedKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * This stub ignores the application, which the SDK uses.
     */
    public void startTracking(Application application, String devKey) {
        startedKey = devKey;
    }
}
