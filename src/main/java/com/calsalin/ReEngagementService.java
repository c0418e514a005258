package com.calsalin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service to process the re-engagement ads
 */
public class ReEngagementService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Process the intent calls for re-engagement ad:
     * stores a flag in the preferences and loads the re-engagement ad.
     * The wake lock is always released.
     */
    private void processIntent(Intent intent) {
        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                final String zoneId = extras.getString(AdWakeLock.decode(""));

                AdLog.d("", AdDefines.decode("") + zoneId);

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(AdWakeLock.decode(""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AdDefines.decode(""), true);
                AdUtils.apply(editor);

                AdController adController = new AdController(getApplicationContext(), zoneId);
                adController.loadReEngagement();
            }
        } catch (Exception ignored) {
        } finally {
            AdWakeLock.release();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        processIntent(intent);
        stopSelf(startId);
        return START_STICKY;
    }
}
