/*
 * Tests the re-engagement path and AdLog under Robolectric. Before each test a local AdServer is
 * started and its address is written into the app's meta-data under
 * AdController.SERVER_ADDRESS_KEY; after each test the server is stopped. reEngage starts
 * ReEngagementService with a zone id, then builds the activity the service asked for. That
 * activity shows a progress dialog first and then the ad dialog once the background fetch returns,
 * so tests idle the main looper until the second dialog appears or the activity finishes.
 */
package com.calsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class ReEngagementTest {

    private Application app;
    private AdServer server;

    @Before
    public void startAdServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        Bundle metaData = new Bundle();
        metaData.putString(AdController.SERVER_ADDRESS_KEY, server.address());
        // Writes straight into Robolectric's package info, which is where AdController's
        // getApplicationInfo(GET_META_DATA) call reads the address from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void stopAdServer() {
        server.stop();
    }

    /** Starts the service with the zone id as Android would, then the activity it asked for. */
    private ReEngagementActivity reEngage(String zoneId) {
        // The service reads the zone id under the key AdWakeLock.decode returns.
        Intent start = new Intent(app, ReEngagementService.class).putExtra(AdWakeLock.decode(""), zoneId);
        Robolectric.buildService(ReEngagementService.class, start).create().startCommand(0, 1);
        // Robolectric only records the started activity, so it is built here from the recorded
        // intent.
        Intent asked = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ReEngagementActivity.class, asked).setup().get();
    }

    @Test
    public void theServiceStartsTheActivityThatShowsTheZonesAd() throws Exception {
        ReEngagementActivity activity = reEngage("zone-7");
        // The first dialog shown is the progress dialog, which is up before the fetch finishes.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);

        // The service leaves a true boolean in the preferences file named by AdWakeLock.decode,
        // under the key from AdDefines.decode.
        assertTrue(app.getSharedPreferences(AdWakeLock.decode(""), Context.MODE_PRIVATE).getBoolean(AdDefines.decode(""), false));
        // The fetch runs on an AsyncTask, so the main looper is idled until the ad dialog, the
        // second one shown, appears.
        assertTrue(MainLooper.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2));
        Dialog ad = ShadowDialog.getShownDialogs().get(1);
        WebView page = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // The server echoes the zone, so finding "zone-7" shows the zone id reached the request.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("zone-7"));
        assertFalse(progress.isShowing());
        // The activity stays open while the ad is on screen and finishes only after the ad dialog
        // is dismissed.
        assertFalse(activity.isFinishing());

        ad.dismiss();
        assertTrue(MainLooper.idleUntil(activity::isFinishing));
    }

    @Test
    public void aZoneTheServerDoesNotKnowOrNoServerFinishesTheActivity() throws Exception {
        // An empty zone id requests the bare server address, and the server's answer makes the
        // activity finish.
        ReEngagementActivity notFound = reEngage("");
        assertTrue(MainLooper.idleUntil(notFound::isFinishing));

        // With the server down the connection fails, AdController's catch yields no page, and the
        // activity finishes with its progress dialog gone.
        server.stop();
        ReEngagementActivity noServer = reEngage("zone-7");
        assertTrue(MainLooper.idleUntil(noServer::isFinishing));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anIntentWithNoExtrasStartsNothing() {
        // Without the zone-id extra the service starts no activity.
        Robolectric.buildService(ReEngagementService.class, new Intent(app, ReEngagementService.class)).create().startCommand(0, 1);

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void adLogSendsEachLineWithThePreTextOnlyWhileEnabled() {
        List<String> lines = new ArrayList<String>();
        // Each AdLog line arrives as a message on the main looper, with its text inside the
        // message's data bundle.
        AdLog.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                lines.add(msg.getData().getString(""));
            }
        });
        AdLog.setPreText("> ");
        // While disabled, "hidden" never reaches the handler.
        AdLog.enableLog(false);
        AdLog.d("tag", "hidden");
        AdLog.enableLog(true);
        AdLog.d("tag", "d");
        AdLog.i("tag", "i");
        AdLog.v("tag", "v");
        AdLog.w("tag", "w");
        AdLog.e("tag", "e");
        // The stack trace arrives as one line that starts with the pre-text and the exception's
        // toString.
        AdLog.printStackTrace("tag", new Exception("boom"));
        AdLog.enableLog(false);
        // The handler sits on the main looper, so idling it delivers the queued lines.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("> d", "> i", "> v", "> w", "> e"), lines.subList(0, 5));
        assertTrue(lines.get(5).startsWith("> java.lang.Exception: boom"));
        // Exactly six lines arrive: five levels in call order plus the stack trace, and nothing
        // from while logging was off.
        assertEquals(6, lines.size());
    }
}
