// Stand-in for the ad service's AdUnitEventListener: the events MobileCore's stand-in sends.
package com.ironsource.mobilcore;

public interface AdUnitEventListener {
	public enum EVENT_TYPE { AD_UNIT_READY, AD_UNIT_SHOW }

	public void onAdUnitEvent(MobileCore.AD_UNITS unit, EVENT_TYPE type, MobileCore.AD_UNIT_TRIGGER... triggers);
}
