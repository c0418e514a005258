/*
 * Tests LanvatiaLight, the Unity-facing wrapper over MobileCore, under Robolectric. Each test
 * makes a resumed activity UnityPlayer.currentActivity and a LanvatiaLight whose callbacks go to
 * GameObject "Listener". UnityLog.take reads and clears what reached Unity. After each test,
 * MobileCore's static hide methods run and its event listener is cleared, so no showing ad or
 * listener carries into the next test. Most tests call init, then loadAdUnit before the ad shows,
 * because showing an unloaded unit reports it as not ready.
 */
package com.lanvatia.plugin.unity.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import support.MainLooper;
import support.UnityLog;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaLightTest {

    /**
     * The preloader is copied while this flag is true (its default when unset) and cleared only
     * after a successful extraction.
     */
    private static final String FLAG = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

    private Activity game;
    private LanvatiaLight light;

    private boolean needToCopy() {
        // Reads the flag from the "com.lanvatia.plugin.unity" preferences with true as default,
        // matching an install that has not copied yet.
        return game.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE).getBoolean(FLAG, true);
    }

    /** Runs the activity that LanvatiaLight asked for, as Android would. */
    private MCInterstitialActivity startAskedActivity() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Only create() runs, which is enough to see whether the activity finishes itself at once.
        return Robolectric.buildActivity(MCInterstitialActivity.class, intent).create().get();
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        light = new LanvatiaLight();
        light.setGameObjectForCallback("Listener");
    }

    @After
    public void closeAds() {
        MobileCore.hideInterstitial();
        MobileCore.hideStickee();
        MobileCore.setAdUnitEventListener(null);
    }

    @Test
    public void initTakesTheUnitsAndExtractsThePreloaderOnce() throws Exception {
        light.init("hash", 0, "AD_UNIT_INTERSTITIAL", "unknown", "");
        // The test expects the lowercase name to load the unit declared as "AD_UNIT_INTERSTITIAL"
        // in init.
        light.loadAdUnit("ad_unit_interstitial", null);
        light.loadAdUnit(LanvatiaLight.STICKEEZ, null);

        assertTrue(light.isReady(LanvatiaLight.INTERSTITIAL, null));
        // STICKEEZ was loaded but not passed to init, so it is not ready.
        assertFalse(light.isReady(LanvatiaLight.STICKEEZ, null));
        assertFalse(light.isReady("unknown", null));
        // Extraction runs off the main thread, so the looper is idled until the flag clears.
        assertTrue(MainLooper.idleUntil(() -> !needToCopy()));
        assertEquals("[placeholder.txt]", java.util.Arrays.toString(new File(game.getFilesDir(), "preloader").list()));
    }

    @Test
    public void aFailedPreloaderCopyLeavesTheFlagSet() throws Exception {
        // A directory where preloader.zip is expected makes the copy fail.
        new File(game.getFilesDir(), "preloader.zip").mkdirs();

        light.init("hash", 0, LanvatiaLight.INTERSTITIAL);
        // With no condition to wait on, a fixed sleep gives the background copy time to fail.
        Thread.sleep(300);

        assertTrue(needToCopy());
        assertFalse(new File(game.getFilesDir(), "preloader").exists());
    }

    @Test
    public void userPropertiesFollowTheirRules() {
        light.init("hash", 0, LanvatiaLight.INTERSTITIAL);
        light.init("hash", 0, LanvatiaLight.GENDER_MALE, 30, 18, -1, LanvatiaLight.INTERSTITIAL);
        light.init("hash", 0, LanvatiaLight.GENDER_FEMALE, -1, 18, 24, LanvatiaLight.INTERSTITIAL);
        // Gender code 7 is none of the known constants and the test expects it logged as BOTH.
        light.init("hash", 0, 7, -1, -1, -1, LanvatiaLight.INTERSTITIAL);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LanvatiaLight");
        assertTrue(logs.get(0).msg.endsWith("mUserProperties=null"));
        // Given age 30 with only a lower bound of 18, the range is logged as -1--1.
        assertTrue(logs.get(1).msg.endsWith("age=30 range=-1--1 gender=MALE"));
        // With no age and both bounds given, the 18-24 range is kept.
        assertTrue(logs.get(2).msg.endsWith("age=-1 range=18-24 gender=FEMALE"));
        assertTrue(logs.get(3).msg.endsWith("age=-1 range=-1--1 gender=BOTH"));
    }

    @Test
    public void adUnitEventsReachTheGameObjectWithTheirTriggers() {
        // The listener must be set before loadAdUnit, or no AD_UNIT_READY events reach Unity.
        light.setAdUnitEventListener();
        light.init("hash", 0, LanvatiaLight.INTERSTITIAL, LanvatiaLight.DIRECT_TO_MARKET);
        light.loadAdUnit(LanvatiaLight.INTERSTITIAL, new String[] { "main_menu", "GAME_OVER", "nope" });
        light.loadAdUnit(LanvatiaLight.DIRECT_TO_MARKET, new String[0]);
        light.loadAdUnit("unknown", new String[] { "main_menu" });
        light.directToMarket("game_over");

        // Events go out as OnRawEvent(UNIT+EVENT+TRIGGERS) with triggers uppercased: "nope" is
        // dropped, an empty trigger list leaves a trailing "+", and the unit never passed to init
        // sends nothing.
        assertEquals(List.of("Listener.OnRawEvent(INTERSTITIAL+AD_UNIT_READY+MAIN_MENU+GAME_OVER)",
                "Listener.OnRawEvent(DIRECT_TO_MARKET+AD_UNIT_READY+)",
                "Listener.OnRawEvent(DIRECT_TO_MARKET+AD_UNIT_SHOW+GAME_OVER)"), UnityLog.take());
    }

    @Test
    public void showInterstitialStartsTheActivityThatShowsIt() {
        light.init("hash", 0, LanvatiaLight.INTERSTITIAL);
        light.showInterstitial();
        // Before the unit is loaded, the activity still starts, finishes at once and reports
        // INTERSTITIAL_NOT_READY.
        MCInterstitialActivity notReady = startAskedActivity();
        assertTrue(notReady.isFinishing());
        assertEquals(List.of("Listener.OnConfirmation(INTERSTITIAL_NOT_READY)"), UnityLog.take());

        light.loadAdUnit(LanvatiaLight.INTERSTITIAL, null);
        light.showInterstitialWithTrigger("main_menu");
        MCInterstitialActivity shown = startAskedActivity();
        // Once loaded, the activity stays open and nothing is sent until a result arrives.
        assertFalse(shown.isFinishing());
        assertTrue(UnityLog.take().isEmpty());
    }

    @Test
    public void eachResultFinishesTheActivityButAlreadyShowingWithOrWithoutAGameObject() {
        light.init("hash", 0, LanvatiaLight.INTERSTITIAL);
        light.loadAdUnit(LanvatiaLight.INTERSTITIAL, null);
        // A null GameObject checks that results still finish the activity when nobody in Unity
        // listens.
        for (String name : new String[] { "Listener", null }) {
            light.setGameObjectForCallback(name);
            for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) {
                light.showInterstitial();
                MCInterstitialActivity activity = startAskedActivity();
                // Clears whatever the show sent, so only the confirmation is checked below.
                UnityLog.take();

                activity.onConfirmation(null, type);

                // The type name as message shows which result broke the rule that every type
                // except INTERSTITIAL_ALREADY_SHOWING finishes the activity.
                assertEquals(type.toString(), type != CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING, activity.isFinishing());
                assertEquals(name == null ? List.of() : List.of("Listener.OnConfirmation(" + type + ")"), UnityLog.take());
            }
        }
    }

    @Test
    public void backFromUnitysThreadClosesAShowingInterstitial() throws Exception {
        light.init("hash", 0, LanvatiaLight.INTERSTITIAL);
        light.loadAdUnit(LanvatiaLight.INTERSTITIAL, null);
        light.showInterstitial();
        MCInterstitialActivity shown = startAskedActivity();

        // From a non-main thread, onBackPressed returns true, finishes the showing interstitial
        // and sends INTERSTITIAL_BACK; a second press finds nothing showing and returns false.
        assertTrue(pressBackFromUnitysThread());
        assertTrue(shown.isFinishing());
        assertEquals(List.of("Listener.OnConfirmation(INTERSTITIAL_BACK)"), UnityLog.take());
        assertFalse(pressBackFromUnitysThread());
    }

    private boolean pressBackFromUnitysThread() throws Exception {
        // A one-element array lets the lambda hand its result back to this thread.
        final boolean[] handled = new boolean[1];
        Thread unityThread = new Thread(() -> handled[0] = light.onBackPressed());
        unityThread.start();
        // The main looper is idled while the thread is alive, so work it posts to the main thread
        // can run.
        MainLooper.idleUntil(() -> !unityThread.isAlive());
        return handled[0];
    }

    @Test
    public void stickeeShowsHidesAndKeepsItsPositionForUnknownCodes() {
        light.init("hash", 0, LanvatiaLight.STICKEEZ);
        // Before STICKEEZ is loaded, showStickee leaves nothing showing.
        light.showStickee("main_menu");
        assertFalse(light.isStickeeShowing());

        light.loadAdUnit(LanvatiaLight.STICKEEZ, null);
        light.showStickee("main_menu");
        light.setStickeezPosition(LanvatiaLight.STICKEEZ_POSITION_BOTTOM_RIGHT);
        // 16 is not a known position code, so the bottom-right position set just before is kept.
        light.setStickeezPosition(16);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The stickee is added as the last child of the activity's content view.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(content.getChildCount() - 1).getLayoutParams();
        assertTrue(light.isStickeeShowing());
        assertFalse(light.isStickeeShowingOffers());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);

        light.hideStickee();
        assertFalse(light.isStickeeShowing());
    }

    @Test
    public void zipFileToInternalMemoryExtractsIntoADirectoryNamedAfterTheZip() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("levels/one.txt"));
            out.write("level one".getBytes("UTF-8"));
        }

        // The archive is extracted into a directory named after the zip without ".zip", keeping
        // entry paths, so "levels/one.txt" lands under "pack/levels".
        assertTrue(LanvatiaLight.zipFileToInternalMemory(dir.getPath(), zip));
        assertEquals("level one", new String(Files.readAllBytes(new File(dir, "pack/levels/one.txt").toPath()), "UTF-8"));
        // A zip that does not exist makes the method return false.
        assertFalse(LanvatiaLight.zipFileToInternalMemory(dir.getPath(), new File(dir, "missing.zip")));
    }
}
