package com.fendarel.wormhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest
{
	private final WallpaperService service = Robolectric.setupService(WallpaperService.class);
	/**
	 * The cast holds only while onCreateEngine returns a GLWallpaperService.GLEngine, which the
	 * frame test needs for standInGL.
	 */
	private final GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();

	@Test
	public void visibleEngineUploadsTexturesAndDrawsSpritesEachFrame() throws InterruptedException
	{
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		GLWallpaperService.StandInGL gl = engine.standInGL;
		// Frames come from the separate render thread, so the loop polls for five of them with a
		// 60-second limit instead of counting on a fixed delay.
		long deadline = System.currentTimeMillis() + 60000;
		while (gl.nFrames < 5 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		// Stopping joins the render thread, so the counters no longer change while they are
		// asserted.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();

		assertTrue("frames drawn: " + gl.nFrames, gl.nFrames >= 5);
		// Five uploads in total across at least five frames shows the textures are uploaded once,
		// not on every frame.
		assertEquals(5, (int) gl.total.get("glTexImage2D"));
		assertEquals(1, (int) gl.lastFrame.get("glDrawTexiOES"));
		assertTrue(gl.lastFrame.get("glDrawArrays") > 0);
	}

	private Object wallpaper()
	{
		// Depends on the private field names engineRenderer and wp.
		return Peek.field(Peek.field(engine, "engineRenderer"), "wp");
	}

	@Test
	public void scrollingShiftsTheSceneAndAFlickStepsTheColourMode()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("wallpaper_flickmode", true).commit();
		Object objects = Peek.field(wallpaper(), "objects");

		// An offset of 0 with step 0.25 gives nOffset -128 and leaves the colour mode alone. An
		// offset of 1 with pixel offset -720 gives 128 and counts as a flick, which moves the mode
		// from 0 to 1.
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		assertEquals(-128, Peek.field(objects, "nOffset"));
		assertEquals(0, Peek.field(objects, "nTunnelColorMode"));

		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -720, 0);
		assertEquals(128, Peek.field(objects, "nOffset"));
		assertEquals(1, Peek.field(objects, "nTunnelColorMode"));
	}

	@Test
	public void lowBatteryOnBatteryPowerSavesUntilPluggedIn()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Level 60 on scale 200 is 30 percent, unplugged. Because the broadcast is sticky, a
		// receiver registered later in onCreate still gets it.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
		app.sendStickyBroadcast(battery);
		engine.onCreate(engine.getSurfaceHolder());
		// Idling runs the broadcast delivery queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, Peek.field(wallpaper(), "bOnSaver"));
		assertEquals(100L, Peek.field(wallpaper(), "targetFrameInterval"));

		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, Peek.field(wallpaper(), "bOnSaver"));
		assertEquals(50L, Peek.field(wallpaper(), "targetFrameInterval"));

		// After onDestroy an unplugged broadcast must not turn the saver back on, which shows the
		// receiver no longer gets updates.
		engine.onDestroy();
		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, Peek.field(wallpaper(), "bOnSaver"));
	}

	@Test
	public void touchReachesTheWallpaperAndALiftClearsIt()
	{
		engine.onCreate(engine.getSurfaceHolder());
		// The engine must not set FLAG_NOT_TOUCHABLE, or no touch events would reach it.
		assertEquals(0, (int) Peek.field(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
		assertEquals(100f, Peek.field(wallpaper(), "fTouchX"));
		assertEquals(200f, Peek.field(wallpaper(), "fTouchY"));

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 200f, 0));
		assertEquals(-1f, Peek.field(wallpaper(), "fTouchX"));
		assertEquals(-1f, Peek.field(wallpaper(), "fTouchY"));
	}

	@Test
	public void rendererRefusesGlWithoutGL11Ext()
	{
		// This proxy implements GL11 but not GL11Ext, and every call on it returns null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (p, m, a) -> null);
		WallpaperRenderer renderer = new WallpaperRenderer(RuntimeEnvironment.getApplication());
		assertThrows(RuntimeException.class, () -> renderer.onSurfaceCreated(gl, null));
	}
}
