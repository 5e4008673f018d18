/*
 * Checks that an install-referrer broadcast sent to the app ends up in the default shared
 * preferences as the decoded referrer, cut at its first parameter.
 */
package com.renrenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void installReferrerBroadcastStoresTheFirstParameter() {
        Application app = RuntimeEnvironment.getApplication();
        // The percent-encoded extra holds two parameters; the assertion below expects only the
        // first, decoded, to be stored.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26x%3D1"));
        // Broadcasts are delivered through the paused main looper, so without idling the receiver
        // has not run and the preference is still null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=ads", PreferenceManager.getDefaultSharedPreferences(app).getString("referrer", null));
    }
}
