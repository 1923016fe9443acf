package com.fendarel.wormhole;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Owns the live wallpaper scene: it reads the settings, picks the frame rate from the power state,
 * fills the background texture and draws each frame. It registers itself as a preferences listener
 * in the constructor and is never unregistered in this class.
 */
public final class Wallpaper implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// Constants
	private static final String TAG = "Stars";
	public static final String SHARED_PREFS_NAME = "livewallpapersettings";
	private static final int RELEASE_MODE = 0;							// 1 Release Mode. 0 Debug Mode.
	
	private static final int BGND_BPP = 3;								// Bytes per pixel of main texture data
	private static final int MAX_WIDTH=512;								// Max pixel width of main texture
	private static final int MAX_HEIGHT=512;							// Max pixel height of main texture
	
	private static final long MIN_SLEEP_TIME = 10;						// A frame sleeps only when more than this many ms of its budget remain
	
	// Fields
	private Context myContext;											// My application Context
	private boolean glInited = false;									// True if gl stuff is initialized
	private long targetFrameInterval = 66;								// This is the time taken per frame. Low numbers are faster
	private static final long fpsInterval = 10 * 1000;					// Output FPS every X amount of time
	private long lastFpsTime = -1;										// Last time based of currentTimeMillis()
	private int frameCounter = 0;										// Counter used when outputting FPS info
	private int pictureWidth=512;										// This is the width of the original picture loaded
	
	private int glTextureId0 = -1;	                            		// Texture pointer 0
	private int glTextureId1 = -1;	                            		// Texture pointer 1
	private int glTextureId2 = -1;	                            		// Texture pointer 2
	private int glTextureId3 = -1;	                            		// Texture pointer 3
	private int glTextureId4 = -1;	                            		// Texture pointer 4
	private int textureWidth;	 	  									// This is the width of the texture that we are going to use
	private int textureHeight;	  										// This is the height of the texture that we are going to use
	
	private int[] textureCrop0 = new int[4];							// Culled texture source
	private int fWindowsSizeX = 2;										// Size of the surface/viewport x
	private int fWindowsSizeY = 2;										// Size of the surface/viewport y
	
	private ByteBuffer pixelBuffer;										// Store the texture image in this buffer
	
	private Objects objects;									        // Create the objects class
	
	private boolean bOnSaver=false;										// Show minimal version therefore
	
	private static Random random = new Random();						// Shared random number generator

	private SharedPreferences mPreferences;								// The preferences object that holds our settings
	
	private boolean bFlickSense;

	public boolean bHorizontalMode;
	
	private boolean bTurbo=false;
	private boolean bUFOs=true;
	
	private int nColorMode;
	private int nBattMode=2;
	
	private int nGlobalBattLevel;
	
    /** Enables the use of culling and cropping to obtain landscape */
    private int xWallOffset=0;
    
    private int nDelayCounter=0;
    
    public Wallpaper(Context activityContext)
    {
		myContext = activityContext;
		
		// Create the objects class
		objects = new Objects();
		
		mPreferences = activityContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        // Runs the listener once by hand, so the fields hold the stored settings before the first
        // frame. The key passed is not read by the handler.
        onSharedPreferenceChanged(mPreferences, "wallpaper_settings");
    }	
	
    // Read settings
	 public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	 {
		 int nClrSpeedMode;
		 int nNebulaConcentration;
		 int nCameraSpeed;
		 int nCycleMode;
		 
		 // Each list value maps to a mode number. An unmatched string keeps the previous
		 // nColorMode and nBattMode, but falls back to 0 for the cycle, colour speed, camera and
		 // nebula values.
		 String strTemp=prefs.getString("wallpaper_colorlist","Rainbow");	// colour
		    if (strTemp.equalsIgnoreCase("Rainbow"))
		    	nColorMode=0;
		    if (strTemp.equalsIgnoreCase("Red"))
		    	nColorMode=1;
		    if (strTemp.equalsIgnoreCase("Green"))
		    	nColorMode=2;
		    if (strTemp.equalsIgnoreCase("Blue"))
		    	nColorMode=3;
		 strTemp=prefs.getString("wallpaper_cyclelist","1 minute cycle");	//cyclelist
		    nCycleMode=0;
		    if (strTemp.equalsIgnoreCase("Wormhole 1"))
		    	nCycleMode=0;
		    if (strTemp.equalsIgnoreCase("Wormhole 2"))
		    	nCycleMode=1;
		    if (strTemp.equalsIgnoreCase("Wormhole 3"))
		    	nCycleMode=2;
		    if (strTemp.equalsIgnoreCase("Wormhole 4"))
		    	nCycleMode=3;
		    if (strTemp.equalsIgnoreCase("10 second cycle"))
		    	nCycleMode=4;
		    if (strTemp.equalsIgnoreCase("1 minute cycle"))
		    	nCycleMode=5;
		    if (strTemp.equalsIgnoreCase("1 hour cycle"))
		    	nCycleMode=6;
		    if (strTemp.equalsIgnoreCase("Disable Wormhole"))
		    	nCycleMode=7;
		 strTemp=prefs.getString("wallpaper_battlist","Below 50% battery");	//battlist
		    if (strTemp.equalsIgnoreCase("Always"))
		    	nBattMode=0;
		    if (strTemp.equalsIgnoreCase("When on battery power"))
		    	nBattMode=1;
		    if (strTemp.equalsIgnoreCase("Below 50% battery"))
		    	nBattMode=2;
		    if (strTemp.equalsIgnoreCase("Below 20% battery"))
		    	nBattMode=3;
		    if (strTemp.equalsIgnoreCase("Never"))
		    	nBattMode=4;
		 strTemp=prefs.getString("wallpaper_clrspeedlist","Medium");	//clrspeedlist
		    nClrSpeedMode=0;
		    if (strTemp.equalsIgnoreCase("Slow"))
		    	nClrSpeedMode=0;
		    if (strTemp.equalsIgnoreCase("Medium"))
		    	nClrSpeedMode=1;
		    if (strTemp.equalsIgnoreCase("Fast"))
		    	nClrSpeedMode=2;
		    if (strTemp.equalsIgnoreCase("Rapid"))
		    	nClrSpeedMode=3;
		 strTemp=prefs.getString("wallpaper_camspeedlist","Slow");	//camspeedlist
		    nCameraSpeed=0;
		    if (strTemp.equalsIgnoreCase("Slow"))
		    	nCameraSpeed=0;
		    if (strTemp.equalsIgnoreCase("Medium"))
		    	nCameraSpeed=1;
		    if (strTemp.equalsIgnoreCase("Fast"))
		    	nCameraSpeed=2;
		 strTemp=prefs.getString("wallpaper_nebulalist","Low");	//nebulalist
		    // Lower numbers mean denser nebula: "Minimal" gives 10 and "Excessive" gives 2. An
		    // unknown string gives 0.
		    nNebulaConcentration=0;
		    if (strTemp.equalsIgnoreCase("Minimal"))
		    	nNebulaConcentration=10;
		    if (strTemp.equalsIgnoreCase("Low"))
		    	nNebulaConcentration=8;
		    if (strTemp.equalsIgnoreCase("Medium"))
		    	nNebulaConcentration=6;
		    if (strTemp.equalsIgnoreCase("High"))
		    	nNebulaConcentration=4;
		    if (strTemp.equalsIgnoreCase("Excessive"))
		    	nNebulaConcentration=2;
		    
		 bFlickSense = prefs.getBoolean("wallpaper_flickmode", false);	//flickmode
		 bTurbo=prefs.getBoolean("wallpaper_turbo", false);	//turbo            
		 // Resetting the saver here means the next onPowerChange call has to re-apply battery
		 // saving after a settings change.
		 bOnSaver=false;		    
		 if (bTurbo)
			 setFPS(2);
		 else
			 setFPS(1);
         bUFOs=prefs.getBoolean("wallpaper_ships", true);	//ships   
         
         objects.setOptions(nColorMode,nCycleMode,nClrSpeedMode,nCameraSpeed,nNebulaConcentration,bUFOs);
	 }
	 
	 /**
	  * A power source of 0 is treated as running on battery. A lower nBattMode saves power more
	  * eagerly, and mode 4 never saves. Each branch sets bOnSaver before setFPS, because setFPS
	  * passes that flag on to Objects.
	  */
	 public void onPowerChange(int nBattLevel,int nPowerSource)
	 {
		 nGlobalBattLevel=nBattLevel;
		 
		 if (nBattMode==0) // Always
		 {
			 bOnSaver=true;
			 setFPS(0);
		 }
		 
		 if (nBattMode==1) // When on battery
		 {
			if (nPowerSource==0)
			 {
					 bOnSaver=true;
					 setFPS(0);			 
			 }
			 else
			 {
					bOnSaver=false;
					if (bTurbo)
							setFPS(2);
						else
							setFPS(1);					 
			 }			
		 }		 		 
		 
		 if (nBattMode==2) // Below 50%
		 {
			if (nPowerSource==0 && nBattLevel<50)
			 {
					 bOnSaver=true;
					 setFPS(0);			 
			 }
			 else
			 {
					bOnSaver=false;
					if (bTurbo)
							setFPS(2);
						else
							setFPS(1);					 
			 }			
		 }		 
		 
		 if (nBattMode==3) // Below 20%
		 {
			if (nPowerSource==0 && nBattLevel<20)
			 {
					 bOnSaver=true;
					 setFPS(0);			 
			 }
			 else
			 {
					bOnSaver=false;
					if (bTurbo)
							setFPS(2);
						else
							setFPS(1);					 
			 }			
		 }		 

		 if (nBattMode==4) // Never
		 {
			 bOnSaver=false;
			 if (bTurbo)
					setFPS(2);
				else
					setFPS(1);			 
		 }
	 }
	 
	/**
	 * Levels 0, 1 and 2 give 100, 50 and 33 ms per frame. Any other level leaves the interval
	 * unchanged but still notifies Objects of the saver state.
	 */
	public void setFPS(int nLevel)
	{
		if (nLevel==0)
			targetFrameInterval = 100; // 10 fps
		if (nLevel==1)
			targetFrameInterval = 50; // 20 fps
		if (nLevel==2)
			targetFrameInterval = 33; // 30 fps
		
		objects.notifyPowerMode(bOnSaver);
	}

    private float fTouchX=-1.0f;
    private float fTouchY=-1.0f;
    
	/**
	 * An x of -1 means the touch has ended, and both coordinates are reset to -1.
	 */
	public void onTouch(float fX,float fY)
	{
		if (fX==-1)
		{
			fTouchX=-1.0f;
			fTouchY=-1.0f;	
			objects.onTouch(fTouchX,fTouchY);
		}
		else
		{
			fTouchX=fX;
			fTouchY=fY;
			objects.onTouch(fX,fY);
		} 		
	}
	
	
	/**
	 * This method is called when the left hand side screens offsets are changed. The offset is normally 0..1 but
	 * with some launchers can have a range that is more. Often is 0/3, 1/3, 2/3, 3/3.
	 * xDiv = 0 means you are on the Left screen, 1 means you are on the right. All good launchers have them set the same.
	 */
	public void onOffsetsChanged(int x, int y, float xDiv, float yDiv)
	{    	
		// xDiv = background position (0.0=left and 1.0=right)
    	
    	boolean bFlicked=false;
    	
    	// Check if we have flicked to a new screen
    	
    	if (bFlickSense)
    	{
	    	// nDelayCounter is set to 7 and counts down once per frame in updateFrame, so one
	    	// flick cannot switch the colour set again for 7 frames.
	    	if (xDiv>0.9f && nDelayCounter==0)
	    	{
	    		nDelayCounter=7;
	    		bFlicked=true;
	    		
	    		nGlobalMode++;
	    		if (nGlobalMode>3)
	    			nGlobalMode=0;
	    		setGlobalColorSet(nGlobalMode);  			
	    	}
    	}
    	
    	// At least 256 pixels must remain, so the scroll range pictureWidth-256 never goes
    	// negative. For example, a width of 512 and xDiv 0.5 give an xWallOffset of 128.
    	if (pictureWidth<256)
    		pictureWidth=256;
    	
    	xWallOffset=(int)((pictureWidth-256)*xDiv);
    	
    	objects.notifyViewOffset(xDiv,bFlicked);
    }

	/**
	 * Loads the background texture (this is used as home) 
	 * @param nRef, id of the texture to use
	 * @return true if the background was loaded
	 */
	private boolean LoadBackground(int nRef)
	{
	    	Bitmap bMap=null;
	    	
	    	if (nRef==0)
	    		bMap=BitmapFactory.decodeResource(myContext.getResources(),R.drawable.back);
	   		
        if (bMap!=null)
        {
        	pictureWidth=bMap.getWidth();		// Width of the background picture
        	// The width is capped so the rows fit the 512x512 texture. The stride given to
        	// getPixels is the capped width, so tempBuffer holds rows packed at that width.
        	if (pictureWidth>MAX_WIDTH)			// Reduce big photos down to 512 wide
        		pictureWidth=MAX_WIDTH;

        	int nHeight=MAX_HEIGHT;										 
        	if (bMap.getHeight()<MAX_HEIGHT)	// But don't goto bigger than the height given
        		nHeight=bMap.getHeight();

        	IntBuffer tempBuffer = IntBuffer.allocate(MAX_WIDTH*MAX_HEIGHT);
        	
        	bMap.getPixels(tempBuffer.array(), 0, pictureWidth, 0, 0, pictureWidth, nHeight);
        	
        	// Now convert the texture into an RGB Value
        	
    	    for (int y=0; y<nHeight; y++)
    	    {
    	    ((Buffer) pixelBuffer).position(y*MAX_WIDTH*BGND_BPP);	// Each row starts at the texture's width
    	    for (int x=0; x<pictureWidth; x++ )
    	    {
    	    	// Bitmap pixels are ARGB ints. Alpha is dropped, and three RGB bytes are written
    	    	// per pixel to match BGND_BPP and the GL_RGB upload.
    	    	final long bitClr=tempBuffer.get(pictureWidth*y+x);
    	    	short sRed=(short)((((bitClr) & 0x00FF0000) >> 16) & 0xFF);
    	    	short sGreen=(short)((((bitClr) & 0x0000FF00) >> 8) & 0xFF);
    	    	short sBlue=(short)(((bitClr) & 0x000000FF) & 0xFF);

    	        pixelBuffer.put((byte)(sRed & 0xFF));
    	        pixelBuffer.put((byte)(sGreen & 0xFF));
    	        pixelBuffer.put((byte)(sBlue & 0xFF));	
    	    }
    	    }  	    
        }
        else
        	return false;
        
        return true;
	}
	
	/**
	 * 	Sets up the scene, loads the background and initializes gl for the given surface size.
	 */
	public void initialize(int surfaceWidth, int surfaceHeight, GL11 gl)
	{
		Log.v(TAG,"Screen: W="+surfaceWidth+" H="+surfaceHeight);
		
		fWindowsSizeX=surfaceWidth;
		fWindowsSizeY=surfaceHeight;
		
		// A surface taller than it is wide counts as portrait. Only portrait scrolls the
		// background with the wallpaper offset.
		if (surfaceWidth<surfaceHeight)
		{
			bHorizontalMode=false;
		}
		else
		{
			bHorizontalMode=true;
		}
		

		if (!bHorizontalMode)
		{
			textureWidth=MAX_WIDTH;
			textureHeight=MAX_HEIGHT;
			textureCrop0[0]=xWallOffset;									// This is really the X Offset
			textureCrop0[1]=MAX_HEIGHT;										// This is really the Y Offset
			textureCrop0[2]=256;											// This is the width of the cropped portion
			// A negative crop height flips the image vertically, starting from y=MAX_HEIGHT.
			textureCrop0[3]=0-textureHeight;								// This is the height of the cropped portion
		}
		else
		{
			textureWidth=MAX_WIDTH;
			textureHeight=MAX_HEIGHT;
			textureCrop0[0]=0;											// This is really the X Offset
			textureCrop0[1]=0;											// This is really the Y Offset
			textureCrop0[2]=MAX_WIDTH;									// This is the width of the cropped portion
			textureCrop0[3]=256;										// This is the height of the cropped portion
			xWallOffset=0;
		}

		initScene();
		
		// Prepare the Pixel Buffer for textures.
	    pixelBuffer = ByteBuffer.allocate(MAX_WIDTH*MAX_HEIGHT*BGND_BPP);
	    
	    // Load the background first
		LoadBackground(0);

		objects.loadResources(myContext);
		
		// glInited is only ever set to false, in initGl, so this reset never runs with the code as
		// shown.
		if(glInited)
		{
			resetGl(gl);
		}
		initGl(gl, surfaceWidth, surfaceHeight);
		initGlTexture(gl); // Loads the textures into gl
		
		Log.v(TAG,"initialize Done");
}
	
	private float fRed;
	private float fGreen;
	private float fBlue;
	private float fRedWay;
	private float fGreenWay;
	private float fBlueWay;	
	
	private void initScene()
	{
	    fRed=0;
	    fGreen=0;
	    fBlue=0;
		if ( random.nextBoolean() )
			fRedWay=0.01f;
		else
			fRedWay=-0.01f;
		if ( random.nextBoolean() )
			fGreenWay=0.01f;
		else
			fGreenWay=-0.01f;
		if ( random.nextBoolean() )
			fBlueWay=0.01f;
		else
			fBlueWay=-0.01f;

		objects.setScene(fWindowsSizeX,fWindowsSizeY,256,10);
	}
	
	
	 private int nGlobalMode=0;		// "Global" is a set of scene colours, 0=none. 
	 
	 private void setGlobalColorSet(int nSet)
	 {
		 nGlobalMode=nSet;
	 }
    
	private float fDistanceX=0.0f;
	private float fDistanceY=0.0f;
    
	private float fDistanceXWay=-0.2f;
	private float fDistanceYWay=-0.2f;
	
	private void updateMovement()
	{
		fDistanceX+=fDistanceXWay;
		if (fDistanceX<0.0f)
		{
			fDistanceXWay=2.0f;
		}
		if (fDistanceX>255.0f)
		{
			fDistanceXWay=-2.0f;
		}
		fDistanceY+=fDistanceYWay;
		if (fDistanceY<0.0f)
		{
			fDistanceYWay=2.0f;
		}
		if (fDistanceY>255.0f)
		{
			fDistanceYWay=-2.0f;
		}		
		// This passes the target frame rate to Objects, for example 1000/50 = 20.
		objects.updateSceneFrame( (int)(1000/targetFrameInterval) );

		// nGlobalMode is forced to 0 every frame, so the flick colour set is replaced at once and
		// only the drifting tint below is applied.
		nGlobalMode=0;
		if (nGlobalMode==0) // Rate of change
		{
			// range = 0.05f to 0.15f
			final float fMax=0.15f;
			final float fMin=0.05f;
			final float inc=0.001f;
			
		    fRed+=fRedWay;
		    fGreen+=fGreenWay;
		    fBlue+=fBlueWay;
		    
		    // Each channel drifts between 0.05 and 0.15. Going up, the step is 0.001 to 0.0025.
		    // Going down, the step is always -0.001.
		    if (fRed<fMin)
		    {
		    	fRed=fMin;
		    	fRedWay=inc+(random.nextFloat()*0.0015f);
		    }
		    if (fGreen<fMin)
		    {
		    	fGreen=fMin;
		    	fGreenWay=inc+(random.nextFloat()*0.0015f);
		    }
		    if (fBlue<fMin)
		    {
		    	fBlue=fMin;
		    	fBlueWay=inc+(random.nextFloat()*0.0015f);
		    }
		    
		    if (fRed>fMax)
		    {
		    	fRed=fMax;
		    	fRedWay=0.0f-inc;
		    }
		    if (fGreen>fMax)
		    {
		    	fGreen=fMax;
		    	fGreenWay=0.0f-inc;
		    }
		    if (fBlue>fMax)
		    {
		    	fBlue=fMax;
		    	fBlueWay=0.0f-inc;
		    }
		    
		    objects.setGlobalColors(fRed,fGreen,fBlue);
		}
	}
    
	private int nFrameCounter=0;
	private int nFrameCounterInc=1;
	
	private void updateFrame()
	{	
		if (nDelayCounter>0)		
			nDelayCounter--;
		
		nFrameCounter+=nFrameCounterInc;
		// The counter bounces between 0 and 63.
		if (nFrameCounter>62)
			nFrameCounterInc=-1;
		if (nFrameCounter==0)
			nFrameCounterInc=1;
	
		updateMovement();
	}
	
	private void resetGl(GL11 gl)
	{
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL11.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	private void initGl(GL11 gl, int surfaceWidth, int surfaceHeight)
	{
			    gl.glEnable(GL11.GL_TEXTURE_2D);
			    gl.glShadeModel(GL11.GL_SMOOTH);

				gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
				gl.glClearDepthf(1.0f);

				gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT,
							GL11.GL_NICEST);

	            gl.glEnable(GL11.GL_BLEND);
	            gl.glDisable(GL11.GL_DEPTH_TEST);
	            gl.glEnable(GL11.GL_DITHER);
	            // Additive blending: drawn layers brighten what lies beneath them instead of
	            // covering it.
	            gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
				
				// This guards the aspect ratio division against a zero height.
				if (surfaceHeight==0)
					surfaceHeight=1;
				gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
				gl.glMatrixMode(GL11.GL_PROJECTION);
				gl.glLoadIdentity();

				GLU.gluPerspective(gl, 25.0f, (float) surfaceWidth
					/ (float) surfaceHeight, 0.1f, 150.0f);
				gl.glMatrixMode(GL11.GL_MODELVIEW);
				gl.glLoadIdentity();
		
		// Textures from an earlier GL context are invalid. This frees the old names before new
		// ones are generated.
		glInited = false;
	}

	/**
	 * Release any textures. New devices create a new GL context
	 * so textures keep growing, but old gl ID pointers are invalid.
	 * @param gl
	 */
	private void releaseTexture(GL11 gl)
	{
	    if (glTextureId0 != -1)
	    	gl.glDeleteTextures(1,new int[]{glTextureId0}, 0);
	    if (glTextureId1 != -1)
	    	gl.glDeleteTextures(1,new int[]{glTextureId1}, 0);
	    if (glTextureId2 != -1)
	    	gl.glDeleteTextures(1,new int[]{glTextureId2}, 0);
	    if (glTextureId3 != -1)
	    	gl.glDeleteTextures(1,new int[]{glTextureId3}, 0);
	    if (glTextureId4 != -1)
	    	gl.glDeleteTextures(1,new int[]{glTextureId4}, 0);
	}
	
	/**
	 * This method is called when the surface changes and creates any textures needed
	 * for the program. 
	 * Note: When the resolution changes this method gets called again, but in a new
	 * context, meaning all textures created previously are lost.
	 */
	private void initGlTexture(GL11 gl)
	{
		// If a previous texture exists then delete it
	    releaseTexture(gl);
		
		int[] textures = new int[5];
		// Name 0 is the background, and names 1 to 4 go to the four Objects textures in order.
		gl.glGenTextures(5, textures, 0);

	    glTextureId0=textures[0];
	    glTextureId1=textures[1];
	    glTextureId2=textures[2];
	    glTextureId3=textures[3];
	    glTextureId4=textures[4];
	    
	    initSpecificTexture(gl,0);
	    initSpecificTexture(gl,1);
	    initSpecificTexture(gl,2);
	    initSpecificTexture(gl,3);
	    initSpecificTexture(gl,4);
	    
	    // Put a black screen up until it's time to animate
	    gl.glClearColorx(0, 0, 0, 0);
	    gl.glClear(GL11.GL_COLOR_BUFFER_BIT); // clear the color buffer
	}

	public void initSpecificTexture(GL11 gl,int nTextureRef)
	{
	    if (nTextureRef==0)
	    {
	    gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId0);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_S,GL11.GL_CLAMP_TO_EDGE);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_T,GL11.GL_CLAMP_TO_EDGE);
	    ((Buffer) pixelBuffer).rewind();
	    gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, textureWidth, textureHeight, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixelBuffer);	    
	    }
	    if (nTextureRef==1)
	    	objects.initTexture(gl,0,glTextureId1);
	    if (nTextureRef==2)
	    	objects.initTexture(gl,1,glTextureId2);
	    if (nTextureRef==3)
	    	objects.initTexture(gl,2,glTextureId3);
	    if (nTextureRef==4)
	    	objects.initTexture(gl,3,glTextureId4);

	}
	
	public void dispose(GL11 gl)
	{
		releaseTexture(gl);
	}
	
	public void performFrame(GL11 gl, int surfaceWidth, int surfaceHeight)
    {
		long frameStartTime = System.currentTimeMillis();

	    gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

	    gl.glEnable(GL11.GL_BLEND);
	    gl.glDisable(GL11.GL_DEPTH_TEST);
	    
	    // The crop is reset to the full texture each frame, and then narrowed for portrait, before
	    // the background is bound and drawn.
	    textureCrop0[0]=0;												// X
	    textureCrop0[1]=0;												// Y
	    textureCrop0[2]=MAX_WIDTH;										// Width
	    textureCrop0[3]=MAX_HEIGHT;										// Height
	    
	    // Only adjust the crop dimensions (width) on the home screen
		if (!bHorizontalMode)
		{
			textureCrop0[0]=xWallOffset/4;												// X
            textureCrop0[2]=256;													// Width
		}
	    
	    gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId0);
	    gl.glTexParameteriv(GL11.GL_TEXTURE_2D,
		    GL11Ext.GL_TEXTURE_CROP_RECT_OES,
		    textureCrop0, 0);
	    
	    // -- Paint Background
	    
	    gl.glColor4f(fRed,fGreen,fBlue,1.0f);

	    ((GL11Ext)gl).glDrawTexiOES(0, 0, 0, surfaceWidth, surfaceHeight); // Draw the texture onto the screen
    
	    updateFrame();
	    
		objects.drawScene(gl,glTextureId1,glTextureId2,glTextureId3,glTextureId4);
		
		long frameEndTime = System.currentTimeMillis();
		long delta = frameEndTime - frameStartTime;
		// The frame sleeps only when more than 10 ms of the frame budget remains. Otherwise it
		// continues at once.
		if(targetFrameInterval - delta > MIN_SLEEP_TIME)
		{
			try
			{
				// Sleep takes msecs
				Thread.sleep(targetFrameInterval - delta);
			} catch (InterruptedException e)
			{
				// Ignore
			}
		}

		frameCounter++;
		if(lastFpsTime == -1)
		{
			// Initialize
			lastFpsTime = frameEndTime;
		} else if(frameEndTime - lastFpsTime >= fpsInterval)
		{
			// Measure FPS over the interval
			float fps = frameCounter
					/ ((frameEndTime - lastFpsTime) / 1000.0f);
			
			frameCounter = 0;
			lastFpsTime = frameEndTime;
		}

    }
}
