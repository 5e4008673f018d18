// Stand-in for the Yandex Metrica analytics SDK, which is not rebuilt here: it sends nothing anywhere.
// It only hands the install-referrer broadcast to the receivers that the app registers.
package com.yandex.metrica;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class YandexMetrica {

    private static Context context;

    public static void activate(Context context, String apiKey) {
        YandexMetrica.context = context;
    }

    /**
     * This is empty here, whereas the SDK then tracks activity sessions itself.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static void registerReferrerBroadcastReceivers(BroadcastReceiver... receivers) {
        for (BroadcastReceiver receiver : receivers)
            context.registerReceiver(receiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
    }
}
