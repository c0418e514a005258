/*
 * Bridges a Unity game to InterstitialManager through static methods meant to be called from
 * Unity. The show and cache calls fetch UnityPlayer.currentActivity by reflection and hand it,
 * with the placement ID and type, to InterstitialManager. The settings setters pass their values
 * through unchanged. The callback setters register listeners that report each ad event back to the
 * Unity GameObject appnextVideoAndroidEventListener through UnitySendMessage, which also reaches
 * UnityPlayer only by reflection.
 */
package com.appnext.appnextinterstitial.unity;

import android.app.Activity;
import android.util.Log;

import com.appnext.appnextinterstitial.InterstitialManager;
import com.appnext.appnextinterstitial.OnAdClicked;
import com.appnext.appnextinterstitial.OnAdClosed;
import com.appnext.appnextinterstitial.OnAdError;
import com.appnext.appnextinterstitial.OnAdLoaded;
import com.appnext.appnextinterstitial.OnVideoEnded;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppnextVideoPlugin {

	static private AppnextVideoPlugin _instance = null;
	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static AppnextVideoPlugin instance() {
		if (_instance == null) _instance = new AppnextVideoPlugin();
		return _instance;
	}
	
	private AppnextVideoPlugin () {
		
	}
	
	public static void showInterstitial(String placementID, int type) {
		try {
			// Looks up the static currentActivity field on UnityPlayer; if the class or the field
			// is missing, Class.forName or getField throws, the catch below logs it, and no ad is
			// shown.
			if (Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity") != null) {
				// The UnityPlayer class is passed as the target object, which reflection ignores
				// when reading a static field.
				Activity activity = (Activity) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(Class.forName("com.unity3d.player.UnityPlayer"));
				// A null Activity is only logged, and InterstitialManager is not called.
				if (activity == null) {
					Log.e("appnext", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
				} else { InterstitialManager.showInterstitial(activity, placementID, type); }
			}
		} catch (Exception e) {
			// Any failure is swallowed and logged at info level, so Unity gets no error back from
			// this call.
			Log.i("appnext", "error getting currentActivity: " + e.getMessage());
		}
	}
	
	/**
	 * Same Activity lookup as showInterstitial, but asks InterstitialManager to cache the ad for
	 * the placement instead of showing it.
	 */
	public static void cacheInterstitial(String placementID, int type) {
		try {
			if (Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity") != null) {
				Activity activity = (Activity) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(Class.forName("com.unity3d.player.UnityPlayer"));
				if (activity == null) {
					Log.e("appnext", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
				} else { InterstitialManager.cacheInterstitial(activity, placementID, type); }
			}
		} catch (Exception e) {
			Log.i("appnext", "error getting currentActivity: " + e.getMessage());
		}
	}
	
	/**
	 * Each callback setter registers a listener with InterstitialManager, so events reach Unity
	 * only after the matching setter has been called; the event name, such as adClickedEvent, is
	 * the method that Unity invokes on the listener object.
	 */
	public static void setOnAdClickedCallback() {
		InterstitialManager.setOnAdClickedCallback(new OnAdClicked() {
			@Override
			public void adClicked() {
				UnitySendMessage("appnextVideoAndroidEventListener", "adClickedEvent", "");
			}
		}) ;
	}
	public static void setOnAdClosedCallback() {
		InterstitialManager.setOnAdClosedCallback(new OnAdClosed() {
			@Override
			public void onAdClosed() {
				UnitySendMessage("appnextVideoAndroidEventListener", "adClosedEvent", "");
			}
		});
	}
	public static void setOnAdErrorCallback() {
		InterstitialManager.setOnAdErrorCallback(new OnAdError() {
			@Override
			public void adError(String error) {
				// The error text is the only payload sent; a null error reaches Unity as an empty
				// string.
				UnitySendMessage("appnextVideoAndroidEventListener", "adErrorEvent", error);
			}
		});
	}
	public static void setOnAdLoadedCallback() {
		InterstitialManager.setOnAdLoadedCallback(new OnAdLoaded() {
			@Override
			public void adLoaded() {
				UnitySendMessage("appnextVideoAndroidEventListener", "adLoadedEvent", "");
			}
		});
	}
	public static void setOnVideoEndedCallback() {
		InterstitialManager.setOnVideoEndedCallback(new OnVideoEnded() {
			@Override
			public void videoEnded() {
				UnitySendMessage("appnextVideoAndroidEventListener", "videoEndedEvent", "");
			}
		});
	}
	
	/**
	 * These setters pass their value unchanged to InterstitialManager and need no Activity.
	 */
	public static void setCategories(String cats) {
		InterstitialManager.setCategories(cats);
	}
	
	public static void setSkipText(String skip) {
		InterstitialManager.setSkipText(skip);
	}
	
	public static void setPostback(String pb) {
		InterstitialManager.setPostback(pb);
	}
	
	public static void setTitle(String title) {
		InterstitialManager.setTitle(title);
	}
	
	public static void setButtonText(String bt) {
		InterstitialManager.setButtonText(bt);
	}
	
	public static void setButtonColor(String bc) {
		InterstitialManager.setButtonColor(bc);
	}
	
	public static void setMute(boolean mute) {
		InterstitialManager.setMute(mute);
	}
	
	/**
	 * Calls UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter) by reflection,
	 * looking up the class and the method again on every call; failures are logged or printed and
	 * are never thrown to the caller.
	 */
	protected static void UnitySendMessage(final String gameObjectName,
            final String methodName, String parameter) {
        try {
                if (parameter == null) {
                        parameter = "";
                }
                final Class<?> _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                final Method _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                if (_unitySendMessageMethod != null) {
                        try {
                                // The null receiver works because UnitySendMessage is static; an
                                // exception thrown inside it arrives here as
                                // InvocationTargetException.
                                _unitySendMessageMethod.invoke(null, gameObjectName, methodName, parameter);
                        } catch (IllegalArgumentException e) {
                                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
                        } catch (IllegalAccessException e) {
                                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
                        } catch (InvocationTargetException e) {
                                Log.i("appnext", "could not find UnitySendMessage method: " + e.getMessage());
                        }
                }
        } catch (NoSuchMethodException e) {
                e.printStackTrace();
        } catch (ClassNotFoundException e) {
                e.printStackTrace();
        }
	}
	
}
