/*
 * Sets up process-wide state when the application starts. It initialises the Baidu map manager and
 * reads channel names from the manifest meta-data to set two static hide flags. It then passes the
 * application to the social, web API and logging helpers, installs ExceptionHandler as the default
 * for uncaught exceptions, and creates a storage folder with a .nomedia marker. The static app
 * field lets other code reach this instance. On termination it destroys the map manager and
 * deletes a folder tree on a separate thread, using the recursive delete helper.
 */
package com.cyveren.yummydiary;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.cyveren.lib.util.Logger;
import com.cyveren.social.renren.RenrenHelper;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.CyverenWebAPI;

import java.io.File;

public class App extends Application {
    /**
     * Null until onCreate assigns it.
     */
    public static App app = null;
    public static boolean isRunning;
    public static boolean hideOtherExchanges = false;
    public static boolean hideUpdateNotice = false;
    /**
     * Captured when the class loads, so it keeps the default handler that was in place before
     * onCreate installs ExceptionHandler.
     */
    public static final Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = Thread
            .getDefaultUncaughtExceptionHandler();
	public BMapManager mBMapMan = null;
	
	public String mStrKey = "YOUR_BAIDU_MAP_KEY";

	/**
	 * Creates a new BMapManager and returns the result of initialising it with mStrKey; the
	 * listener only logs network error codes.
	 */
	public boolean init() {
		mBMapMan=new BMapManager(this);
		return mBMapMan.init(mStrKey,new MyGeneralListener());
	}
    @Override
	public void onCreate() {
    	this.app = this;
    	
    	boolean isSuccess = init();
		if(isSuccess){
			// The location notify interval is set only when init reported success; on failure
			// mBMapMan still exists but is left unconfigured.
			mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		}
    	
        super.onCreate();
        // If a meta-data key is missing, getString returns null and split throws. The catch logs
        // this and leaves the flag false, and a failure on the first list also skips the second
        // list.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String channel = bundle.getString("UMENG_CHANNEL");
            // The value is a comma-separated channel list. For example, with "a,b" and
            // UMENG_CHANNEL "b", the second entry matches, hideOtherExchanges becomes true and the
            // loop stops.
            String[] hideExchangeChannelsArray = bundle.getString("HIDE_OTHER_EXCHANGE_APK_CHANNEL").split(",");
            for (int i = 0; i < hideExchangeChannelsArray.length; i++) {
                if (hideExchangeChannelsArray[i].equals(channel)) {
                    hideOtherExchanges = true;
                    break;
                }
            }

            hideExchangeChannelsArray = bundle.getString(
                    "HIDE_CYVEREN_UPDATE_NOTICE").split(",");
            for (int i = 0; i < hideExchangeChannelsArray.length; i++) {
                if (hideExchangeChannelsArray[i].equals(channel)) {
                    hideUpdateNotice = true;
                    break;
                }
            }

        } catch (Exception e) {
            Logger.w(e);
        }
        
    	WeiboHelper.setConfig(app);
        RenrenHelper.setConfig(app);
        
        CyverenWebAPI.setConfig(app);
        Logger.setConfig(app);
      
        // Replaces the default handler for every thread that has none of its own; the earlier
        // default remains reachable through sUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getApplicationContext()));

        try {
            // Creates the cyveren folder and then the package folder, one level each, then an empty
            // .nomedia file so media scanners skip the folder.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cyveren/" + this.getPackageName();
            File f= new File(path);
            File parent = f.getParentFile();
            if (!parent.exists()) {
                parent.mkdir();
            }
            if (!f.exists()) {
                f.mkdir();
            }

            String nomedia = path + "/.nomedia";
            File nomediaF= new File(nomedia);
            if (!nomediaF.exists()) {
                nomediaF.createNewFile();
            }
        } catch (Exception e) {
            Logger.w(e);
        }
	}

    /**
     * A plain file is deleted at once. A directory has its children deleted first, depth-first,
     * and then itself, because a non-empty directory cannot be removed. A null listFiles result is
     * treated like an empty directory.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

    @Override
    public void onTerminate() {
		// Nulled after destroy so a later check does not destroy the same manager twice.
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
        super.onTerminate();
        // The recursive delete runs on a new thread so a large tree does not hold up onTerminate.
        new Thread() {
            @Override
            public void run() {
                delete(new File(Environment.getExternalStorageDirectory() + "/cyveren/yummyDiary/"));
            }
        }.start();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e("!!!!!!!!!!!!!!onLowMemory!!!!!!!!!!!!");        
    }

    /**
     * Network state errors are only logged; permission results are ignored.
     */
    static class MyGeneralListener implements MKGeneralListener {
    	
		@Override
        public void onGetNetworkState(int iError) {
			Logger.e("iError : "+iError);
        }

        @Override
        public void onGetPermissionState(int iError) {
           
        }
    }
}
