/*
 * Application subclass that sets up RoboGuice injection and then the shared image loader when the
 * process starts. It also publishes the application context and a per-launch random user id
 * through static getters. These getters return null until onCreate has run.
 */
package com.dradenia.syndeca;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dradenia.syndeca.config.SyndecaInjectionModule;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.evdenor.manager.PIOApplication;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import roboguice.RoboGuice;

public class SyndecaApplication extends PIOApplication {
	
	public static String TAG = "SyndecaSDK";
	static  Context context  ; 
	 static String gUserId;

	@Inject
	SyndecaDataService dataService;
	
	private Locale locale = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection is configured before anything else in the app uses injected services.
        setupDependencyInjection();
        initializeImageLoader();
        // A new random id is made on every process start, so getUserId_2 does not persist across
        // launches.
        gUserId  = UUID.randomUUID().toString();
        context  =getApplicationContext();
    }
    
    public static Context getContext() {
    	
    	return context ;
    }
    
    public static String getUserId_2() {
    	
    	return gUserId ;
    }

    protected void initializeImageLoader()
    {
    	// The loader downloads on a single thread and uses the standard display options by
    	// default.
    	ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
            .threadPoolSize(1)
            .defaultDisplayImageOptions(getStandardDisplayOptions());
    	// Where there is no external cache directory, no disk cache is set and the loader keeps
    	// its default disk caching.
    	if (getExternalCacheDir() != null) 
    	{
    		File imagesDir = new File(getExternalCacheDir().getAbsolutePath() + File.separator + "images");
	        FileNameGenerator fileNameGenerator = new FileNameGenerator()
	        {
				// Cached images are named by the hash code of their URI.
				@Override
				public String generate(String imageUri) 
				{
					// The same URI always maps to the same file name, its hash code plus ".png".
					return imageUri.hashCode() + ".png";
				}
	        };
	        // The "images" directory serves as both the cache directory and the reserve directory,
	        // with no size limit.
	        builder = builder.diskCache(new UnlimitedDiscCache(imagesDir, imagesDir, fileNameGenerator));
    	}
    	ImageLoaderConfiguration config = builder.build();
        
        ImageLoader.getInstance().init(config);
    }
    
    public static DisplayImageOptions getStandardDisplayOptions()
    {
    	// Images are kept on disk but not in memory. RGB_565 stores two bytes per pixel and drops
    	// alpha.
    	return new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public SyndecaDataService getDataService() {
    	return dataService;
    }

    protected void setupDependencyInjection() {
        //Configure Robo Guice
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new SyndecaInjectionModule());
    }
    
    public boolean isNetworkConnected()
    {
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The result only tells whether an active network exists. It does not check that network's
        // connection state.
        return ni != null;
    }
}
