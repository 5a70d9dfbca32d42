/*
 * NetworkChecker is set up first, then AudioCacheMap's root directory, which getRootPath returns
 * as null until this runs.
 */
package com.mivorio.dev653890.app649150;

import android.app.Application;

/**
 * Sets up the process-wide helpers before any screen or service starts.
 */
public class AudioApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.init(this);
		AudioCacheMap.init(this);
	}
}
