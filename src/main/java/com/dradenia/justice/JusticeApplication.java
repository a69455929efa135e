/*
 * Starts the application and then the scanner, which gets its guide key, scan key and scan secret
 * from the configuration the injector hands out. setupDependencyInjection gives that injector the
 * default module plus this app's module.
 */
package com.dradenia.justice;

import com.dradenia.justice.config.JusticeAppConfiguration;
import com.dradenia.justice.config.JusticeAppInjectionModule;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.config.SyndecaConfiguration;

import roboguice.RoboGuice;

/**
 * The app: the SDK's application with this app's bindings, and the ScanShop scanner set up.
 */
public class JusticeApplication extends SyndecaApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast needs the injector to return a JusticeAppConfiguration, or it throws
		// ClassCastException.
		JusticeAppConfiguration configuration = (JusticeAppConfiguration) RoboGuice.getInjector(this).getInstance(SyndecaConfiguration.class);
		SyndecaScanShop.init(this, configuration.getGuideKey(), configuration.scanKey, configuration.scanSecret);
	}

	@Override
	protected void setupDependencyInjection() {
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new JusticeAppInjectionModule());
	}
}
