// Stand-in for the ad service's callback interface of the same name: called by InterstitialManager.
package com.appnext.appnextinterstitial;

public interface OnAdClosed {
	public void onAdClosed();
}
