/*
 * Fetches a zone's ad page over HTTP and shows it in a full-screen dialog, or starts
 * ReEngagementActivity for the zone. loadAd runs a LoadAdTask. Its doInBackground reads the server
 * address from the app's manifest meta-data, requests address plus zone id, and returns the UTF-8
 * body, or null on any failure. Its onPostExecute runs on the UI thread and either reports the
 * failure or loads the page into a WebView inside a Dialog. The optional listener hears
 * onAdFailed, onAdLoaded and onAdClosed, and every call to it is guarded against null.
 */
package com.calsalin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a zone's ad from the ad server and shows it. The server's address is the app's
 * manifest meta-data under SERVER_ADDRESS_KEY; the zone id is appended to it.
 */
public class AdController {
    /**
     * The zone id is concatenated directly onto this value, so the value must end where the zone
     * id begins: a value ending in "/ad/" with zone "zone-7" requests ".../ad/zone-7".
     */
    public static final String SERVER_ADDRESS_KEY = "com.calsalin.AD_SERVER_ADDRESS";

    /**
     * Used for the package-manager lookup, for building the WebView and Dialog, and for
     * startActivity.
     */
    private final Context context;
    private final String zoneId;
    /**
     * May be null; each callback below checks for null before calling.
     */
    private final AdListener listener;

    /**
     * Without a listener, failures, loads and closes go unreported.
     */
    public AdController(Context context, String zoneId) {
        this(context, zoneId, null);
    }

    public AdController(Context context, String zoneId, AdListener listener) {
        this.context = context;
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public static String decode(String s) {
        return s;
    }

    /**
     * Start the activity that shows the re-engagement ad for this zone
     */
    public void loadReEngagement() {
        Intent intent = new Intent(context, ReEngagementActivity.class);
        // Needed because startActivity from a context that is not an Activity, such as a service
        // or the application, requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ReEngagementActivity must read the zone id back under the same extra key that
        // AdJSInterface.decode returns here.
        intent.putExtra(AdJSInterface.decode(""), zoneId);
        context.startActivity(intent);
    }

    /**
     * Ask the ad server for the zone's ad off the UI thread, then show it
     */
    public void loadAd() {
        // A fresh task is needed on each call because an AsyncTask instance can be executed only
        // once.
        new LoadAdTask().execute();
    }

    /**
     * Fetches the ad page; a null result means the ad failed.
     */
    class LoadAdTask extends AsyncTask<Void, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute as the page's base URL; AsyncTask
         * orders the two steps, so the write is visible there.
         */
        private String address;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // metaData is null when the app declares no meta-data; a missing package throws
                // and lands in the catch below.
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                address = metaData == null ? null : metaData.getString(SERVER_ADDRESS_KEY);
                // A missing or empty address fails the ad without touching the network.
                if (address == null || address.isEmpty()) {
                    return null;
                }
                // An empty zone id requests the bare address.
                HttpURLConnection connection = (HttpURLConnection) new URL(address + zoneId).openConnection();
                try {
                    // getResponseCode opens the connection; any status other than 200 counts as a
                    // failed ad.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                    while ((read = in.read(buffer)) != -1) {
                        page.write(buffer, 0, read);
                    }
                    in.close();
                    // An empty body is treated like an error, so a 200 with no content still fails
                    // the ad.
                    return page.size() > 0 ? page.toString("UTF-8") : null;
                } finally {
                    // Runs on every path, including the early return for a non-200 status.
                    connection.disconnect();
                }
            } catch (Exception e) {
                AdLog.printStackTrace("", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String page) {
            // A null page means no dialog is built, only onAdFailed is sent.
            if (page == null) {
                if (listener != null) {
                    listener.onAdFailed();
                }
                return;
            }
            WebView webView = new WebView(context);
            // Using the server address as base URL makes relative links in the page resolve
            // against the ad server.
            webView.loadDataWithBaseURL(address, page, "text/html", "UTF-8", null);
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            // Fires for every way the dialog goes away, whether dismiss() or the back key, so
            // onAdClosed follows each shown ad.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
            dialog.show();
            // onAdLoaded is sent after show(), so a listener already sees the dialog on screen.
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }
}
