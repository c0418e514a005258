/*
 * Prints a walk-through of all three plug-ins as a game's scripts would drive them, with
 * Robolectric playing Unity's and Android's part; it asserts nothing. One run shares one game
 * activity, one LanvatiaLight and one log. printUnity clears that log, so each section prints only
 * what reached Unity since the previous section. Sections run in order: Appnext without and then
 * with a current activity; LanvatiaLight init, load, interstitial, back, stickee and market;
 * AdLog; and re-engagement against a local AdServer, first running and then stopped.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;
import com.appnext.appnextinterstitial.unity.AppnextVideoPlugin;
import com.calsalin.AdController;
import com.calsalin.AdLog;
import com.calsalin.AdWakeLock;
import com.calsalin.ReEngagementActivity;
import com.calsalin.ReEngagementService;
import com.lanvatia.plugin.unity.light.LanvatiaLight;
import com.lanvatia.plugin.unity.light.MCInterstitialActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.MainLooper;
import support.UnityLog;

/**
 * The start: does Unity's and Android's part under Robolectric, calls the plug-ins as a game's
 * scripts would, and prints what reaches Unity. It asserts nothing; run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static void printUnity() {
        // UnityLog.take clears every tag, including "appnext" and "LanvatiaLight", not only
        // Unity's.
        for (String message : UnityLog.take()) {
            System.out.println("  to Unity: " + message);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== Appnext, with no current activity in Unity");
        // currentActivity is assigned only afterwards, so this show is refused and leaves one
        // "appnext" log line, which is printed next.
        AppnextVideoPlugin.showInterstitial("placement-1", 0);
        System.out.println("  logged: " + ShadowLog.getLogsForTag("appnext").get(0).msg);
        UnityPlayer.currentActivity = game;

        System.out.println("== Appnext: callbacks, settings, cache, show, click, close");
        // Callbacks are registered before caching, so the load event reaches Unity.
        AppnextVideoPlugin.setOnAdLoadedCallback();
        AppnextVideoPlugin.setOnAdClosedCallback();
        AppnextVideoPlugin.setOnAdErrorCallback();
        AppnextVideoPlugin.setOnAdClickedCallback();
        AppnextVideoPlugin.setOnVideoEndedCallback();
        AppnextVideoPlugin.setCategories("Action");
        AppnextVideoPlugin.setPostback("level=3");
        AppnextVideoPlugin.setMute(true);
        AppnextVideoPlugin.setTitle("Try this game");
        AppnextVideoPlugin.setButtonText("Install");
        AppnextVideoPlugin.setButtonColor("#2E7D32");
        AppnextVideoPlugin.setSkipText("Skip");
        AppnextVideoPlugin.cacheInterstitial("placement-1", 0);
        AppnextVideoPlugin.showInterstitial("placement-1", 0);
        ViewGroup ad = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Each child of the ad layout is a TextView: title, button, then skip.
        for (int i = 0; i < ad.getChildCount(); i++) {
            System.out.println("  ad shows: " + ((android.widget.TextView) ad.getChildAt(i)).getText());
        }
        ad.getChildAt(1).performClick();
        ad.getChildAt(2).performClick();
        // The close is posted to the main looper, so it is idled until the dialog goes away.
        MainLooper.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // An empty placement id sends an error event and shows nothing.
        AppnextVideoPlugin.showInterstitial("", 0);
        printUnity();

        System.out.println("== LanvatiaLight: init, listener, load, isReady");
        LanvatiaLight light = new LanvatiaLight();
        light.setGameObjectForCallback("MobileCoreListener");
        light.init("dev-hash", 0, LanvatiaLight.INTERSTITIAL, LanvatiaLight.STICKEEZ);
        // The second init adds targeting (female, age 30, range 25-35) and a third unit; both
        // inits' log lines print below.
        light.init("dev-hash", 0, LanvatiaLight.GENDER_FEMALE, 30, 25, 35,
                LanvatiaLight.INTERSTITIAL, LanvatiaLight.STICKEEZ, LanvatiaLight.DIRECT_TO_MARKET);
        // Extraction runs in the background, so the looper is idled until the preloader directory
        // exists.
        MainLooper.idleUntil(() -> new File(app.getFilesDir(), "preloader").exists());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanvatiaLight")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("  extracted: " + Arrays.toString(new File(app.getFilesDir(), "preloader").list()));
        // Set before the loads, so each loadAdUnit's AD_UNIT_READY reaches Unity.
        light.setAdUnitEventListener();
        light.loadAdUnit(LanvatiaLight.INTERSTITIAL, new String[] { "main_menu" });
        light.loadAdUnit(LanvatiaLight.STICKEEZ, new String[] { "main_menu", "game_over" });
        light.loadAdUnit(LanvatiaLight.DIRECT_TO_MARKET, new String[0]);
        System.out.println("  isReady(interstitial): " + light.isReady(LanvatiaLight.INTERSTITIAL, "main_menu"));
        printUnity();

        System.out.println("== LanvatiaLight: interstitial, then back from Unity's thread");
        light.showInterstitialWithTrigger("main_menu");
        ActivityController<MCInterstitialActivity> shown =
                Robolectric.buildActivity(MCInterstitialActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        final boolean[] closed = new boolean[1];
        // Back is pressed from a thread other than main, as Unity's thread would press it.
        Thread unityThread = new Thread(() -> closed[0] = light.onBackPressed());
        unityThread.start();
        MainLooper.idleUntil(() -> !unityThread.isAlive());
        System.out.println("  onBackPressed: " + closed[0] + ", interstitial activity finished: " + shown.get().isFinishing());
        printUnity();

        System.out.println("== LanvatiaLight: stickee and market");
        // STICKEEZ was loaded above, so it shows.
        light.showStickee("main_menu");
        light.setStickeezPosition(LanvatiaLight.STICKEEZ_POSITION_BOTTOM_RIGHT);
        System.out.println("  showing: " + light.isStickeeShowing() + ", offers: " + light.isStickeeShowingOffers());
        light.hideStickee();
        System.out.println("  after hide, showing: " + light.isStickeeShowing());
        // DIRECT_TO_MARKET was loaded above, so the market event is sent with its trigger.
        light.directToMarket("game_over");
        printUnity();

        System.out.println("== com.calsalin: AdLog");
        // Logging is enabled before the handler is set and the lines are sent.
        AdLog.enableLog(true);
        AdLog.setPreText("[example] ");
        AdLog.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("  handler got: " + msg.getData().getString(""));
            }
        });
        AdLog.d("example", "debug line");
        AdLog.i("example", "info line");
        AdLog.v("example", "verbose line");
        AdLog.w("example", "warning line");
        AdLog.e("example", "error line");
        // The condition holds at once, but idleUntil still idles the looper once, which delivers
        // the handler's lines.
        MainLooper.idleUntil(() -> true);

        System.out.println("== com.calsalin: re-engagement, with the ad server's stand-in");
        AdServer server = AdServer.start();
        Bundle metaData = new Bundle();
        metaData.putString(AdController.SERVER_ADDRESS_KEY, server.address());
        // Same meta-data setup as ReEngagementTest, so AdController finds the local server's
        // address.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        reEngage(app, "zone-42");
        server.stop();
        System.out.println("== com.calsalin: re-engagement, with the ad server stopped");
        // With the server stopped the fetch fails, and the activity finishes without an ad dialog.
        reEngage(app, "zone-42");
    }

    private static void reEngage(Application app, String zoneId) throws InterruptedException {
        Intent start = new Intent(app, ReEngagementService.class).putExtra(AdWakeLock.decode(""), zoneId);
        Robolectric.buildService(ReEngagementService.class, start).create().startCommand(0, 1);
        Intent asked = shadowOf(app).getNextStartedActivity();
        System.out.println("  service asked for: " + asked.getComponent().getClassName());
        // Counting dialogs first makes the progress dialog index shown and the ad's shown + 1,
        // whatever earlier sections left behind.
        int shown = ShadowDialog.getShownDialogs().size();
        ReEngagementActivity activity = Robolectric.buildActivity(ReEngagementActivity.class, asked).setup().get();
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        // Waits for either outcome: the ad dialog appears or the activity finishes after a failed
        // fetch.
        MainLooper.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown + 1 || activity.isFinishing());
        if (ShadowDialog.getShownDialogs().size() > shown + 1) {
            Dialog ad = ShadowDialog.getShownDialogs().get(shown + 1);
            WebView page = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("  ad page: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
            System.out.println("  progress dialog dismissed on load: " + !progress.isShowing());
            // Dismissing the ad is what lets the activity finish.
            ad.dismiss();
            MainLooper.idleUntil(activity::isFinishing);
        }
        System.out.println("  progress dialog dismissed: " + !progress.isShowing() + ", activity finished: " + activity.isFinishing());
    }
}
