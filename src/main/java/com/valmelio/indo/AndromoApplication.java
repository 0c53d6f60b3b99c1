package com.valmelio.indo;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
	private Bus busInstance;
	/**
	 * Static and set only in onCreate, so it is null until onCreate runs.
	 */
	private static Resources resources;
	private static Context appContext;
	
	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can load.
        android.support.multidex.MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// keep the shared bus instance
		busInstance = new Bus();

		// store resources
		resources = getResources();

		// store app context
		AndromoApplication.appContext = getApplicationContext();

		// touch the singletons so they are created up front
		StartupSingleton singleton1 = StartupSingleton.Holder.INSTANCE;
		// Only the first read can trigger Holder's class initialization; the rest are repeats.
		StartupSingleton singleton2 = StartupSingleton.Holder.INSTANCE;
		StartupSingleton singleton3 = StartupSingleton.Holder.INSTANCE;
		StartupSingleton singleton4 = StartupSingleton.Holder.INSTANCE;

		StartupTasks.run();
		
		StartupComponent component1 = StartupComponent.Holder.INSTANCE;
		StartupComponent component2 = StartupComponent.Holder.INSTANCE;
	}

	/** The application context stored in onCreate; null before it runs. */
	static Context getAppContext() {
		return appContext;
	}
}
