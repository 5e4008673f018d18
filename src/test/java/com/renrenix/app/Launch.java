package com.renrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: opens the app in Robolectric, its host, as the launcher icon does, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws InterruptedException {
        Main main = open(Robolectric.buildActivity(Main.class));
        // A set web view means the web screen was chosen; otherwise the game screen's views are
        // read.
        if (main.web != null)
            System.out.println("Web screen: " + main.web.getUrl());
        else
            System.out.println("Game screen: " + text(main, R.id.txtCash) + " | " + text(main, R.id.txtBet)
                    + " | button " + text(main, R.id.btnStart) + " | "
                    + ((ViewGroup) main.findViewById(R.id.items)).getChildCount() + " reel views");
    }

    // Starts the activity, runs the main looper until the start-up requests have answered (the progress dialog
    // holds the focus until then), and gives the window focus as the system does once the screen shows.
    static Main open(ActivityController<Main> controller) throws InterruptedException {
        // The host's media player plays any source it is handed, as a ten-minute track (each simulated loop
        // of a short one costs the host more time than the last).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Main main = controller.setup().get();
        // This runs at most 500 rounds of 10 ms, about five seconds of sleep, and ends as soon as
        // either screen exists.
        for (int i = 0; i < 500 && main.findViewById(R.id.game) == null && main.web == null; i++) {
            // The answers come on other threads in real time, which idling the looper alone does
            // not wait for.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
