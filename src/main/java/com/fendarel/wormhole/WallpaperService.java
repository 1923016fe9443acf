/*
 * Creates the wallpaper engine. Each onCreateEngine call builds a new renderer, wraps it in a GL
 * engine that renders continuously, and routes the engine's battery, scroll-offset and touch
 * events to it. The battery receiver lives from the engine's onCreate to its onDestroy.
 */
package com.fendarel.wormhole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.gl.GLWallpaperService;

public class WallpaperService extends GLWallpaperService
{
	private WallpaperRenderer renderer;

	@Override
	public Engine onCreateEngine()
	{
		renderer = new WallpaperRenderer(getApplicationContext());

		GLWallpaperService.GLEngine engine = new GLWallpaperService.GLEngine()
		{
			// Keeps this engine's own renderer, so a later onCreateEngine that replaces the field
			// does not redirect its events.
			private final WallpaperRenderer engineRenderer = renderer;
			private final BroadcastReceiver powerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Example: a level of 45 on a scale of 50 gives 90. EXTRA_PLUGGED is 0 when
					// unplugged, and Wallpaper treats 0 as running on battery.
					int nLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					engineRenderer.onPowerChange(nLevel, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
				}
			};

			{
				setRenderer(renderer);
				// Pacing comes from the sleep in performFrame.
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}

			@Override
			public void onCreate(SurfaceHolder surfaceHolder)
			{
				super.onCreate(surfaceHolder);
				setTouchEventsEnabled(true);
				// The battery state is sticky, so the receiver also gets the current one at once.
				registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}

			@Override
			public void onDestroy()
			{
				unregisterReceiver(powerReceiver);
				super.onDestroy();
			}

			@Override
			public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
			{
				// Wallpaper takes the fractional xOffset (0 left, 1 right) as its xDiv.
				engineRenderer.onOffsetsChanged(xPixels, yPixels, xOffset, yOffset);
			}

			@Override
			public void onTouchEvent(MotionEvent event)
			{
				// A lift sends (-1,-1), which Wallpaper treats as no touch. Every other action
				// passes its coordinates.
				if (event.getAction() == MotionEvent.ACTION_UP)
					engineRenderer.onTouch(-1, -1);
				else
					engineRenderer.onTouch(event.getX(), event.getY());
			}
		};
		return engine;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
