// Stand-in for the ad service's MobileCore: the ad service is not rebuilt. It keeps in memory which
// ad units are initialised and loaded, shows a plain Dialog as the interstitial and a plain button
// as the stickee, and tells the listener of loads and of going to market.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class MobileCore {

	public enum AD_UNITS { INTERSTITIAL, STICKEEZ, DIRECT_TO_MARKET }
	public enum LOG_TYPE { DEBUG, PRODUCTION }
	public enum EStickeezPosition { TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
	public enum AD_UNIT_TRIGGER { APP_START, MAIN_MENU, LEVEL_COMPLETE, GAME_OVER, APP_EXIT }

	private static final EnumSet<AD_UNITS> initialised = EnumSet.noneOf(AD_UNITS.class);
	private static final EnumSet<AD_UNITS> loaded = EnumSet.noneOf(AD_UNITS.class);
	private static AdUnitEventListener listener;
	private static String mediationParams;

	private static Dialog interstitial;
	private static AD_UNIT_TRIGGER interstitialTrigger;
	private static CallbackResponse interstitialCallback;

	private static Button stickee;
	private static boolean stickeeShowingOffers;
	private static int stickeeGravity = Gravity.TOP | Gravity.LEFT;

	/** The trigger of that name, ignoring case; null for an unknown name. */
	private static AD_UNIT_TRIGGER trigger(String name) {
		for (AD_UNIT_TRIGGER t : AD_UNIT_TRIGGER.values()) {
			if (t.name().equalsIgnoreCase(name)) return t;
		}
		return null;
	}

	/** The known triggers among these names. */
	private static AD_UNIT_TRIGGER[] triggers(String... names) {
		List<AD_UNIT_TRIGGER> known = new ArrayList<AD_UNIT_TRIGGER>();
		for (String name : names == null ? new String[0] : names) {
			AD_UNIT_TRIGGER t = trigger(name);
			if (t != null) known.add(t);
		}
		return known.toArray(new AD_UNIT_TRIGGER[0]);
	}

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... units) {
		init(activity, devHash, logType, null, units);
	}

	/**
	 * Keeps only the unit list and clears earlier state, ignoring the activity, developer hash,
	 * log type and user properties and fetching nothing, whereas the real init registers with the
	 * ad service using the hash.
	 */
	public static void init(Activity activity, String devHash, LOG_TYPE logType, UserProperties properties, AD_UNITS... units) {
		initialised.clear();
		loaded.clear();
		initialised.addAll(Arrays.asList(units));
	}

	private static void setMediationParams(String params) {
		mediationParams = params;
	}

	public static void setAdUnitEventListener(AdUnitEventListener l) {
		listener = l;
	}

	public static void loadAdUnit(AD_UNITS unit, String[] triggers) {
		if (!initialised.contains(unit)) return;
		// Marks the unit loaded and reports AD_UNIT_READY synchronously with no download, unlike
		// the real library, which loads ad units over the network.
		loaded.add(unit);
		if (listener != null) {
			listener.onAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, triggers(triggers));
		}
	}

	public static boolean isReady(AD_UNITS unit, String trigger) {
		return initialised.contains(unit) && loaded.contains(unit);
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		showInterstitial(activity, null, callback);
	}

	public static void showInterstitial(Activity activity, String trigger, CallbackResponse callback) {
		AD_UNIT_TRIGGER t = trigger(trigger);
		if (!isReady(AD_UNITS.INTERSTITIAL, trigger)) {
			callback.onConfirmation(t, CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
		} else if (interstitial != null) {
			callback.onConfirmation(t, CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING);
		} else {
			interstitialTrigger = t;
			interstitialCallback = callback;
			interstitial = new Dialog(activity);
			TextView text = new TextView(activity);
			text.setText("Interstitial ad");
			interstitial.setContentView(text);
			interstitial.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideInterstitial();
				}
			});
			interstitial.show();
		}
	}

	public static boolean hideInterstitial() {
		if (interstitial == null) return false;
		Dialog dialog = interstitial;
		interstitial = null;
		dialog.dismiss();
		interstitialCallback.onConfirmation(interstitialTrigger, CallbackResponse.TYPE.INTERSTITIAL_BACK);
		return true;
	}

	public static void showStickee(Activity activity, String trigger) {
		if (stickee != null || !isReady(AD_UNITS.STICKEEZ, trigger)) return;
		stickee = new Button(activity);
		stickee.setText("Offers");
		stickee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stickeeShowingOffers = true;
			}
		});
		activity.addContentView(stickee, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, stickeeGravity));
	}

	public static void hideStickee() {
		if (stickee == null) return;
		((ViewGroup) stickee.getParent()).removeView(stickee);
		stickee = null;
		stickeeShowingOffers = false;
	}

	public static boolean isStickeeShowing() {
		return stickee != null;
	}

	public static boolean isStickeeShowingOffers() {
		return stickeeShowingOffers;
	}

	public static void setStickeezPosition(EStickeezPosition position) {
		int vertical = position.ordinal() < 2 ? Gravity.TOP : position.ordinal() < 4 ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
		stickeeGravity = vertical | (position.ordinal() % 2 == 0 ? Gravity.LEFT : Gravity.RIGHT);
		if (stickee != null) {
			((FrameLayout.LayoutParams) stickee.getLayoutParams()).gravity = stickeeGravity;
			stickee.requestLayout();
		}
	}

	/**
	 * Only reports an AD_UNIT_SHOW event to the listener and opens no store page, whereas the real
	 * call sends the user to a market listing.
	 */
	public static void directToMarket(Activity activity, String trigger) {
		if (isReady(AD_UNITS.DIRECT_TO_MARKET, trigger) && listener != null) {
			listener.onAdUnitEvent(AD_UNITS.DIRECT_TO_MARKET, AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, triggers(trigger));
		}
	}
}
