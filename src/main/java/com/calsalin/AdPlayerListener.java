/*
 * Three no-argument callbacks an implementer receives for player completion, preparation and
 * errors.
 */
package com.calsalin;

public interface AdPlayerListener {
	public void onComplete();
	public void onPrepared();
	public void onError();
}
