package com.fendarel.wormhole;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the wallpaper host's part under Robolectric. It binds WallpaperService, gives its
 * engine a 480x800 surface, shows it for a few seconds, hides it, and prints what was drawn.
 * Run it with: mvn -q test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
	@Test
	public void start() throws InterruptedException
	{
		// Sends the wallpaper's log lines to the console.
		ShadowLog.stream = System.out;
		WallpaperService service = Robolectric.setupService(WallpaperService.class);
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// This is real time on the render thread, so the frame count varies from one machine to
		// the next.
		Thread.sleep(4000);
		// Hiding parks the render thread, so the printed counts stop moving; a get prints null if
		// no frame was drawn.
		engine.onVisibilityChanged(false);
		GLWallpaperService.StandInGL gl = engine.standInGL;
		System.out.println("frames drawn: " + gl.nFrames + ", sprites in the last frame: "
				+ gl.lastFrame.get("glDrawArrays") + ", textures uploaded: " + gl.total.get("glTexImage2D"));
		// Joins the render thread before the engine and service go.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
	}
}
