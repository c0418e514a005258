/*
 * Shows a MobileCore interstitial in its own transparent, full-screen Activity and reports the
 * result to Unity. The caller starts the Activity with an Intent that carries the Unity GameObject
 * name and an optional trigger. onCreate reads both values and starts the ad, passing this
 * Activity as the CallbackResponse. onConfirmation then calls OnConfirmation on that GameObject
 * with the name of the result type as its argument.
 */
package com.lanvatia.plugin.unity.light;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

public class MCInterstitialActivity extends Activity implements CallbackResponse {

	/**
	 * These are the Intent extra keys, so the caller must store the GameObject name and the
	 * trigger under exactly these names.
	 */
	public static final String UNITY_GAME_OBJ_NAME = "extra_game_obj_name";
	public static final String MC_TRIGGER_NAME = "extra_trigger_name";
	private String mGameObjectName;

	private static final String LOG_TAG = "LanvatiaLight";
	private static final boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// This is null when the extra is absent, and in that case no result is sent to Unity.
		mGameObjectName = intent.getStringExtra(UNITY_GAME_OBJ_NAME);
		String trigger = intent.getStringExtra(MC_TRIGGER_NAME);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A transparent background keeps the game visible behind the ad.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// TextUtils.isEmpty is true for both null and an empty string, so either one falls back to
		// showing the interstitial without a trigger.
		if(TextUtils.isEmpty(trigger)) {
			MobileCore.showInterstitial(this, this);
		} else {
			MobileCore.showInterstitial(this, trigger, this);
		}
	}
	
	@Override
	public void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE responseType) {
		// Every result but INTERSTITIAL_ALREADY_SHOWING finishes this activity; a result is sent
		// only when a GameObject name is set.
		if(mGameObjectName == null) {
			if(responseType != TYPE.INTERSTITIAL_ALREADY_SHOWING) finish();
		} else {
			switch (responseType) {
			case INTERSTITIAL_NOT_READY:
				finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_NOT_READY");
				break;		
			// The ad is already on screen, so the Activity stays open and only the status is
			// reported.
			case INTERSTITIAL_ALREADY_SHOWING:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_ALREADY_SHOWING");
				break;
			case INTERSTITIAL_BACK:
				finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_BACK");
				break;
			case INTERSTITIAL_QUIT:
				finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_QUIT");
				break;
			case INTERSTITIAL_SHOW_ERROR:
				finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_SHOW_ERROR");
				break;
			}
		}
	}
}
