/*
 * Tests AppnextVideoPlugin as a Unity script would call it, under Robolectric. Before each test a
 * fresh resumed activity becomes UnityPlayer.currentActivity and all five callbacks are
 * registered. What the plug-in sent to Unity is read with UnityLog.take, which returns lines such
 * as "GameObject.Method(message)" and clears the log for the next check.
 */
package com.appnext.appnextinterstitial.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.MainLooper;
import support.UnityLog;

@RunWith(RobolectricTestRunner.class)
public class AppnextVideoPluginTest {

    /**
     * Each expected line is this GameObject prefix followed by method(message).
     */
    private static final String LISTENER = "appnextVideoAndroidEventListener.";

    @Before
    public void registerCallbacks() {
        // setup() drives the activity to resumed, so the plug-in can show a dialog on it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AppnextVideoPlugin.setOnAdLoadedCallback();
        AppnextVideoPlugin.setOnAdClosedCallback();
        AppnextVideoPlugin.setOnAdErrorCallback();
        AppnextVideoPlugin.setOnAdClickedCallback();
        AppnextVideoPlugin.setOnVideoEndedCallback();
    }

    @Test
    public void showInterstitialShowsTheSettingsAndSendsEachEvent() throws Exception {
        AppnextVideoPlugin.setTitle("Try this game");
        AppnextVideoPlugin.setButtonText("Get it");
        AppnextVideoPlugin.setButtonColor("#2E7D32");
        AppnextVideoPlugin.setSkipText("Later");

        AppnextVideoPlugin.showInterstitial("placement", 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds one layout whose children are title, button and skip text, in
        // that order.
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Try this game", ((TextView) ad.getChildAt(0)).getText().toString());
        assertEquals("Get it", ((TextView) ad.getChildAt(1)).getText().toString());
        // "#2E7D32" carries no alpha, so it parses as fully opaque: 0xFF2E7D32.
        assertEquals(0xFF2E7D32, ((ColorDrawable) ad.getChildAt(1).getBackground()).getColor());
        assertEquals("Later", ((TextView) ad.getChildAt(2)).getText().toString());

        ad.getChildAt(1).performClick();
        ad.getChildAt(2).performClick();
        // The close arrives through the main looper, so it is idled until the dialog stops showing
        // before the events are read.
        MainLooper.idleUntil(() -> !dialog.isShowing());

        // adLoaded comes from the show, adClicked from the button, then videoEnded and adClosed
        // from the skip.
        assertEquals(List.of(LISTENER + "adLoadedEvent()", LISTENER + "adClickedEvent()",
                LISTENER + "videoEndedEvent()", LISTENER + "adClosedEvent()"), UnityLog.take());
    }

    @Test
    public void cacheInterstitialSendsLoaded() {
        AppnextVideoPlugin.cacheInterstitial("placement", 0);

        assertEquals(List.of(LISTENER + "adLoadedEvent()"), UnityLog.take());
    }

    @Test
    public void anEmptyPlacementIdSendsTheErrorAndShowsNothing() {
        AppnextVideoPlugin.cacheInterstitial("", 0);
        AppnextVideoPlugin.showInterstitial("", 0);
        // Both plug-in calls send the "No placement id" error; a direct send with a null message
        // is logged with empty parentheses.
        AppnextVideoPlugin.UnitySendMessage("appnextVideoAndroidEventListener", "adErrorEvent", null);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of(LISTENER + "adErrorEvent(No placement id)", LISTENER + "adErrorEvent(No placement id)",
                LISTENER + "adErrorEvent()"), UnityLog.take());
    }

    @Test
    public void withNoCurrentActivityNothingIsShownAndItIsLogged() {
        UnityPlayer.currentActivity = null;

        AppnextVideoPlugin.showInterstitial("placement", 0);
        AppnextVideoPlugin.cacheInterstitial("placement", 0);

        assertNull(ShadowDialog.getLatestDialog());
        // With no activity, each of the two calls logs once under "appnext" and nothing reaches
        // Unity.
        assertEquals(2, ShadowLog.getLogsForTag("appnext").size());
        assertTrue(UnityLog.take().isEmpty());
    }
}
