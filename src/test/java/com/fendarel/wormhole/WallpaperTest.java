/*
 * Tests Wallpaper on its own, with no engine or render thread. Preferences are committed straight
 * to its shared file, and power and offset changes are called directly. Frames run on a GL proxy
 * that records each upload's size and the last crop array, then forwards the call to a StandInGL.
 * Private fields are read through Peek right after each change.
 */
package com.fendarel.wormhole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	private final Wallpaper wallpaper = new Wallpaper(app);
	private final Object objects = Peek.field(wallpaper, "objects");
	private final GLWallpaperService.StandInGL standIn = new GLWallpaperService.StandInGL();
	private final List<Integer> uploads = new ArrayList<>();	// bytes left in each uploaded buffer
	private int[] crop;											// background crop when it was last bound
	/**
	 * The proxy implements GL11Ext as well, so the wallpaper's extension calls succeed. Argument 8
	 * of glTexImage2D is the pixel buffer and argument 2 of glTexParameteriv is the crop array.
	 * The crop is cloned because the caller may reuse and overwrite its array.
	 */
	private final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class, GL11Ext.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glTexImage2D"))
					uploads.add(((Buffer) args[8]).remaining());
				if (method.getName().equals("glTexParameteriv"))
					crop = ((int[]) args[2]).clone();
				return standIn.invoke(proxy, method, args);
			});

	private void set(String key, String value)
	{
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * The resource array must have exactly as many entries as the expected modes, and its order is
	 * the mapping being tested. Each entry is committed, then the field is read at once.
	 */
	private void assertListMaps(String key, int nArray, Object owner, String field, Object... modes)
	{
		String[] values = app.getResources().getStringArray(nArray);
		assertEquals(modes.length, values.length);
		for (int i = 0; i < values.length; i++)
		{
			set(key, values[i]);
			assertEquals(key + "=" + values[i], modes[i], Peek.field(owner, field));
		}
	}

	@Test
	public void eachListValueMapsToItsMode()
	{
		assertListMaps("wallpaper_colorlist", R.array.colorlistArray, wallpaper, "nColorMode", 0, 1, 2, 3);
		assertListMaps("wallpaper_cyclelist", R.array.cyclelistArray, objects, "nWormholeCycleMode", 0, 1, 2, 3, 4, 5, 6, 7);
		assertListMaps("wallpaper_battlist", R.array.battlistArray, wallpaper, "nBattMode", 0, 1, 2, 3, 4);
		assertListMaps("wallpaper_clrspeedlist", R.array.clrspeedlistArray, objects, "fTunnelRInc", 0.001f, 0.011f, 0.024f, -1f);
		assertListMaps("wallpaper_camspeedlist", R.array.cameralistArray, objects, "fCameraMoveMax", 1f, 2f, 4f);
		// Nebula levels map to frame waits that fall from 10 to 2.
		assertListMaps("wallpaper_nebulalist", R.array.nebulalistArray, objects, "nNebulaFrameWait", 10, 8, 6, 4, 2);
	}

	@Test
	public void unknownListValueKeepsColourAndBatteryButResetsTheRest()
	{
		// Known values other than the defaults are set first, so a reset on Unknown is visible.
		prefs.edit().putString("wallpaper_colorlist", "Blue").putString("wallpaper_battlist", "Never")
				.putString("wallpaper_cyclelist", "Wormhole 4").putString("wallpaper_clrspeedlist", "Fast")
				.putString("wallpaper_camspeedlist", "Fast").putString("wallpaper_nebulalist", "High").commit();
		for (String key : new String[] { "wallpaper_colorlist", "wallpaper_battlist", "wallpaper_cyclelist",
				"wallpaper_clrspeedlist", "wallpaper_camspeedlist", "wallpaper_nebulalist" })
			set(key, "Unknown");

		// Colour and battery keep their last values, which are 3 from Blue and 4 from Never. The
		// other lists fall back to their first value, and the nebula wait falls to 0.
		assertEquals(3, Peek.field(wallpaper, "nColorMode"));
		assertEquals(4, Peek.field(wallpaper, "nBattMode"));
		assertEquals(0, Peek.field(objects, "nWormholeCycleMode"));
		assertEquals(0.001f, Peek.field(objects, "fTunnelRInc"));
		assertEquals(1f, Peek.field(objects, "fCameraMoveMax"));
		assertEquals(0, Peek.field(objects, "nNebulaFrameWait"));
	}

	@Test
	public void batteryRuleDecidesSaverAndFrameRate()
	{
		// Each power state is a percent and a plugged flag: 19, 20, 49 and 50 percent unplugged,
		// then 10 percent on USB.
		int[][] power = { { 19, 0 }, { 20, 0 }, { 49, 0 }, { 50, 0 }, { 10, BatteryManager.BATTERY_PLUGGED_USB } };
		// For example, rule 2 saves at 19, 20 and 49 percent but not at 50, so 50 percent
		// unplugged runs at 50 ms. Rule 0 saves even when plugged in, and rule 4 never saves.
		String[] saves = { "SSSSS", "SSSS-", "SSS--", "S----", "-----" };	// per rule, per power state
		String[] rules = app.getResources().getStringArray(R.array.battlistArray);
		for (int r = 0; r < rules.length; r++)
		{
			set("wallpaper_battlist", rules[r]);
			for (int p = 0; p < power.length; p++)
			{
				wallpaper.onPowerChange(power[p][0], power[p][1]);
				boolean bSaves = saves[r].charAt(p) == 'S';
				String state = rules[r] + " at " + power[p][0] + "%, plugged " + power[p][1];
				assertEquals(state, bSaves, Peek.field(wallpaper, "bOnSaver"));
				assertEquals(state, bSaves, Peek.field(objects, "bSaverMode"));
				assertEquals(state, bSaves ? 100L : 50L, Peek.field(wallpaper, "targetFrameInterval"));
			}
		}
		prefs.edit().putBoolean("wallpaper_turbo", true).commit();
		// The last rule applied never saves, so 10 percent unplugged runs at turbo's 33 ms.
		wallpaper.onPowerChange(10, 0);
		assertEquals(33L, Peek.field(wallpaper, "targetFrameInterval"));

		wallpaper.setFPS(0);
		assertEquals(100L, Peek.field(wallpaper, "targetFrameInterval"));
		wallpaper.setFPS(1);
		assertEquals(50L, Peek.field(wallpaper, "targetFrameInterval"));
		wallpaper.setFPS(3);
		assertEquals(50L, Peek.field(wallpaper, "targetFrameInterval"));
	}

	@Test
	public void offsetsScrollTheBackgroundAndAFlickWaitsSevenFrames()
	{
		prefs.edit().putBoolean("wallpaper_flickmode", true).commit();

		wallpaper.onOffsetsChanged(0, 0, 0.5f, 0);
		assertEquals(128, Peek.field(wallpaper, "xWallOffset"));
		assertEquals(0, Peek.field(objects, "nTunnelColorMode"));

		// A step of 0.5 gives xWallOffset 128 and a step of 1 gives 256, and that second call is
		// the flick that moves the mode to 1.
		wallpaper.onOffsetsChanged(0, 0, 1f, 0);
		assertEquals(256, Peek.field(wallpaper, "xWallOffset"));
		assertEquals(1, Peek.field(objects, "nTunnelColorMode"));
		for (int i = 0; i < 6; i++)
			wallpaper.performFrame(gl, 480, 800);
		assertArrayEquals(new int[] { 64, 0, 256, 512 }, crop);
		// After six frames a new flick is still ignored. After the seventh frame, the next flick
		// moves the mode to 2.
		wallpaper.onOffsetsChanged(0, 0, 1f, 0);
		assertEquals(1, Peek.field(objects, "nTunnelColorMode"));
		wallpaper.performFrame(gl, 480, 800);
		wallpaper.onOffsetsChanged(0, 0, 1f, 0);
		assertEquals(2, Peek.field(objects, "nTunnelColorMode"));
	}

	@Test
	public void initializeUploadsEachTextureFromItsStart()
	{
		wallpaper.initialize(480, 800, gl);
		// The first upload is 3 bytes per pixel and the other four are 4. Each count equals the
		// full 512 by 512 size, which shows each buffer was uploaded from position 0.
		assertEquals(Arrays.asList(512 * 512 * 3, 512 * 512 * 4, 512 * 512 * 4, 512 * 512 * 4, 512 * 512 * 4), uploads);
	}
}
