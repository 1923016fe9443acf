package com.fendarel.wormhole;

import net.rbgrn.gl.GLWallpaperService;

public class WallpaperService extends GLWallpaperService
{
	private WallpaperRenderer renderer;

	@Override
	public Engine onCreateEngine()
	{
		// Every engine gets a new renderer, and the field keeps only the latest one.
		renderer = new WallpaperRenderer(getApplicationContext());

		GLWallpaperService.GLEngine engine = new GLWallpaperService.GLEngine()
		{
			{
				setRenderer(renderer);
				// Mode 1 draws frames continuously. Pacing comes from the sleep in performFrame.
				setRenderMode(1); // render continuously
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
