// Stand-in for the ad service's CallbackResponse: the result of showing an interstitial.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	public enum TYPE { INTERSTITIAL_NOT_READY, INTERSTITIAL_ALREADY_SHOWING, INTERSTITIAL_BACK, INTERSTITIAL_QUIT, INTERSTITIAL_SHOW_ERROR }

	public void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE responseType);
}
