package com.fendarel.wormhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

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
		long deadline = System.currentTimeMillis() + 60000;
		while (gl.nFrames < 5 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();

		assertTrue("frames drawn: " + gl.nFrames, gl.nFrames >= 5);
		assertEquals(5, (int) gl.total.get("glTexImage2D"));
		assertEquals(1, (int) gl.lastFrame.get("glDrawTexiOES"));
		assertTrue(gl.lastFrame.get("glDrawArrays") > 0);
	}

	@Test
	public void rendererRefusesGlWithoutGL11Ext()
	{
		GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (p, m, a) -> null);
		WallpaperRenderer renderer = new WallpaperRenderer(RuntimeEnvironment.getApplication());
		assertThrows(RuntimeException.class, () -> renderer.onSurfaceCreated(gl, null));
	}
}
