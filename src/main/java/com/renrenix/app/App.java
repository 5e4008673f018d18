package com.renrenix.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.yandex.metrica.YandexMetrica;

public class App extends Application {

    //Preferences
    SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        //Yandex.Metrica
        YandexMetrica.activate(getApplicationContext(), getString(R.string.YandexMetricaKey));
        YandexMetrica.enableActivityAutoTracking(this);

        //Receiver
        YandexMetrica.registerReferrerBroadcastReceivers(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String referrer = Uri.decode(intent.getStringExtra("referrer"));
                if (referrer != null) {
                    if (referrer.contains("&"))
                        referrer = referrer.split("&")[0];
                    sp.edit().putString("referrer", referrer).commit();
                }
            }
        });
    }

}
