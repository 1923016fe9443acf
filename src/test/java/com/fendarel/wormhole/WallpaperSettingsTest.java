/*
 * Checks that the settings screen edits the same preferences a live Wallpaper follows. The
 * Wallpaper is built first so it is already listening. The list and checkbox are then changed and
 * the main looper is idled so the change callbacks run.
 */
package com.fendarel.wormhole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest
{
	@Test
	public void settingsScreenChangesReachTheRunningWallpaper()
	{
		Wallpaper wallpaper = new Wallpaper(RuntimeEnvironment.getApplication());
		WallpaperSettings screen = Robolectric.setupActivity(WallpaperSettings.class);
		assertEquals(9, screen.getPreferenceScreen().getPreferenceCount());

		((ListPreference) screen.findPreference("wallpaper_colorlist")).setValueIndex(1);
		((CheckBoxPreference) screen.findPreference("wallpaper_turbo")).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();

		Object objects = Peek.field(wallpaper, "objects");
		// Colour list index 1 selects tunnel mode 1, with R lifted to a minimum of 0.4 and G
		// capped at 0.2. Turbo gives a 33 ms frame interval.
		assertEquals(1, Peek.field(objects, "nTunnelColorMode"));
		assertEquals(0.4f, Peek.field(objects, "fTunnelRClrMin"));
		assertEquals(0.2f, Peek.field(objects, "fTunnelGClrMax"));
		assertEquals(33L, Peek.field(wallpaper, "targetFrameInterval"));
	}
}
