/*
 * Connects a Unity game to the MobileCore ad SDK. Unity calls the public methods with string and
 * int codes, which are mapped to MobileCore enums and forwarded to the SDK. SDK callbacks are
 * turned back into UnitySendMessage strings for the game object named through
 * setGameObjectForCallback. init must run first: it captures the Unity activity that several
 * methods need and does its setup on the UI thread, including a one-time background copy and
 * extraction of a bundled preloader.zip asset, tracked in shared preferences. onBackPressed blocks
 * its caller through the nested BlockingOnUIRunnable until the UI thread has tried to close an
 * interstitial.
 */
package com.lanvatia.plugin.unity.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.UserProperties;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as its own AdUnitEventListener once setAdUnitEventListener is called. Both callback methods
 * send nothing to Unity until a game object name has been set.
 */
public class LanvatiaLight implements CallbackResponse, AdUnitEventListener
{
    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "LanvatiaLight";
    private static final int LOG_TYPE_DEBUG = 0;

    private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
    /**
     * Holds whether the preloader asset still has to be extracted. When the key is absent, it is
     * read as true, so the first init on a device always starts the copy.
     */
    private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = SHARED_PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

    /**
     * These string codes are accepted from Unity by init, isReady and loadAdUnit. Matching ignores
     * case, so "AD_UNIT_INTERSTITIAL" also selects INTERSTITIAL.
     */
    public static final String INTERSTITIAL = "ad_unit_interstitial";
    public static final String STICKEEZ = "ad_unit_stickeez";
    public static final String DIRECT_TO_MARKET = "ad_unit_direct_to_market";
    
    //Gender values as passed in from the Unity side
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    /**
     * There is no code 2. init maps every value other than GENDER_MALE and GENDER_FEMALE to BOTH,
     * including 2 and the -1 default.
     */
    public static final int GENDER_BOTH = 3;
    
    private MobileCore.LOG_TYPE mLogType;
    /**
     * Set from UnityPlayer.currentActivity at the start of init and null before that. While it is
     * null, the show, load, market and stickee-show methods silently do nothing.
     */
    private Activity mActivity;
    /**
     * Target object for every UnitySendMessage call. Callbacks are dropped while it is null.
     */
    private String mGameObjectName;
    private String mDevHash;
    private MobileCore.AD_UNITS[] mAdUnits;
    private UserProperties mUserProperties;
    
    /**
     * Position codes 10 to 15 understood by setStickeezPosition. Any other int is ignored there.
     */
    public static final int STICKEEZ_POSITION_TOP_LEFT = 10;
    public static final int STICKEEZ_POSITION_TOP_RIGHT = 11;
    public static final int STICKEEZ_POSITION_MIDDLE_LEFT = 12;
    public static final int STICKEEZ_POSITION_MIDDLE_RIGHT = 13;
    public static final int STICKEEZ_POSITION_BOTTOM_LEFT = 14;
    public static final int STICKEEZ_POSITION_BOTTOM_RIGHT = 15;
    
