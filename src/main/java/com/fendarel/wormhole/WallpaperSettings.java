package com.fendarel.wormhole;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper picker opens. It edits the preferences that Wallpaper reads
 * and listens to.
 */
public class WallpaperSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// This must come before addPreferencesFromResource, or the screen would edit a file that
		// Wallpaper does not read.
		getPreferenceManager().setSharedPreferencesName(Wallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.wallpapersettings);
	}
}
