/*
 * Shows a progress dialog while an ad controller loads an ad for the zone id taken from the
 * starting intent's extras, then hands control back to the app. The listener dismisses the dialog
 * when the ad loads, closes or fails. On close or failure it looks up this package's launcher
 * activities, starts one and finishes. Any exception during setup is swallowed, which leaves this
 * activity open with no ad.
 */
package com.calsalin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

/**
 * Activity to show the re-engagement ad; resumes the app once the ad is closed or fails to load.
 */
public class ReEngagementActivity extends Activity {
    /**
     * Created in onCreate and dismissed from the listener callbacks; it stays null when there are
     * no extras.
     */
    private ProgressDialog progressDialog;

    /**
     * Start the app's launcher activity and finish this one
     */
    private void startLauncherActivity() {
        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(AdController.decode(""), null);
        launcherIntent.addCategory(AdJSInterface.decode(""));
        launcherIntent.setPackage(getPackageName());

        // setPackage limits the query to this app's own activities.
        List<ResolveInfo> activities = pm.queryIntentActivities(launcherIntent, 0);
        AdLog.i("", AdController.decode("") + activities.size());

        // The last activity that can be loaded is used
        Class mainActivityClass = null;
        // Each loadable class overwrites the previous one, so if two classes load, the later one
        // in list order wins; names that fail Class.forName are skipped.
        for (ResolveInfo currResolveInfo : activities) {
            String mainActivityName = currResolveInfo.activityInfo.name;
            try {
                mainActivityClass = Class.forName(mainActivityName);
            } catch (Exception ignored) {
            }
        }

        // If no class loaded, nothing is started, but the activity still finishes.
        if (mainActivityClass != null) {
            Intent intent = new Intent(this, mainActivityClass);
            startActivity(intent);
        }

        this.finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle extras = getIntent().getExtras();
            // With no extras, no dialog or ad is shown and the activity stays open.
            if (extras != null) {
                final String zoneId = extras.getString(AdJSInterface.decode(""));
                AdLog.d("", AdController.decode("") + zoneId);

                progressDialog = ProgressDialog.show(this, "", AdJSInterface.decode(""), true);
                AdController adController = new AdController(this, zoneId, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        progressDialog.dismiss();
                        startLauncherActivity();
                    }

                    @Override
                    public void onAdFailed() {
                        progressDialog.dismiss();
                        startLauncherActivity();
                    }

                    @Override
                    public void onAdLoaded() {
                        // Only the dialog is hidden here; the launcher starts once the ad is
                        // closed.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onAdCached() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });
                adController.loadAd();
            }
        } catch (Exception ignored) {
        }
    }

}
