package com.renrenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The URL field of the server line; test 170 expects the app to load it with "Native"
     * appended.
     */
    static final String WEB_URL = "http://127.0.0.1:" + StandInServer.PORT + "/web?ref=";
    /**
     * Tests AND the decor's visibility with this mask, so only these three flags must be set and
     * others may be present.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * A fresh controller per test; tests that need a chosen server answer ignore it and let open
     * build its own.
     */
    final ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
    /**
     * Set by open and stopped after each test.
     */
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * The port is fixed, so any earlier server is stopped before binding again. The attribution
     * stub is a process-wide singleton, so its key is cleared here or a key from an earlier launch
     * would pass the null check at 188.
     */
    Main open(String line, String country) throws Exception {
        stopServer();
        AppsFlyerLib.getInstance().startedKey = null;
        server = StandInServer.start(line, country);
        return Launch.open(Robolectric.buildActivity(Main.class));
    }

    /**
     * Advances the paused main looper's clock by the given time, running every task and animation
     * frame due within it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The game screen counts only when no web view was made and the game layout is inflated.
     */
    static boolean isGame(Main main) {
        return main.web == null && main.findViewById(R.id.game) != null;
    }

    @Test
    public void offlineOpensTheGameAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, create alone already shows the game, and the progress dialog
        // never appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = controller.create().get();
        assertTrue(isGame(main));
        assertFalse(main.pd.isShowing());
    }

    @Test
    public void listedCountryOpensTheWebScreenAndDevFlagStartsAttribution() throws Exception {
        // The lower-case country "fr" is expected to match the upper-case list "DE,FR".
        Main main = open("1;1;DE,FR;" + WEB_URL, "fr");
        assertEquals(WEB_URL + "Native", main.web.getUrl());
        assertEquals(main.getString(R.string.dev_key), AppsFlyerLib.getInstance().startedKey);
        assertEquals(IMMERSIVE, main.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

        // Links open in the view, back goes back in its history (the host's WebView keeps no history of its own).
        ShadowWebView page = shadowOf(main.web);
        // The host's WebView keeps no history, so each page is pushed by hand to give back
        // something to return to.
        page.pushEntryToHistory(main.web.getUrl());
        // Returning false with the URL changed means the app loads the link in its own view rather
        // than handing it out.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(main.web, WEB_URL + "next"));
        assertEquals(WEB_URL + "next", main.web.getUrl());
        page.pushEntryToHistory(WEB_URL + "next");
        // With history present, back returns one page and does not finish the activity.
        main.onBackPressed();
        assertEquals(WEB_URL + "Native", main.web.getUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void otherAnswersOpenTheGame() throws Exception {
        // Cases in order: country not listed, first field 0, a one-field line, and a line without
        // a URL field; each must fall back to the game.
        assertTrue(isGame(open("1;0;DE,FR;" + WEB_URL, "US")));
        assertNull(AppsFlyerLib.getInstance().startedKey);
        assertTrue(isGame(open("0;0;DE;" + WEB_URL, "DE")));
        assertTrue(isGame(open("1", "DE")));
        assertTrue(isGame(open("1;0;DE", "DE")));
    }

    @Test
    public void backDuringStartUpKeepsWaitingForTheServer() throws Exception {
        // A bound socket that never accepts lets the app's requests connect but get no answer, so
        // start-up stays pending until the socket closes.
        try (ServerSocket silent = new ServerSocket(StandInServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            Main main = controller.setup().get();
            // Back on the progress dialog must not dismiss it while the requests are outstanding.
            main.pd.onBackPressed();
            assertTrue(main.pd.isShowing());
        }
    }

    @Test
    public void gameScreenShowsCashBetAndPulsingButton() throws Exception {
        Main main = Launch.open(controller);
        assertTrue(isGame(main));
        assertEquals("Cash: 100", Launch.text(main, R.id.txtCash));
        assertEquals("Bet: 5", Launch.text(main, R.id.txtBet));
        assertEquals("Play", Launch.text(main, R.id.btnStart));
        // Each child of the pulse set must target the start button and repeat forever.
        for (Animator pulse : main.animButton.getChildAnimations()) {
            assertSame(main.btnStart, ((ObjectAnimator) pulse).getTarget());
            assertEquals(ValueAnimator.INFINITE, shadowOf((ValueAnimator) pulse).getActualRepeatCount());
        }
        assertEquals("CooperBlack.otf", shadowOf(main.btnStart.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mp).getState());
        assertTrue(main.mp.isLooping());

        // Destroying the activity must release the music player, which leaves it in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
    }

    @Test
    public void focusBuildsFiveReelsSizedToTheItemsWidth() throws Exception {
        Main main = Launch.open(controller);
        ViewGroup items = main.findViewById(R.id.items);
        assertEquals(View.VISIBLE, main.findViewById(R.id.game).getVisibility());
        // Each of the five reels contributes eight child views, while the items list keeps six per
        // reel.
        assertEquals(5 * (1 + 6 + 1), items.getChildCount());
        // For example, a 1000 px wide row at density 1 gives floor((1000 - 12) / 5) = 197.
        assertEquals((int) Math.floor((items.getWidth() - main.DpToPx(4 * 3f)) / 5), main.itemSize);
        assertTrue(main.itemSize > 0);
        for (List<?> reel : main.items)
            assertEquals(6, reel.size());
    }

    @Test
    public void spinStartsAndStopsReelsOneByOne() throws Exception {
        Main main = Launch.open(controller);
        // A spin takes the bet of 5 from 100 up front and hides the button while the reels speed
        // up.
        main.btnStart.performClick();
        assertEquals("Cash: 95", Launch.text(main, R.id.txtCash));
        assertEquals(View.GONE, main.btnStart.getVisibility());

        // After three seconds every reel is at full speed and the button comes back as "Stop".
        idle(3000);
        assertEquals(View.VISIBLE, main.btnStart.getVisibility());
        assertEquals("Stop", main.btnStart.getText().toString());
        for (float speed : main.speeds)
            assertEquals(main.maxSpeed, speed, 0);

        main.btnStart.performClick();
        assertEquals(View.GONE, main.btnStart.getVisibility());
        // Reels stop one after another; thirty seconds is enough for all of them to reach speed 0
        // and clear action.
        idle(30000);
        assertEquals("", main.action);
        for (float speed : main.speeds)
            assertEquals(0, speed, 0);
        assertEquals(View.VISIBLE, main.btnStart.getVisibility());
        assertEquals("Play", main.btnStart.getText().toString());
        // Any winnings are a whole multiple of win, zero included.
        assertEquals(0, (main.cash - 95) % main.win);
        assertEquals("Cash: " + main.cash, Launch.text(main, R.id.txtCash));
    }

    /**
     * checkResult reads index 1 of each reel's list as the centre row, so these tags decide the
     * payout.
     */
    void setCentreRow(Main main, int... tags) {
        for (int j = 0; j < tags.length; j++)
            main.items.get(j).get(1).setTag(tags[j]);
    }

    @Test
    public void centreRowPaysEachEqualNeighbouringPair() throws Exception {
        Main main = Launch.open(controller);
        // No two neighbours match, so cash stays at 100, no win animation is made, and the button
        // pulses again.
        setCentreRow(main, 0, 1, 2, 3, 4);
        main.checkResult();
        assertEquals(100, main.cash);
        assertNull(main.animWin);
        assertEquals(View.VISIBLE, main.btnStart.getVisibility());
        assertTrue(main.animButton.isRunning());

        // Two equal neighbouring pairs raise cash from 100 to 120.
        setCentreRow(main, 5, 5, 5, 3, 4);
        main.checkResult();
        assertEquals(120, main.cash);
        assertTrue(main.animWin.isRunning());
        // The cash text is updated only once the win animation has run, hence the idle before
        // checking it.
        idle(1500);
        assertEquals("Cash: 120", Launch.text(main, R.id.txtCash));
    }

    @Test
    public void cashBelowTheBetShowsErrorAndDoesNotSpin() throws Exception {
        Main main = Launch.open(controller);
        // Cash of 3 is below the bet of 5, so the click must only show the error toast.
        main.cash = 3;
        main.btnStart.performClick();
        assertEquals(main.getString(R.string.error_cash), ShadowToast.getTextOfLatestToast());
        assertEquals("", main.action);
        assertEquals(3, main.cash);
    }

    @Test
    public void secondBackWithinASecondCloses() throws Exception {
        Main main = Launch.open(controller);
        // The clock moves on two seconds before the first press; the second press follows with no
        // time passing, inside the one-second window.
        idle(2000);
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tenthMenuKeyShowsTheReferrer() throws Exception {
        Main main = Launch.open(controller);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("referrer", "utm_source=ads").commit();
        // Nine presses show nothing; the count reaches its trigger only on the tenth.
        for (int i = 0; i < 9; i++)
            main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(0, ShadowToast.shownToastCount());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("utm_source=ads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundFollowsTheScreen() throws Exception {
        Main main = Launch.open(controller);
        // The sound pool's played list is private, so it is read by reflection; it is live, so
        // later sizes reflect new plays.
        List<?> played = ReflectionHelpers.getField(shadowOf(main.sndpool), "playedSounds");
        assertEquals(0.2f, shadowOf(main.mp).getLeftVolume(), 0);
        main.btnStart.performClick();
        assertEquals(1, played.size());

        // Pausing silences the music, and a spin made while paused must add no sound.
        controller.pause();
        assertEquals(0f, shadowOf(main.mp).getLeftVolume(), 0);
        idle(3000);
        main.btnStart.performClick();
        idle(30000);
        assertEquals("", main.action);
        assertEquals(1, played.size());

        // Resuming restores the music volume to 0.2.
        controller.resume();
        assertEquals(0.2f, shadowOf(main.mp).getLeftVolume(), 0);
    }

    @Test
    public void systemUiChangesKeepTheGameFullScreen() throws Exception {
        Main main = Launch.open(controller);
        View decor = main.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags and dispatching the change to the game view must make the app set
        // immersive mode again.
        decor.setSystemUiVisibility(0);
        main.findViewById(R.id.game).dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }
}
