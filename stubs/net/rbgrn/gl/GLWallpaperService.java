/*
 * Stand-in for the GLWallpaperService library, which no registry here serves; own code, with only the
 * members that the wallpaper calls. There is no EGL or GL under Robolectric, so each GLEngine drives its
 * renderer on one render thread with a plain stand-in GL (StandInGL: a Proxy over GL10, GL11 and GL11Ext
 * that hands out texture names and counts the calls it gets): surface created and changed before the
 * first frame, then frames continuously in render mode 1 while visible, until the surface or engine goes.
 */
package net.rbgrn.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public abstract class GLWallpaperService extends WallpaperService
{
	public interface Renderer extends GLSurfaceView.Renderer
	{
	}

	public class GLEngine extends Engine
	{
		public final StandInGL standInGL = new StandInGL();
		private final GL10 gl = (GL10) Proxy.newProxyInstance(GL11Ext.class.getClassLoader(),
				new Class<?>[] { GL11.class, GL11Ext.class }, standInGL);
		private Renderer renderer;
		private int nRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private Thread renderThread;
		private boolean bVisible;
		private boolean bSizeChanged;
		private int nWidth;
		private int nHeight;

		public void setRenderer(Renderer renderer)
		{
			this.renderer = renderer;
		}

		public void setRenderMode(int nRenderMode)
		{
			this.nRenderMode = nRenderMode;
		}

		@Override
		public synchronized void onSurfaceCreated(SurfaceHolder holder)
		{
			renderThread = new Thread(this::render, "GLThread");
			renderThread.start();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			nWidth = width;
			nHeight = height;
			bSizeChanged = true;
			notifyAll();
		}

		@Override
		public synchronized void onVisibilityChanged(boolean visible)
		{
			bVisible = visible;
			notifyAll();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			stopRendering();
		}

		@Override
		public void onDestroy()
		{
			stopRendering();
		}

		private void stopRendering()
		{
			Thread thread;
			synchronized (this)
			{
				thread = renderThread;
				renderThread = null;
				notifyAll();
			}
			if (thread != null && thread != Thread.currentThread())
			{
				try
				{
					thread.join();
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		/** The render thread: created, changed, then one frame a turn while it may draw. */
		private void render()
		{
			boolean bCreated = false;
			while (true)
			{
				boolean bChanged;
				synchronized (this)
				{
					while (renderThread == Thread.currentThread()
							&& !(bVisible && nWidth > 0 && (nRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || bSizeChanged)))
					{
						try
						{
							wait();
						} catch (InterruptedException e)
						{
							return;
						}
					}
					if (renderThread != Thread.currentThread())
						return;
					bChanged = bSizeChanged;
					bSizeChanged = false;
				}
				if (!bCreated)
				{
					// This stub passes a null EGLConfig, unlike the library, whose GL thread
					// passes the config it chose.
					renderer.onSurfaceCreated(gl, null);
					bCreated = true;
				}
				if (bChanged)
					renderer.onSurfaceChanged(gl, nWidth, nHeight);
				renderer.onDrawFrame(gl);
				standInGL.endFrame();
			}
		}
	}

	/** Does no drawing: names textures, answers zero, and counts the calls in all and per frame. */
	public static final class StandInGL implements InvocationHandler
	{
		public final Map<String, Integer> total = new ConcurrentHashMap<>();
		public volatile Map<String, Integer> lastFrame = new HashMap<>();
		public volatile int nFrames;
		private Map<String, Integer> frame = new HashMap<>();
		private int nNextName = 1;

		@Override
		public synchronized Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class)
				return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? hashCode() : "StandInGL";
			total.merge(name, 1, Integer::sum);
			frame.merge(name, 1, Integer::sum);
			if (name.equals("glGenTextures") && args[1] instanceof int[])
			{
				for (int i = 0; i < (Integer) args[0]; i++)
					((int[]) args[1])[(Integer) args[2] + i] = nNextName++;
			}
			Class<?> type = method.getReturnType();
			// Every GL query answers zero or null here (glGetError 0, glGetString null), unlike a
			// real GL.
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		}

		private synchronized void endFrame()
		{
			lastFrame = frame;
			frame = new HashMap<>();
			nFrames++;
		}
	}
}
