/*
 * Forwards the GL surface callbacks and the touch, offset and power events to one Wallpaper
 * instance, which does all of the work. onSurfaceChanged rebuilds the scene at the new size and
 * keeps that size, so every later onDrawFrame draws at the last size reported.
 */
package com.fendarel.wormhole;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import net.rbgrn.gl.GLWallpaperService;

public class WallpaperRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer 
{
	public static final String TAG = "LiveWallpaperWater";
	private Wallpaper wp;
	private int surfaceWidth;
	private int surfaceHeight;
	
	public WallpaperRenderer(Context appContext)
	{
		wp = new Wallpaper(appContext);
	}

	public void onTouch(float fX,float fY)
	{
		wp.onTouch(fX,fY);
	}
		
	public void onOffsetsChanged(int x, int y, float xDiv, float yDiv)
	{
		wp.onOffsetsChanged(x,y,xDiv,yDiv);
	}
	
	public void onPowerChange(int nBattLevel,int nPowerSource)
	{
		wp.onPowerChange(nBattLevel,nPowerSource);
	}
	
	public void onDrawFrame(GL10 gl)
	{
		wp.performFrame((GL11) gl, surfaceWidth, surfaceHeight);
	}

	/**
	 * The main surface changed size. This gets fired a first time when the surface
	 * is created and then again if the orientation changes
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The scene is initialized before the size fields are updated, and onDrawFrame reads those
		// fields.
		wp.initialize(width, height, (GL11) gl);
		surfaceWidth = width;
		surfaceHeight = height;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
	{
		// performFrame casts to GL11Ext to crop and draw the background, so such contexts are
		// refused here.
		if (!(gl instanceof GL11Ext))
		{
			throw new RuntimeException("GL11Ext not supported");
		}
	}

}