	/**
	 * Passes -1 for gender, age and age range, so no UserProperties object is created and the
	 * shorter MobileCore.init overload is used.
	 */
	public void init(final String devHash, final int logType, final String...adUnits)
	{
	    init(devHash, logType, -1, -1, -1, -1, adUnits);
	}
	/**
	 * mActivity is assigned at once on the calling thread, but the remaining fields and the SDK
	 * init are only set once the UI thread runs the posted Runnable. A call made right after init
	 * can therefore find mActivity set before MobileCore is initialized.
	 */
	public void init(final String devHash, final int logType, final int genderInt, final int age, final int ageRangeMin, final int ageRangeMax, final String...adUnits)
	{
		mActivity = UnityPlayer.currentActivity;
		
		mActivity.runOnUiThread(new Runnable()
		{
			@SuppressLint("NewApi")
            @Override
			public void run()
			{
			    mDevHash = devHash;
			    // Only 0 selects DEBUG; any other value, negative ones included, selects
			    // PRODUCTION.
			    mLogType = (logType == LOG_TYPE_DEBUG) ? MobileCore.LOG_TYPE.DEBUG : MobileCore.LOG_TYPE.PRODUCTION;
			    // With a null or empty unit list, only an error is logged. User properties, the
			    // fallback copy and the SDK init are all skipped.
			    if(adUnits != null && adUnits.length > 0)
			    {
			        List<MobileCore.AD_UNITS> units = new ArrayList<MobileCore.AD_UNITS>();
			        
			        for(int i = 0; i < adUnits.length; i++)
			        {
			            String s = adUnits[i];
			            
			            // Empty strings and unknown codes are skipped silently. For example,
			            // {"ad_unit_stickeez", "foo", ""} yields [STICKEEZ]. If every entry is
			            // unknown, the SDK is still initialized with an empty array.
			            if(!TextUtils.isEmpty(s))
			            {
			                if(INTERSTITIAL.equalsIgnoreCase(s))
			                {
			                    units.add(MobileCore.AD_UNITS.INTERSTITIAL);
			                }
			                else if(STICKEEZ.equalsIgnoreCase(s))
			                {
			                    units.add(MobileCore.AD_UNITS.STICKEEZ);
			                }
			                else if(DIRECT_TO_MARKET.equalsIgnoreCase(s))
			                {
			                    units.add(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
			                }
			            }
			        }
			        
			        mAdUnits = units.toArray(new MobileCore.AD_UNITS[units.size()]);
			        
			        // A single non-negative value is enough to build UserProperties. For example,
			        // genderInt 1 with all other values at -1 gives a properties object holding
			        // only FEMALE.
			        if(age >= 0 || ageRangeMin >= 0 || ageRangeMax >= 0 || genderInt >= 0)
			        {
    			        //we need to init with user properties
    			        mUserProperties = new UserProperties();
    			        
    			        if(age >= 0)
    			        {
    			            mUserProperties.setAge(age);
    			        }
    			        
    			        // The range is set only when both bounds are given. For example, min 18
    			        // with max -1 is ignored entirely, with no half-open range.
    			        if(ageRangeMin >= 0 && ageRangeMax >= 0)
    			        {
    			            mUserProperties.setAgeRange(ageRangeMin, ageRangeMax);
    			        }
    			        
    			        UserProperties.Gender gender = UserProperties.Gender.BOTH;
    			        if(genderInt == GENDER_MALE)
    			        {
    			            gender = UserProperties.Gender.MALE;
    			        }
    			        else if(genderInt == GENDER_FEMALE)
    			        {
    			            gender = UserProperties.Gender.FEMALE;
    			        }
    			        mUserProperties.setGender(gender);
			        }
			        
                    // The flag is cleared only after a successful extraction, so a failed copy is
                    // retried on every later init.
                    boolean needToCopyFallbackFiles = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
                    if(needToCopyFallbackFiles)
                    {
                        // Runs off the UI thread and at the same time as the MobileCore.init call
                        // below. Nothing waits for it to finish.
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                boolean isSuccessful = loadAndStorePreloaderZip("preloader.zip");
                                if(isSuccessful)
                                {
                                    SharedPreferences settings = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                                    settings.edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
                                }
                            }
                        }).start();
                    }
			        
			        Log.d(LOG_TAG, "AAAA | mActivity=" + mActivity + " | mUserProperties=" + mUserProperties);

			        // Picks the overload that carries user properties only when init built them
			        // above.
			        if(mUserProperties != null)
                    {
			            MobileCore.init(mActivity, mDevHash, mLogType, mUserProperties, mAdUnits);
                    }
                    else
                    {
                        MobileCore.init(mActivity, mDevHash, mLogType, mAdUnits);
                    }
			        
			        try 
			        {
			        	// Looks up a non-public static method by reflection, so invoke gets a null
			        	// receiver. Any failure, including the method being absent, is only
			        	// printed and init still completes.
			        	Method method = MobileCore.class.getDeclaredMethod("setMediationParams", String.class);
						method.setAccessible(true);
						method.invoke(null, "{\"plugin\":\"unity\"}");
					} 
			        catch (Exception e) 
			        {
						e.printStackTrace();
					}
			    }
			    else {
			        Log.e(LOG_TAG, "you need to provide list of AD_UNITs you want to use");
			    }
			}
		});
	}
	
	public void showInterstitial()
	{
		if(mActivity != null)
		{
		    // Starts MCInterstitialActivity with the callback object name in its extras. That name
		    // may still be null if setGameObjectForCallback was never called.
		    Intent intent = new Intent(mActivity.getApplicationContext(), MCInterstitialActivity.class);
		    intent.putExtra(MCInterstitialActivity.UNITY_GAME_OBJ_NAME, mGameObjectName);
			mActivity.startActivity(intent);
		}
	}
	public void showInterstitialWithTrigger(String trigger)
    {
        if(mActivity != null)
        {
            Intent intent = new Intent(mActivity.getApplicationContext(), MCInterstitialActivity.class);
            intent.putExtra(MCInterstitialActivity.UNITY_GAME_OBJ_NAME, mGameObjectName);
            // Same as showInterstitial, with the trigger name added as an extra extra.
            intent.putExtra(MCInterstitialActivity.MC_TRIGGER_NAME, trigger);
            mActivity.startActivity(intent);
        }
    }
	public void directToMarket(String trigger)
    {
        if(mActivity != null)
        {
            MobileCore.directToMarket(mActivity, trigger);
        }
    }
	public void setGameObjectForCallback(String name)
	{
		// Must be called before any callback can reach Unity. Both onConfirmation and
		// onAdUnitEvent check this name for null.
		mGameObjectName = name;
	}
	
	@Override
	public void onConfirmation(MobileCore.AD_UNIT_TRIGGER type, TYPE responseType)
	{
		if(mGameObjectName != null)
		{
			// Each handled type is sent to OnConfirmation as its own constant name. Any other
			// response type sends nothing.
			switch (responseType)
			{
				case INTERSTITIAL_NOT_READY:
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_NOT_READY");
					break;
				case INTERSTITIAL_ALREADY_SHOWING:
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_ALREADY_SHOWING");
					break;
				case INTERSTITIAL_BACK:
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_BACK");
					break;
				case INTERSTITIAL_QUIT:
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_QUIT");
					break;
				case INTERSTITIAL_SHOW_ERROR:
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_SHOW_ERROR");
					break;
			}
		}
	}
    
    /**
     * Copies the named asset into the app's files directory and then unpacks it next to itself.
     * For example, "preloader.zip" becomes filesDir/preloader.zip plus filesDir/preloader/.
     * Returns false if the asset copy throws, and otherwise returns the extraction result.
     */
    private boolean loadAndStorePreloaderZip(String zipFileName)
    {
        boolean result = false;
        
        try
        {
            // FileOutputStream replaces any earlier copy of the file, so a retried copy starts
            // clean.
            File storedZipFile = new File(mActivity.getFilesDir().getPath()+ "/", zipFileName);
            
            try (InputStream in = mActivity.getAssets().open(zipFileName);
                 FileOutputStream out = new FileOutputStream(storedZipFile))
            {
                int read;
                byte[] buffer = new byte[1024];

                while((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            
            String zipDirPath = mActivity.getFilesDir().getPath() + "/";
            
            result = zipFileToInternalMemory(zipDirPath, storedZipFile);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    /**
     * Extracts every file entry into fileDir/<zip name minus its last four characters>. Returns
     * false on any IOException, but true when the stream is read to its end, even for an archive
     * with no entries.
     */
    public static boolean zipFileToInternalMemory(String fileDir, File zipFile)
    {
        try (InputStream is = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is)))
        {
            ZipEntry ze;
            
            // Drops the extension by length, so "preloader.zip" gives "preloader". The name is
            // expected to end in a four-character suffix such as ".zip".
            String dirName = zipFile.getName().substring(0, zipFile.getName().length() - 4);

            File filePath = new File( fileDir + "/" + dirName);
            if(!filePath.exists())  
            {
                filePath.mkdirs();
            }

            while ((ze = zis.getNextEntry()) != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                
                // Directory entries are skipped. Every folder is created from the parent path of a
                // file entry instead, so empty folders in the archive are not recreated.
                if (!ze.isDirectory())
                {   
                    
                    File dirFile = new File( fileDir + "/" + dirName + "/" + ze.getName());
                    
                    if(!dirFile.getParentFile().exists())
                    {
                        dirFile.getParentFile().mkdirs();
                    }
                    
                    String fileName = ze.getName();
                    File currFile = new File( fileDir + "/" + dirName, fileName);
                    currFile.getParentFile().mkdirs();
                    // Each chunk goes through baos and straight into fout. Calling reset after
                    // each write makes every write hold only the latest chunk, so memory stays at
                    // about one buffer per read.
                    try (FileOutputStream fout = new FileOutputStream(currFile))
                    {
                        while ((count = zis.read(buffer)) != -1)
                        {
                            baos.write(buffer, 0, count);
                            byte[] bytes = baos.toByteArray();
                            fout.write(bytes);             
                            baos.reset();
                        }
                    }
                    
                    baos.close();
                    zis.closeEntry();
                }
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    
    public void showStickee(String trigger)
    {
        if(mActivity != null)
        {
            MobileCore.showStickee(mActivity, trigger);
        }
    }
    
    /**
     * Unlike showStickee, these stickee methods call the SDK without checking mActivity.
     */
    public void hideStickee()
    {
        MobileCore.hideStickee();
    }
    
    public boolean isStickeeShowing()
    {
        return MobileCore.isStickeeShowing();
    }
    public boolean isStickeeShowingOffers()
    {
        return MobileCore.isStickeeShowingOffers();
    }
    
    /**
     * Translates Unity position codes into EStickeezPosition values. For example, 14 gives
     * BOTTOM_LEFT, while 9 or 16 return early so the SDK position stays unchanged.
     */
    public void setStickeezPosition(int pos)
    {
        MobileCore.EStickeezPosition position = null;
        
        switch (pos)
        {
        case STICKEEZ_POSITION_TOP_LEFT:
            position = MobileCore.EStickeezPosition.TOP_LEFT;
            break;
        case STICKEEZ_POSITION_TOP_RIGHT:
            position = MobileCore.EStickeezPosition.TOP_RIGHT;
            break;
        case STICKEEZ_POSITION_MIDDLE_LEFT:
            position = MobileCore.EStickeezPosition.MIDDLE_LEFT;
            break;
        case STICKEEZ_POSITION_MIDDLE_RIGHT:
            position = MobileCore.EStickeezPosition.MIDDLE_RIGHT;
            break;
        case STICKEEZ_POSITION_BOTTOM_LEFT:
            position = MobileCore.EStickeezPosition.BOTTOM_LEFT;
            break;
        case STICKEEZ_POSITION_BOTTOM_RIGHT:
            position = MobileCore.EStickeezPosition.BOTTOM_RIGHT;
            break;
        default:
            return;
        }
        
        MobileCore.setStickeezPosition(position);
    }
    
    /**
     * Written on the UI thread inside onBackPressed and read by the caller after the wait returns.
     * The shared monitor makes that write visible to the caller.
     */
    public boolean mBackPressedHandled;
    
    /**
     * Blocks the calling thread until the UI thread has run hideInterstitial. Returns true only
     * when that call reports it handled the back press.
     */
    public boolean onBackPressed()
    {
        mBackPressedHandled = false;
        
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            
            @Override
            public void onRunOnUIThread()
            {
                mBackPressedHandled = MobileCore.hideInterstitial();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return mBackPressedHandled;
    }
    
    /**
     * Registers this object with the SDK so that onAdUnitEvent starts receiving events.
     */
    public void setAdUnitEventListener()
    {
        MobileCore.setAdUnitEventListener(this);
    }
    
    @SuppressLint("DefaultLocale")
    @Override
    public void onAdUnitEvent(MobileCore.AD_UNITS unit, AdUnitEventListener.EVENT_TYPE type, MobileCore.AD_UNIT_TRIGGER... triggers)
    {
        if(mGameObjectName != null)
        {
            StringBuilder triggersStringBuilder = new StringBuilder();
            
            for(MobileCore.AD_UNIT_TRIGGER trigger : triggers)
            {
                if(triggersStringBuilder.length() > 0)
                {
                    triggersStringBuilder.append("+");
                }
                triggersStringBuilder.append(trigger.toString());
            }
            
            // Joins the parts with "+". For example, unit INTERSTITIAL, event E and triggers T1
            // and T2 give "INTERSTITIAL+E+T1+T2". With no triggers, the string ends in a trailing
            // "+".
            String resultingMessageString = unit.toString().toUpperCase() + "+" + type + "+" + triggersStringBuilder.toString();
            
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnRawEvent", resultingMessageString);
        }
    }
    
    /**
     * An unknown unit code returns false without asking the SDK. Unlike loadAdUnit, this call runs
     * on the caller's thread.
     */
    public boolean isReady(String unit, String trigger)
    {
        MobileCore.AD_UNITS theAdUnit = null;
        
        if(INTERSTITIAL.equalsIgnoreCase(unit))
        {
            theAdUnit = MobileCore.AD_UNITS.INTERSTITIAL;
        }
        else if(STICKEEZ.equalsIgnoreCase(unit))
        {
            theAdUnit = MobileCore.AD_UNITS.STICKEEZ;
        }
        else if(DIRECT_TO_MARKET.equalsIgnoreCase(unit))
        {
            theAdUnit = MobileCore.AD_UNITS.DIRECT_TO_MARKET;
        }
        
        boolean result = false;
        if(theAdUnit != null)
        {
            result = MobileCore.isReady(theAdUnit, trigger);
        }
        
        return result;
    }
    
    /**
     * Maps the unit code and loads it on the UI thread. An unknown code is dropped without any
     * log, and nothing is posted before init has set mActivity.
     */
    public void loadAdUnit(final String unit, final String[] triggers)
    {
        if(mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MobileCore.AD_UNITS theAdUnit = null;
                    
                    if(INTERSTITIAL.equalsIgnoreCase(unit))
                    {
                        theAdUnit = MobileCore.AD_UNITS.INTERSTITIAL;
                    }
                    else if(STICKEEZ.equalsIgnoreCase(unit))
                    {
                        theAdUnit = MobileCore.AD_UNITS.STICKEEZ;
                    }
                    else if(DIRECT_TO_MARKET.equalsIgnoreCase(unit))
                    {
                        theAdUnit = MobileCore.AD_UNITS.DIRECT_TO_MARKET;
                    }
                    
                    if(theAdUnit != null)
                    {
                        MobileCore.loadAdUnit(theAdUnit, triggers);
                    }
                }
            });
        }
    }

    /**
     * Callback holding the work that BlockingOnUIRunnable runs on the UI thread.
     */
    public interface BlockingOnUIRunnableListener
    {
        public void onRunOnUIThread();
    }
    /**
     * Non-static inner class that runs a listener on the activity's UI thread and lets the caller
     * block until it has finished. It is used by onBackPressed.
     */
    public class BlockingOnUIRunnable
    {
        private Activity activity;
        private Runnable uiRunnable;
        private BlockingOnUIRunnableListener listener;
        
        public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener)
        {
            this.activity = activity;
            this.listener = listener;
            
            this.uiRunnable = new Runnable() {

                @Override
                public void run()
                {
                    // A null listener still reaches notify below, so the waiting caller is
                    // released either way.
                    if(BlockingOnUIRunnable.this.listener != null)
                    {
                        BlockingOnUIRunnable.this.listener.onRunOnUIThread();
                    }
                    
                    // Here this is the anonymous Runnable, which is the same object
                    // startOnUiAndWait locks and waits on.
                    synchronized(this)
                    {
                        notify();
                    }
                }
            };
        }
        
        public void startOnUiAndWait()
        {
            // The lock is held while the runnable is posted, so the UI thread cannot reach notify
            // until wait has released the lock. The notification therefore cannot be missed.
            synchronized(uiRunnable)
            {
                activity.runOnUiThread(uiRunnable);
                try {
                    uiRunnable.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Does the same copy as the thread started in init, but through AsyncTask. onPostExecute runs
     * on the UI thread and clears the flag only after success.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Void>
    {
        boolean isSuccessful = false;
        @Override
        protected Void doInBackground(Void... params)
        {
            isSuccessful = loadAndStorePreloaderZip("preloader.zip");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(isSuccessful)
            {
                SharedPreferences settings = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                settings.edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
            }
            
            super.onPostExecute(result);
        }
    }
}
