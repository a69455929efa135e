package com.dradenia.justice;

import com.dradenia.justice.config.JusticeAppInjectionModule;
import com.dradenia.syndeca.SyndecaApplication;

import roboguice.RoboGuice;

/**
 * The app: the SDK's application with this app's bindings.
 */
public class JusticeApplication extends SyndecaApplication {

	@Override
	protected void setupDependencyInjection() {
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new JusticeAppInjectionModule());
	}
}
