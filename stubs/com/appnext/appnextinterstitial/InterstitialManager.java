// Stand-in for the ad service's InterstitialManager: the ad service is not rebuilt. It holds the
// callbacks and settings, and shows a plain placeholder ad in a Dialog over the activity.
package com.appnext.appnextinterstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialManager {

	private static OnAdClicked onAdClicked;
	private static OnAdClosed onAdClosed;
	private static OnAdError onAdError;
	private static OnAdLoaded onAdLoaded;
	private static OnVideoEnded onVideoEnded;

	// Categories, postback, mute and the type are held and not otherwise used.
	private static String categories;
	private static String skipText = "Skip";
	private static String postback;
	private static String title = "Ad";
	private static String buttonText = "Install";
	private static String buttonColor;
	private static boolean mute;

	public static void setOnAdClickedCallback(OnAdClicked callback) { onAdClicked = callback; }
	public static void setOnAdClosedCallback(OnAdClosed callback) { onAdClosed = callback; }
	public static void setOnAdErrorCallback(OnAdError callback) { onAdError = callback; }
	public static void setOnAdLoadedCallback(OnAdLoaded callback) { onAdLoaded = callback; }
	public static void setOnVideoEndedCallback(OnVideoEnded callback) { onVideoEnded = callback; }

	public static void setCategories(String cats) { categories = cats; }
	public static void setSkipText(String skip) { skipText = skip; }
	public static void setPostback(String pb) { postback = pb; }
	public static void setTitle(String t) { title = t; }
	public static void setButtonText(String bt) { buttonText = bt; }
	public static void setButtonColor(String bc) { buttonColor = bc; }
	public static void setMute(boolean m) { mute = m; }

	/**
	 * Reports adLoaded at once for any non-empty placement id and fetches nothing, while the real
	 * library requests the ad from the ad service over the network.
	 */
	public static void cacheInterstitial(Activity activity, String placementID, int type) {
		if (TextUtils.isEmpty(placementID)) {
			if (onAdError != null) onAdError.adError("No placement id");
		} else if (onAdLoaded != null) {
			onAdLoaded.adLoaded();
		}
	}

	public static void showInterstitial(Activity activity, String placementID, int type) {
		if (TextUtils.isEmpty(placementID)) {
			if (onAdError != null) onAdError.adError("No placement id");
			return;
		}
		final Dialog dialog = new Dialog(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		layout.addView(titleView);
		Button button = new Button(activity);
		button.setText(buttonText);
		if (buttonColor != null) button.setBackgroundColor(Color.parseColor(buttonColor));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAdClicked != null) onAdClicked.adClicked();
			}
		});
		layout.addView(button);
		Button close = new Button(activity);
		close.setText(skipText);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Fires videoEnded on every dismissal, though no video plays in this stub; the
				// real library sends it only when a video ad finishes.
				if (onVideoEnded != null) onVideoEnded.videoEnded();
				if (onAdClosed != null) onAdClosed.onAdClosed();
			}
		});
		dialog.show();
		if (onAdLoaded != null) onAdLoaded.adLoaded();
	}
}
