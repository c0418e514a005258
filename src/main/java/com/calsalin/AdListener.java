/*
 * Five no-argument callbacks an implementer receives for ad lifecycle events.
 */
package com.calsalin;

public interface AdListener {
	public void onAdLoaded();
	public void onAdClosed();
	public void onAdFailed();
	public void onAdClicked();
	public void onAdCached();
}
