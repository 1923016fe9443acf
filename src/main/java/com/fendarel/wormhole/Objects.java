/*
 * Runs a fixed pool of 84 textured sprite units that together draw an animated space tunnel with
 * OpenGL ES 1.1. loadResources turns four drawable bitmaps into RGBA buffers, initTexture uploads
 * them to caller-supplied texture ids, and drawScene binds the matching texture and draws each
 * live unit as a quad. setScene clears the pool and, on its first call, seeds the scene and
 * pre-runs 600 frames. Each updateSceneFrame call then eases the camera, drifts the tunnel centre
 * and colour, spawns one wormhole ring, fades and moves units, and every nSceneDelay frames calls
 * updateSceneSecond for timed spawns. Units are inner objects that share the outer camera, view
 * offset, global colour and random source.
 */
package com.fendarel.wormhole;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Objects {

private static final int TEX_BPP = 4;       // Pixel size in bytes, RGBA
private static final int TEX_WIDTH = 512;   // Texture width in pixels
private static final int TEX_HEIGHT = 512;  // Texture height in pixels
private static final int TEX_DEPTH = 1024;
/**
 * Texture slots a Unit names in nTexture. drawScene maps 0..3 to its four texture id arguments,
 * and initTexture's nRef uses the same numbering for the four pixel buffers.
 */
private static final int TEXTURE_0 = 0;
private static final int TEXTURE_1 = 1;
private static final int TEXTURE_2 = 2;
private static final int TEXTURE_3 = 3;

/**
 * Per-unit behaviours. updateSceneSecond reacts only to HOVER, ROOTED and UFO, and nudges their
 * velocities once per scene second.
 */
private static final int ACTION_NONE = 0;
private static final int ACTION_CONST = 1;
private static final int ACTION_HOVER = 2;

private static final int ACTION_ROOTED = 3;
private static final int ACTION_FIXED = 4;
private static final int ACTION_LINKED = 5;
private static final int ACTION_UFO = 6;

/**
 * Bounds modes read by Unit.onFrame. PASS frees the unit once it leaves its cube. STAY pushes
 * velocity back toward the cube. The two ALPHADEL modes fade the unit and free it once zPos drops
 * below the start depth.
 */
private static final int BOUNDS_NONE = 0;
private static final int BOUNDS_PASS = 1;
private static final int BOUNDS_STAY = 2;
private static final int BOUNDS_SCALEDEL = 4;
private static final int BOUNDS_ALPHADEL = 5;
private static final int BOUNDS_ASCALEDEL = 6;

/**
 * Area selectors for setBoundsStay. Values are shared between axes, so 1 means LOW on y but FAR on
 * z, and 3 means HIGH on y but NEAR on z.
 */
private static final int BOUNDS_STAY_ALL = 0;
private static final int BOUNDS_STAY_LOW = 1;
private static final int BOUNDS_STAY_MID = 2;
private static final int BOUNDS_STAY_HIGH = 3;
private static final int BOUNDS_STAY_FAR = 1;
private static final int BOUNDS_STAY_FARHALF = 4;
private static final int BOUNDS_STAY_NEAR = 3;

/**
 * Alpha rules applied by updateSceneFrame before onFrame. ALPHAZPOS scales alpha linearly with
 * depth. ALPHAFADE ramps up over z 0..256 and down over 768..1024. ALPHAFADEREAR ramps up only.
 */
private static final int CLR_NONE = 0;
private static final int CLR_ALPHAZPOS = 1;
private static final int CLR_ALPHAFADE = 2;
private static final int CLR_ALPHAFADEREAR = 3;

private static final int PRIORITY_FRONT = 0;
private static final int PRIORITY_MID = 1;
private static final int PRIORITY_BEHIND = 2;

/**
 * Selectors for drawStatic. Only BLACK, RED, HGLASS and NUMBER have a branch there; any other
 * value draws nothing but still resets the colour.
 */
public static final int STATIC_TYPE_HGLASS = 0;
public static final int STATIC_TYPE_BLACK = 3;
public static final int STATIC_TYPE_RED = 4;
public static final int STATIC_TYPE_SUN = 7;
public static final int STATIC_TYPE_MOON = 8;
public static final int STATIC_TYPE_NUMBER = 9;

/**
 * Shared by every Unit for random frame picks and by the spawners for positions, speeds and
 * colours.
 */
private static Random random = new Random();

/**
 * Pool size. AddUnit returns -1 once all 84 slots hold a type other than NONE, and every spawner
 * checks for -1 before touching the unit.
 */
private static final int MAX_UNITS = 84;
private static final int zLogo = 600;
private int screenWidth;
private int screenHeight;
private boolean bHorizontal;
/**
 * Frame counter compared against nSceneDelay; when it reaches that value, updateSceneSecond runs
 * and the counter restarts at 0.
 */
private int SceneBrainDelay = 0;
/**
 * Frames per scene second. It is set each frame from the nFPS argument, or to 15 when nFPS is -1.
 */
private static int nSceneDelay = 15;
private boolean bSceneInitialized = false;
private boolean bInit = false;
private boolean bResourcesLoaded = false;
public static final String TAG = "Ewy";
/**
 * Horizontal shift set by notifyViewOffset and subtracted from every unit's x in draw. An offset
 * of 0..1 maps to -128..128.
 */
private int nOffset = 0;

/**
 * Clock advanced by updateSceneSecond and wrapping at 60. All the spawn schedules are remainder
 * tests on nSecInMinute.
 */
private int nSecInMinute = 0;
private int nMinuteInHour = 0;
/**
 * Tint copied into a unit's draw colour by createType, so setGlobalColors affects only units
 * created after it.
 */
private float globalR = 1.0f;
private float globalG = 1.0f;
private float globalB = 1.0f;
private boolean bDemo = false;

private boolean bDebugPers = false;

//main color mode
//random
//red
//green
//blue;
private int  nTunnelColorMode;

/**
 * Current tunnel red, its signed per-frame step, the step size chosen in setOptions, and the band
 * it bounces within. Green and blue below follow the same scheme.
 */
private float fTunnelR;
private float fTunnelRWay;
private float fTunnelRInc;
private float fTunnelRClrMin;
private float fTunnelRClrMax;

private float fTunnelG;
private float fTunnelGWay;
private float fTunnelGInc;
private float fTunnelGClrMin;
private float fTunnelGClrMax;

private float fTunnelB;
private float fTunnelBWay;
private float fTunnelBInc;
private float fTunnelBClrMin;
private float fTunnelBClrMax;

/**
 * Tunnel centre offset added to each new wormhole ring's spawn point. Past ±48 in x or ±16 in y
 * its velocity is pulled back by the rebound values, which makes the tunnel swing.
 */
private float fTunnelX = 0;
private float fTunnelY = 0;
private float fTunnelXWay = 3.5f;
private float fTunnelYWay = 3.5f;
private float fTunnelXRebound = 0.05f;
private float fTunnelYRebound = 0.02f;
/**
 * Camera position, per-frame step and target. onFrame sets the target when a wormhole ring leaves
 * its bounds, and updateSceneFrame eases the camera toward it by at most fCameraMoveMax per frame.
 */
private float fCameraX = 0;
private float fCameraY = 0;
private float fCameraXWay = 0;
private float fCameraYWay = 0;
private float fCameraGotoX;
private float fCameraGotoY;
private float fCameraMoveMax;

private int nNebulaFrameWait = 5;
/**
 * Pool index of the low battery sprite made in initSceneBrains, or -1 if no slot was free.
 * notifyPowerMode uses it.
 */
private int nUnitLowBatt = -1;

/**
 * Scale given to each new wormhole ring. It keeps its default 0 until a frame with nFPS other than
 * -1; that frame lifts it to 1, and while it is above 1 it drops by 0.2 per frame.
 */
private float fWormScale;
/**
 * Selects the cap on tunnel drift speed in updateSceneFrame; the default 1 caps x at 3 and y at
 * 2.6.
 */
private int nWormSpeed = 1;
private boolean bSaverMode = false;
private boolean bUFOandSats = true;
/**
 * Cycles 0..3 and picks each new nebula's frame (count % 2) and frame set (count / 2). Four
 * nebulae in a row therefore use the cells (0,0), (1,0), (0,1) and (1,1) of the 2x2 nebula sheet.
 */
private int nNebulaCount = 0;
private boolean bCameraFollow = true;

//look of the wormhole, -1 for none
private int nWormholeType = 0;
/**
 * Decides how updateSceneSecond sets nWormholeType. Values 0..3 fix the look, 4..6 step it every
 * 10 seconds, minute or hour, and 7 turns the wormhole off.
 */
private int nWormholeCycleMode = 1;

/**
 * Four RGBA pixel buffers filled by loadResources and uploaded by initTexture as nRef 0..3. Each
 * holds 512 x 512 x 4 = 1048576 bytes.
 */
private ByteBuffer objectBuffer = ByteBuffer.allocate(TEX_WIDTH * TEX_HEIGHT * TEX_BPP);   // Allocate texture buffer
private ByteBuffer objectBuffer2 = ByteBuffer.allocate(TEX_WIDTH * TEX_HEIGHT * TEX_BPP);   // Allocate texture buffer
private ByteBuffer objectBuffer3 = ByteBuffer.allocate(TEX_WIDTH * TEX_HEIGHT * TEX_BPP);   // Allocate texture buffer
private ByteBuffer objectBuffer4 = ByteBuffer.allocate(TEX_WIDTH * TEX_HEIGHT * TEX_BPP);   // Allocate texture buffer

private static final int BOUNDS_DEFAULT = 256; //margin around the scene before a unit is removed
/**
 * Unit kinds. A unit with TYPE_NONE is a free pool slot: drawScene and the update loops skip it,
 * and AddUnit reuses it.
 */
private static final int TYPE_NONE = 0;
private static final int TYPE_STAR = 1;
private static final int TYPE_WORMHOLE = 2;
private static final int TYPE_NEBULA = 3;
private static final int TYPE_NEBULA2 = 4;
private static final int TYPE_STARFIELD = 5;
private static final int TYPE_PLANET = 6;
private static final int TYPE_SUN = 7;
private static final int TYPE_COMET = 8;
private static final int TYPE_UFO = 9;
private static final int TYPE_ASTEROID = 10;
private static final int TYPE_SATELLITE = 11;
private static final int TYPE_LOWBATT = 12;

/**
 * Per-type sprite sheet layout: the first frame's pixel origin, frame size, frames per row, number
 * of rows (frame sets), animation delay and draw scale. createType copies one such group into the
 * unit.
 */
private static final int FRAME_WORMHOLE_X = 0;
private static final int FRAME_WORMHOLE_Y = 0;
private static final int FRAME_WORMHOLE_SX = 256;
private static final int FRAME_WORMHOLE_SY = 256;
private static final int FRAME_WORMHOLE_NUM = 2;
private static final int FRAME_WORMHOLE_ROWS = 2;
private static final int FRAME_WORMHOLE_DELAY = 0;
private static final float FRAME_WORMHOLE_SCALE = 1;

private static final int FRAME_STAR_X = 0;
private static final int FRAME_STAR_Y = 0;
private static final int FRAME_STAR_SX = 256;
private static final int FRAME_STAR_SY = 256;
private static final int FRAME_STAR_NUM = 1;
private static final int FRAME_STAR_ROWS = 1;
private static final int FRAME_STAR_DELAY = 0;
private static final float FRAME_STAR_SCALE = 1;

private static final int FRAME_NEBULA_X = 0;
private static final int FRAME_NEBULA_Y = 0;
private static final int FRAME_NEBULA_SX = 256;
private static final int FRAME_NEBULA_SY = 256;
private static final int FRAME_NEBULA_NUM = 2;
private static final int FRAME_NEBULA_ROWS = 2;
private static final int FRAME_NEBULA_DELAY = 0;
private static final float FRAME_NEBULA_SCALE = 8;

private static final int FRAME_STARFIELD_X = 0;
private static final int FRAME_STARFIELD_Y = 0;
private static final int FRAME_STARFIELD_SX = 256;
private static final int FRAME_STARFIELD_SY = 256;
private static final int FRAME_STARFIELD_NUM = 1;
private static final int FRAME_STARFIELD_ROWS = 1;
private static final int FRAME_STARFIELD_DELAY = 0;
private static final float FRAME_STARFIELD_SCALE = 7;

private static final int FRAME_PLANET_X = 0;
private static final int FRAME_PLANET_Y = 256;
private static final int FRAME_PLANET_SX = 64;
private static final int FRAME_PLANET_SY = 64;
private static final int FRAME_PLANET_NUM = 2;
private static final int FRAME_PLANET_ROWS = 1;
private static final int FRAME_PLANET_DELAY = 0;
private static final float FRAME_PLANET_SCALE = 0.35f;

private static final int FRAME_SUN_X = 0;
private static final int FRAME_SUN_Y = 384;
private static final int FRAME_SUN_SX = 128;
private static final int FRAME_SUN_SY = 128;
private static final int FRAME_SUN_NUM = 1;
private static final int FRAME_SUN_ROWS = 1;
private static final int FRAME_SUN_DELAY = 0;
private static final float FRAME_SUN_SCALE = 0.06f;

private static final int FRAME_LOWBATT_X = 256;
private static final int FRAME_LOWBATT_Y = 384;
private static final int FRAME_LOWBATT_SX = 128;
private static final int FRAME_LOWBATT_SY = 128;
private static final int FRAME_LOWBATT_NUM = 1;
private static final int FRAME_LOWBATT_ROWS = 1;
private static final int FRAME_LOWBATT_DELAY = 0;
private static final float FRAME_LOWBATT_SCALE = 0.75f;

private static final int FRAME_COMET_X = 128;
private static final int FRAME_COMET_Y = 256;
private static final int FRAME_COMET_SX = 128;
private static final int FRAME_COMET_SY = 128;
private static final int FRAME_COMET_NUM = 1;
private static final int FRAME_COMET_ROWS = 1;
private static final int FRAME_COMET_DELAY = 0;
private static final float FRAME_COMET_SCALE = 0.3f;

private static final int FRAME_SATELLITE_X = 384;
private static final int FRAME_SATELLITE_Y = 256;
private static final int FRAME_SATELLITE_SX = 128;
private static final int FRAME_SATELLITE_SY = 128;
private static final int FRAME_SATELLITE_NUM = 1;
private static final int FRAME_SATELLITE_ROWS = 1;
private static final int FRAME_SATELLITE_DELAY = 0;
private static final float FRAME_SATELLITE_SCALE = 0.55f;

private static final int FRAME_ASTEROID_X = 128;
private static final int FRAME_ASTEROID_Y = 384;
private static final int FRAME_ASTEROID_SX = 128;
private static final int FRAME_ASTEROID_SY = 128;
private static final int FRAME_ASTEROID_NUM = 1;
private static final int FRAME_ASTEROID_ROWS = 1;
private static final int FRAME_ASTEROID_DELAY = 0;
private static final float FRAME_ASTEROID_SCALE = 0.2f;

private static final int FRAME_UFO_X = 0;
private static final int FRAME_UFO_Y = 320;
private static final int FRAME_UFO_SX = 64;
private static final int FRAME_UFO_SY = 64;
private static final int FRAME_UFO_NUM = 1;
private static final int FRAME_UFO_ROWS = 1;
private static final int FRAME_UFO_DELAY = 0;
private static final float FRAME_UFO_SCALE = 0.4f;

/**
 * Axis-aligned box in scene units. y grows upward (top is at or above bottom), and z runs from far
 * (small) to near (large).
 */
public class BoundsCube{
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int near;
	public int far;
	
	/**
	 * Inclusive on every face, so a point on a face counts as inside. With left 0 and right 512, x
	 * 512 is in and x 513 is out.
	 */
	public boolean ptInCube(int xpos, int ypos, int zpos){
		if(xpos >= left && xpos <= right)
			if(ypos <= top && ypos >= bottom)
				if(zpos >= far && zpos <= near)
					return true;
		return false;
	}
}

/**
 * One pooled sprite. It holds position and velocity in a 512 x 512 x 1024 scene box, spin angles,
 * draw colour, sprite-sheet frame selection and bounds behaviour. As an inner class it reads the
 * outer camera, offset and global colour, and it writes the outer camera target.
 */
public class Unit {
	public int nType = 0;
	private int nFrameSet;
	public int nNumFrameSets;
	/**
	 * Holds one of the CLR_ values. updateSceneFrame reads it; the unit's own methods do not.
	 */
	public int nColorControl;
	public float xPos;
	public float yPos;
	public float zPos;
	/**
	 * Spawn position, set by AddUnit. ACTION_ROOTED pulls the unit back toward it.
	 */
	public float xOrigPos;
	public float yOrigPos;
	public float zOrigPos;
	public float xMove;
	public float yMove;
	public float zMove;
	public float fRotate;
	public float fRotateWay;
	public float fRotateY;
	public float fRotateYWay;
	public float fTilt; //rotation along XZ plane
	public float fTiltWay;
	
	public float fDrawR;
	public float fDrawG;
	public float fDrawB;
	public float fDrawAlpha;
	/**
	 * Upper alpha used by the CLR_ fade rules.
	 */
	public float fMaxAlpha;
	
	public float fFlip;
	public float fFlipWay;
	
	/**
	 * Subtracted from yMove on each onFrame after the move, so it affects the next frame's y.
	 */
	public float fGravity;
	/**
	 * Velocity clamp for BOUNDS_STAY, and the size of the random nudges for HOVER and ROOTED.
	 */
	public float fMaxMove;
	/**
	 * Stored as zero or negative by setSlowDown. onFrame uses its size as a per-frame drag on
	 * zMove.
	 */
	public float fSlowDown;
	
	/**
	 * Depth below which the ALPHADEL modes start fading, and the alpha lost per frame.
	 */
	public int zPosStartFade;
	public float fFadePerFrame;
	
	public int xFirstFrame;
	public int yFirstFrame;
	public int hFrameSize;
	public int vFrameSize;
	public int nFrame;
	/**
	 * Either +1 or -1. Frames play forward and then back.
	 */
	public int nFrameWay;
	public int nNumFrames;
	public int nFrameDelay;
	public int nFrameDelayCnt;
	
	public int nScaleIncPerFrame;
	
	private int nAction;
	private int nActionStep;
	
	private int nBoundType;
	public BoundsCube boundsCube = new BoundsCube();
	
	public int nSpawnType;
	public int nSpawnCnt;
	public int nSpawnFrameSplit;

	public float fScale;
	
//current source rectangle in the texture sheet
	public int[] textureCrop = new int[4];
	
//texture sheet to use
	public int nTexture;

	private boolean bMirror;
	private boolean bFlip;
	
	/**
	 * Unit square in the XY plane as a triangle strip: bottom-left, bottom-right, top-left,
	 * top-right. glScalef in draw sets its size.
	 */
	private float vertices[] = {
			-1.0f, -1.0f,  0.0f,
			1.0f, -1.0f,  0.0f,
			-1.0f,  1.0f,  0.0f,
			1.0f,  1.0f,  0.0f
	};
	
	/**
	 * Per-vertex texture coordinates. setCurFrame rewrites them for the chosen frame and copies
	 * them into textureBuffer.
	 */
	private float texture[] = {    		
			// Mapping coordinates for the vertices
			0.0f, 0.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f
	};
	
	/**
	 * Direct buffers in native order, as glVertexPointer and glTexCoordPointer need. Each unit
	 * owns its pair and reuses it for every draw.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	
	/**
	 * reset runs before the buffers exist. That is possible because reset never touches
	 * textureBuffer, whereas setCurFrame would.
	 */
	public Unit(){
		reset();
		// a float is 4 bytes, therefore we multiply the number of
		// vertices with 4.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		// Native byte order lets GL read the floats as written.
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		// Rewinds so GL reads from the first vertex.
		vertexBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture); 
		textureBuffer.position(0);		
	}
	
	/**
	 * Returns the slot to the free state (TYPE_NONE) and restores defaults. Bounds go back to the
	 * full scene box, 0..512 in x and y and 0..1024 in z. zPos, the original positions and
	 * textureCrop keep their old values.
	 */
	public void reset(){
		fDrawAlpha = 1;
		fDrawR = 1;
		fDrawG = 1;
		fDrawB = 1;
		
		zPosStartFade = 0;
		fFadePerFrame = 0.01f;
		
		nType = 0;
		xPos = 0;
		yPos = 0;
		xMove = 0;
		yMove = 0;
		zMove = 0;
		fRotate = 0;
		fRotateWay = 0;
		fRotateY = 0;
		fRotateYWay = 0;
		fTilt = 0;
		fTiltWay = 0;
		
		fFlip = 0;
		fFlipWay = 0;
		
		fGravity = 0;
		fMaxMove = 2;
		fSlowDown = 0;

		
		hFrameSize = 0;
		vFrameSize = 0;
		nFrame = 0;
		nFrameWay = 1;
		nNumFrames = 1;

		xFirstFrame = 0;
		yFirstFrame = 0;
		nFrameDelay = 1;
		nFrameDelayCnt = 0;
		
		nBoundType = BOUNDS_NONE;
		nFrameSet = 0;
		nAction = ACTION_NONE;
		nActionStep = 0;
		bMirror = false;
		bFlip = false;
		nTexture = TEXTURE_0;
		nSpawnFrameSplit = 0;
		nSpawnType = 0;
		nSpawnCnt = 0;
		fScale = 1.0f;
		nScaleIncPerFrame = 0;
		nNumFrameSets = 1;
		nColorControl = CLR_NONE;
		fMaxAlpha = 1;
		
		boundsCube.left = 0;
		boundsCube.right = 512;
		boundsCube.top = 512;
		boundsCube.bottom = 0;
		boundsCube.far = 0;
		boundsCube.near = 1024;
	}

	/**
	 * Sets kind, frame set and action, takes the global tint, and copies the matching FRAME_
	 * group. A type with no branch keeps the sheet values from reset. It ends with a random frame
	 * and frame set, so callers that need a fixed frame call setCurFrame afterwards, as AddUnit
	 * and the spawners do.
	 */
	public void createType(int type, int frameSet, int actionType){
		nType = type;
		nFrameSet = frameSet;
		nAction = actionType;
		fDrawR = globalR;
		fDrawG = globalG;
		fDrawB = globalB;
		
		if(nType == TYPE_STAR){
			xFirstFrame = FRAME_STAR_X;
			yFirstFrame = FRAME_STAR_Y;
			hFrameSize = FRAME_STAR_SX;
			vFrameSize = FRAME_STAR_SY;
			nNumFrames = FRAME_STAR_NUM;
			nNumFrameSets = FRAME_STAR_ROWS;
			nFrameDelay = FRAME_STAR_DELAY;
			fScale = FRAME_STAR_SCALE;
			nTexture = TEXTURE_0;
			fDrawAlpha = 0.3f;
		}		
		if(nType == TYPE_WORMHOLE){
			xFirstFrame = FRAME_WORMHOLE_X;
			yFirstFrame = FRAME_WORMHOLE_Y;
			hFrameSize = FRAME_WORMHOLE_SX;
			vFrameSize = FRAME_WORMHOLE_SY;
			nNumFrames = FRAME_WORMHOLE_NUM;
			nNumFrameSets = FRAME_WORMHOLE_ROWS;
			nFrameDelay = FRAME_WORMHOLE_DELAY;
			fScale = FRAME_WORMHOLE_SCALE;
			nTexture = TEXTURE_0;
			fDrawAlpha = 0.3f;
		}		
		if(nType == TYPE_NEBULA){
			xFirstFrame = FRAME_NEBULA_X;
			yFirstFrame = FRAME_NEBULA_Y;
			hFrameSize = FRAME_NEBULA_SX;
			vFrameSize = FRAME_NEBULA_SY;
			nNumFrames = FRAME_NEBULA_NUM;
			nNumFrameSets = FRAME_NEBULA_ROWS;
			nFrameDelay = FRAME_NEBULA_DELAY;
			fScale = FRAME_NEBULA_SCALE;
			nTexture = TEXTURE_1;
		}		
		if(nType == TYPE_NEBULA2){
			xFirstFrame = FRAME_NEBULA_X;
			yFirstFrame = FRAME_NEBULA_Y;
			hFrameSize = FRAME_NEBULA_SX;
			vFrameSize = FRAME_NEBULA_SY;
			nNumFrames = FRAME_NEBULA_NUM;
			nNumFrameSets = FRAME_NEBULA_ROWS;
			nFrameDelay = FRAME_NEBULA_DELAY;
			fScale = FRAME_NEBULA_SCALE;
			nTexture = TEXTURE_2;
		}		
		if(nType == TYPE_STARFIELD){
			xFirstFrame = FRAME_STARFIELD_X;
			yFirstFrame = FRAME_STARFIELD_Y;
			hFrameSize = FRAME_STARFIELD_SX;
			vFrameSize = FRAME_STARFIELD_SY;
			nNumFrames = FRAME_STARFIELD_NUM;
			nNumFrameSets = FRAME_STARFIELD_ROWS;
			nFrameDelay = FRAME_STARFIELD_DELAY;
			fScale = FRAME_STARFIELD_SCALE;
			nTexture = TEXTURE_3;
		}		
		if(nType == TYPE_PLANET){
			xFirstFrame = FRAME_PLANET_X;
			yFirstFrame = FRAME_PLANET_Y;
			hFrameSize = FRAME_PLANET_SX;
			vFrameSize = FRAME_PLANET_SY;
			nNumFrames = FRAME_PLANET_NUM;
			nNumFrameSets = FRAME_PLANET_ROWS;
			nFrameDelay = FRAME_PLANET_DELAY;
			fScale = FRAME_PLANET_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 1.0f;
		}		
		if(nType == TYPE_SUN){
			xFirstFrame = FRAME_SUN_X;
			yFirstFrame = FRAME_SUN_Y;
			hFrameSize = FRAME_SUN_SX;
			vFrameSize = FRAME_SUN_SY;
			nNumFrames = FRAME_SUN_NUM;
			nNumFrameSets = FRAME_SUN_ROWS;
			nFrameDelay = FRAME_SUN_DELAY;
			fScale = FRAME_SUN_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 1.0f;
		}
		if(nType == TYPE_COMET){
			xFirstFrame = FRAME_COMET_X;
			yFirstFrame = FRAME_COMET_Y;
			hFrameSize = FRAME_COMET_SX;
			vFrameSize = FRAME_COMET_SY;
			nNumFrames = FRAME_COMET_NUM;
			nNumFrameSets = FRAME_COMET_ROWS;
			nFrameDelay = FRAME_COMET_DELAY;
			fScale = FRAME_COMET_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 0.7f;
		}
		if(nType == TYPE_UFO){
			xFirstFrame = FRAME_UFO_X;
			yFirstFrame = FRAME_UFO_Y;
			hFrameSize = FRAME_UFO_SX;
			vFrameSize = FRAME_UFO_SY;
			nNumFrames = FRAME_UFO_NUM;
			nNumFrameSets = FRAME_UFO_ROWS;
			nFrameDelay = FRAME_UFO_DELAY;
			fScale = FRAME_UFO_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 0.7f;
		}
		if(nType == TYPE_ASTEROID){
			xFirstFrame = FRAME_ASTEROID_X;
			yFirstFrame = FRAME_ASTEROID_Y;
			hFrameSize = FRAME_ASTEROID_SX;
			vFrameSize = FRAME_ASTEROID_SY;
			nNumFrames = FRAME_ASTEROID_NUM;
			nNumFrameSets = FRAME_ASTEROID_ROWS;
			nFrameDelay = FRAME_ASTEROID_DELAY;
			fScale = FRAME_ASTEROID_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 1.0f;
		}
		if(nType == TYPE_SATELLITE){
			xFirstFrame = FRAME_SATELLITE_X;
			yFirstFrame = FRAME_SATELLITE_Y;
			hFrameSize = FRAME_SATELLITE_SX;
			vFrameSize = FRAME_SATELLITE_SY;
			nNumFrames = FRAME_SATELLITE_NUM;
			nNumFrameSets = FRAME_SATELLITE_ROWS;
			nFrameDelay = FRAME_SATELLITE_DELAY;
			fScale = FRAME_SATELLITE_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 1.0f;
		}
		
		if(nType == TYPE_LOWBATT){
			xFirstFrame = FRAME_LOWBATT_X;
			yFirstFrame = FRAME_LOWBATT_Y;
			hFrameSize = FRAME_LOWBATT_SX;
			vFrameSize = FRAME_LOWBATT_SY;
			nNumFrames = FRAME_LOWBATT_NUM;
			nNumFrameSets = FRAME_LOWBATT_ROWS;
			nFrameDelay = FRAME_LOWBATT_DELAY;
			fScale = FRAME_LOWBATT_SCALE;
			nTexture = TEXTURE_3;
			fDrawAlpha = 1;
		}
		
		// Clears mirror and flip and rebuilds coordinates for the current frame before the random
		// pick that follows.
		setOrientation(false, false);
		setCurFrame(-1, -1);
	}
	
	/**
	 * Picks the frame and frame set, then rebuilds textureCrop and the four texture coordinates. A
	 * value at or above the count is ignored and the current one stays; -1 picks at random.
	 * Example: a planet (64x64 at y 256), frame 1, set 0, gives crop x = 0 + 1*64 = 64, u from
	 * 64/512 = 0.125 to 0.25, and v from 256/512 = 0.5 to 0.625 before the row swap.
	 */
	public void setCurFrame(int frame, int frameset){
		//change current frame and all it relies on
		if(frame < nNumFrames)
			nFrame = frame;
		if(frame == -1)
			nFrame = random.nextInt(nNumFrames);
		if(frameset < nNumFrameSets)
			nFrameSet = frameset;
		if(frameset == -1)
			nFrameSet = random.nextInt(nNumFrameSets);
		
		// Frame sets are rows stacked below the first frame, one frame height apart.
		int startFrameY = yFirstFrame + vFrameSize * nFrameSet;
		if(bMirror)
			textureCrop[0] = xFirstFrame + nFrame * hFrameSize + hFrameSize;
		else
			textureCrop[0] = xFirstFrame + nFrame * hFrameSize;

		if(!bFlip)
			textureCrop[1] = startFrameY + vFrameSize;
		else
			textureCrop[1] = startFrameY;
		
		if(bMirror)
			textureCrop[2] = 0 - hFrameSize;
		else
			textureCrop[2] = hFrameSize;
		
		if(!bFlip)
			textureCrop[3] = 0 - vFrameSize;
		else
			textureCrop[3] = vFrameSize;

		// Corners follow the vertex order bottom-left, bottom-right, top-left, top-right,
		// normalised by the 512-pixel sheet size.
		texture[0] = ((float)textureCrop[0] / TEX_WIDTH) * 1;
		texture[1] = ((float)startFrameY / TEX_HEIGHT) * 1;
		texture[2] = texture[0] + (((float)hFrameSize/ TEX_WIDTH) * 1);
		texture[3] = texture[1];
		texture[4] = texture[0];
		texture[5] = texture[1] + (((float)vFrameSize/ TEX_HEIGHT) * 1);
		texture[6] = texture[2];
		texture[7] = texture[5];

		//swap the top and bottom texture rows
		float fTemp = texture[1];
		// After the swap the bottom vertices (y -1) get the larger v. loadResources stores the
		// bitmap's top row first, so that v is the lower part of the frame, and the image stays
		// upright.
		texture[1] = texture[5];
		texture[3] = texture[7];
		texture[5] = fTemp;
		texture[7] = fTemp;
		
		// The position is reset before and after the put, so all 8 floats are rewritten and GL
		// reads from the start.
		textureBuffer.position(0);
		textureBuffer.put(texture);
		textureBuffer.position(0);
	}
	
	public void setPos(int xpos, int ypos, int zpos){
		xPos = xpos;
		yPos = ypos;
		zPos = zpos;
	}
	
	public void setMove(float xmove, float ymove, float zmove){
		xMove = xmove;
		yMove = ymove;
		zMove = zmove;
	}
	
	/**
	 * Stores the size as a value of zero or below. Both 0.5 and -0.5 give -0.5, which onFrame
	 * applies as a drag of 0.5 per frame: zMove 3 becomes 2.5, while a zMove between -0.5 and 0.5
	 * is left alone.
	 */
	public void setSlowDown(float fslowdown){
		if(fslowdown > 0)
			fSlowDown = -fslowdown;
		else
			fSlowDown = fslowdown;
	}
	
	public void setMoveAdd(float xmove, float ymove, float zmove){
		xMove += xmove;
		yMove += ymove;
		zMove += zmove;
	}
	
	/**
	 * Rebuilds the crop so the new mirror or flip takes effect on the same frame.
	 */
	public void setOrientation(boolean mirror, boolean flip){
		bMirror = mirror;
		bFlip = flip;
		setCurFrame(nFrame, nFrameSet);
	}
	
	/**
	 * Reflects x about 256 (x 100 becomes 412), toggles mirroring and reverses horizontal
	 * velocity.
	 */
	public void mirrorMove(){
		if(xPos < Objects.BOUNDS_DEFAULT)
			xPos = 512 - xPos;
		else
			xPos = 512 - xPos;
		
		setOrientation(!bMirror, bFlip);
		xMove = -xMove;
	}
	
	/**
	 * Advances one frame in this order: drag, move, gravity, spin, the bounds rule, then frame
	 * animation. A bounds reset can free the slot mid-call. The PASS branch then runs the rest
	 * with reset values, while the fade branch returns at once.
	 */
	public void onFrame(){
		if(fSlowDown != 0){
			if(zMove > -fSlowDown)
				zMove += fSlowDown;
			if(zMove < fSlowDown)
				zMove -= fSlowDown;
		}
		
		if(xMove != 0)
			xPos += xMove;
		if(yMove != 0)
			yPos += yMove;
		if(zMove != 0)
			zPos += zMove;
		if(fGravity != 0)
			yMove -= fGravity;
		
		// Angles wrap by snapping rather than by taking the remainder: passing 360 lands on 0 and
		// going below 0 lands on 359. A step of 2.24 from 359 therefore gives 0, not 1.24.
		if(fRotateWay != 0){
			fRotate += fRotateWay;
			if(fRotate >= 360)
				fRotate = 0;
			if(fRotate < 0)
				fRotate = 359;
		}
		if(fRotateYWay != 0){
			fRotateY += fRotateYWay;
			if(fRotateY >= 360)
				fRotateY = 0;
			if(fRotateY < 0)
				fRotateY = 359;
		}
		if(fTiltWay != 0){
			fTilt += fTiltWay;
			if(fTilt >= 360)
				fTilt = 0;
			if(fTilt < 0)
				fTilt = 359;
		}
		if(fFlipWay != 0){
			fFlip += fFlipWay;
			if(fFlip >= 360)
				fFlip = 0;
			if(fFlip < 0)
				fFlip = 359;
		}
		
		// Leaving the cube frees the slot. A wormhole ring that leaves also sets the camera target
		// to its last offset from centre; a ring at x 300 sets the target x to 44, which
		// updateSceneFrame then eases toward.
		if(nBoundType == BOUNDS_PASS){
			if(!boundsCube.ptInCube((int)xPos, (int)yPos, (int)zPos)){
				if(nType == TYPE_WORMHOLE){
					fCameraGotoX = xPos - 256;
					fCameraGotoY = yPos - 256;
				}
				reset();
			}
		}
		
		// Soft walls. Each frame spent outside a face adds 0.2 of velocity toward the inside, so
		// the unit turns gradually. Each axis is then clamped to ±fMaxMove, so speed on any axis
		// ends this branch no larger than fMaxMove.
		if(nBoundType == BOUNDS_STAY){
			if(xPos < boundsCube.left)
				xMove += 0.2f;
			if(yPos < boundsCube.bottom)
				yMove += 0.2f;
			if(zPos < boundsCube.far)
				zMove += 0.2f;
			if(xPos > boundsCube.right)
				xMove -= 0.2f;
			if(yPos > boundsCube.top)
				yMove -= 0.2f;
			if(zPos > boundsCube.near)
				zMove -= 0.2f;
			
			if(xMove > fMaxMove)
				xMove = fMaxMove;
			if(yMove > fMaxMove)
				yMove = fMaxMove;
			if(zMove > fMaxMove)
				zMove = fMaxMove;
			
			if(xMove < -fMaxMove)
				xMove = -fMaxMove;
			if(yMove < -fMaxMove)
				yMove = -fMaxMove;
			if(zMove < -fMaxMove)
				zMove = -fMaxMove;
		}
		
		if(nBoundType == BOUNDS_SCALEDEL){
		}
		
		// Fading starts only once zPos is below zPosStartFade. With fFadePerFrame 0.01, a unit at
		// alpha 1 is freed after about 100 such frames.
		if(nBoundType == BOUNDS_ALPHADEL || nBoundType == BOUNDS_ASCALEDEL)
			if(zPos < zPosStartFade){
				fDrawAlpha -= fFadePerFrame;
				if(fDrawAlpha <= 0){
					reset();
					return;
				}
			}
		
		// Ping-pong animation: direction turns at the last and the first frame, so 3 frames play
		// as 0, 1, 2, 1, 0, 1. An nFrameDelay of 0 skips this. Only textureCrop is updated here;
		// the coordinates that draw uses come from setCurFrame.
		if(nNumFrames > 1)
			if(nFrameDelay != 0){
				nFrameDelayCnt++;
				if(nFrameDelayCnt >= nFrameDelay){
					if(nFrame >= nNumFrames - 1)
						nFrameWay = -1;
					if(nFrame == 0)
						nFrameWay = 1;
					nFrame += nFrameWay;
					nFrameDelayCnt = 0;
					
					if(bMirror)
						textureCrop[0] = xFirstFrame + nFrame * hFrameSize + hFrameSize;
					else
						textureCrop[0] = xFirstFrame + nFrame * hFrameSize;

					if(!bFlip)
						textureCrop[1] = yFirstFrame + vFrameSize;
					else
						textureCrop[1] = yFirstFrame;
						
					if(bMirror)
						textureCrop[2] = 0 - hFrameSize;
					else
						textureCrop[2] = hFrameSize;
					
					if(!bFlip)
						textureCrop[3] = 0 - vFrameSize;
					else
						textureCrop[3] = vFrameSize;
				}
			}
	}
	
	/**
	 * Switches to PASS with the scene box grown by nBounds on each side. With 130, a unit is freed
	 * past x -130 or 642, y -130 or 642, and z -130 or 1154.
	 */
	public void setBoundsPassDel(int nBounds){
		nBoundType = BOUNDS_PASS;
		boundsCube.left = 0 - nBounds;
		boundsCube.right = nBounds + 512;
		boundsCube.top = nBounds + 512;
		boundsCube.bottom = 0 - nBounds;
		boundsCube.far = 0 - nBounds;
		boundsCube.near = nBounds + 1024;
	}
	
	/**
	 * Sets STAY and picks a range per axis from thirds: 170 of 512 for x and y, 341 of 1024 for z.
	 * An area with no branch for its axis leaves that axis as it was, so x LOW keeps the previous
	 * left and right. For z, ALL gives 0..512, the same range as FARHALF.
	 */
	public void setBoundsStay(int xArea, int yArea, int zArea){
		int thirds = 170;
		int thirdsz = 341;
		nBoundType = BOUNDS_STAY;
		if(xArea == BOUNDS_STAY_ALL){
			boundsCube.left = 0;
			boundsCube.right = 512;
		}
		if(xArea == BOUNDS_STAY_MID){
			boundsCube.left = thirds;
			boundsCube.right = 512 - thirds;
		}
		if(yArea == BOUNDS_STAY_ALL){
			boundsCube.bottom = 0;
			boundsCube.top = 512;
		}
		if(yArea == BOUNDS_STAY_MID){
			boundsCube.bottom = thirds;
			boundsCube.top = 512 - thirds;
		}
		if(yArea == BOUNDS_STAY_LOW){
			boundsCube.bottom = 0;
			boundsCube.top = thirds;
		}
		if(yArea == BOUNDS_STAY_HIGH){
			boundsCube.bottom = 512 - thirds;
			boundsCube.top = 512;
		}
		if(zArea == BOUNDS_STAY_ALL){
			boundsCube.far = 0;
			boundsCube.near = 512;
		}
		if(zArea == BOUNDS_STAY_MID){
			boundsCube.far = thirdsz;
			boundsCube.near = 1024 - thirdsz;
		}
		if(zArea == BOUNDS_STAY_NEAR){
			boundsCube.far = 1024 - thirdsz;
			boundsCube.near = 1024;
		}
		if(zArea == BOUNDS_STAY_FAR){
			boundsCube.far = 0;
			boundsCube.near = thirdsz;
		}
		if(zArea == BOUNDS_STAY_FARHALF){
			boundsCube.far = 0;
			boundsCube.near = 512;
		}
	}
	
	public void setBoundsScaleDel(int nInitialScale, int nScaleInc){
		nBoundType = BOUNDS_SCALEDEL;
		nScaleIncPerFrame = nScaleInc;
	}
	
	public void setBoundsAlphaDel(int zposStartFade, float fadePerFrame){
		nBoundType = BOUNDS_ALPHADEL;
		zPosStartFade = zposStartFade;
		fFadePerFrame = fadePerFrame;
	}
	
	/**
	 * Uses the same fade as setBoundsAlphaDel, because onFrame handles ALPHADEL and ASCALEDEL
	 * alike.
	 */
	public void setBoundsAlphaScaleDel(int zposStartFade, float fadePerFrame, int nInitialScale, int nScaleInc){
		nBoundType = BOUNDS_ASCALEDEL;
		nScaleIncPerFrame = nScaleInc;
		zPosStartFade = zposStartFade;
		fFadePerFrame = fadePerFrame;
	}
	
	/**
	 * Draws only live units with nonzero alpha. Depth maps to an eye distance of -100 + zPos/10,
	 * so z 0 sits at -100 and z 1024 at about 2.4. x and y are centred on 256, shifted by camera
	 * and view offset, and divided by 90 and 25. Rotations come before scaling, so the quad spins
	 * about its own centre.
	 */
	public void draw(GL11 gl){
		if(nType != TYPE_NONE)
			if(fDrawAlpha != 0){
				gl.glLoadIdentity();
				gl.glTranslatef(0, 0, -100 + (zPos / 10));

				// Wormhole rings follow the full camera offset; other units use a sixth of it,
				// which makes them lag for parallax. With camera x 60, a ring shifts by 60/90 ≈
				// 0.67 and other units by 10/90 ≈ 0.11.
				if(nType == TYPE_WORMHOLE){
					gl.glTranslatef(((xPos - 256 - fCameraX) - nOffset) / 90, 0, 0);
					gl.glTranslatef(0, (yPos - 256 - fCameraY) / 25, 0);
				}
				else{
					gl.glTranslatef(((xPos - 256 - fCameraX / 6) - nOffset) / 90, 0, 0);
					gl.glTranslatef(0, (yPos - 256 - fCameraY / 6) / 25, 0);
				}
				
				if(fRotate != 0)
					gl.glRotatef(fRotate, 0, 0, 1f);
				if(fRotateY != 0)
					gl.glRotatef(fRotateY, 0, 1, 0f);
				if(fTilt != 0)
					gl.glRotatef(fTilt, 0, 1, 0f);
				if(fFlip != 0)
					gl.glRotatef(fFlip, 1, 0f, 0f);
				
				
				gl.glColor4f(fDrawR, fDrawG, fDrawB, fDrawAlpha);
				
		 		gl.glScalef(fScale, fScale, 1f);
		 		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
				gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
				// Four vertices (12 floats / 3) drawn as one strip.
				gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
			}
	}
}

/**
 * Claims the first free slot in index order and returns its index, or -1 when all 84 are taken.
 * The bounds type is stored directly, and PASS also gets the default margin of 256, which spawners
 * may override. setCurFrame picks a random frame but uses nFrameSet as given, where -1 is random
 * too.
 */
private int AddUnit(int nType, int boundsType, int xpos, int ypos, int zpos, int nFrameSet, int nAction){
	for(int i = 0;i < MAX_UNITS; i++)
		if(Units[i].nType == TYPE_NONE){
			Units[i].createType(nType, nFrameSet, nAction);
			Units[i].setPos(xpos, ypos, zpos);
			Units[i].nBoundType = boundsType;
			Units[i].xOrigPos = xpos;
			Units[i].yOrigPos = ypos;
			Units[i].zOrigPos = zpos;
			Units[i].setCurFrame(-1, nFrameSet);
			
			if(boundsType == BOUNDS_PASS)
				Units[i].setBoundsPassDel(BOUNDS_DEFAULT);
			return i;
		}
	return -1;
}


/**
 * Units are created once by the constructor and then reused through reset and createType.
 */
private Unit[] Units = new Unit[MAX_UNITS];

public Objects(){
	for(int i = 0;i < MAX_UNITS; i++)
		Units[i] = new Unit();
}

class TComp implements Comparator <Object> 

  // equal values are never reported as equal
{
	@Override
	public int compare(Object o1, Object o2)
	{
		// Both arguments are cast to Float, so any other type throws ClassCastException.
		Float i1 =(Float) o1;
		Float i2 =(Float) o2;
		int iResult = i1.compareTo(i2);                 

		if(iResult==0)
			return -1;
		return iResult;
	}

}

/**
 * Records screen size and orientation for drawStatic and for the nebula x spread. On the first
 * call it also clears the pool and runs initSceneBrains; later calls only update the size.
 */
public void setScene(int scrWidth, int scrHeight, int horizonHeight, int groundLevelAtCamera){
	if(bSceneInitialized == false)
		resetScene();
	screenWidth = scrWidth;
	screenHeight = scrHeight;  
	// In landscape (width greater than height), nebulae spawn across x -128..639 instead of
	// 128..383.
	if(screenWidth > screenHeight)
		bHorizontal = true;
	else
		bHorizontal = false;

	if(!bSceneInitialized){
		initSceneBrains();
	}
	bSceneInitialized = true;
}

/**
 * Copies the user settings and derives the tunnel colour band, colour step and camera speed. A
 * value outside the handled cases keeps the previous setting; colour speed 5, for example, leaves
 * the increments unchanged. It also clears the UFOs or respawns them, so each call replaces any
 * existing UFOs.
 */
public void setOptions(int nColorMode, int nCycleMode, int nColorSpeed, int nCameraSpeed, int nNebulaWait, boolean bUFOs){
	nTunnelColorMode = nColorMode;
	nWormholeCycleMode = nCycleMode;
	nNebulaFrameWait = nNebulaWait;
	bUFOandSats = bUFOs;
	
	// Camera speed 0, 1 or 2 caps the per-frame camera step at 1, 2 or 4 scene units.
	if(nCameraSpeed == 0)
		fCameraMoveMax = 1;
	if(nCameraSpeed == 1)
		fCameraMoveMax = 2;
	if(nCameraSpeed == 2)
		fCameraMoveMax = 4;
	// Colour mode 0 lets all channels roam 0.2..1. Modes 1, 2 and 3 hold one channel in 0.4..1 and
	// keep the other two at or below 0.2.
	switch(nTunnelColorMode){
	case 0:
		fTunnelRClrMin = 0.2f; fTunnelRClrMax = 1.0f;
		fTunnelGClrMin = 0.2f; fTunnelGClrMax = 1.0f;
		fTunnelBClrMin = 0.2f; fTunnelBClrMax = 1.0f;
	break;		
	case 1:
		fTunnelRClrMin = 0.4f; fTunnelRClrMax = 1.0f;
		fTunnelGClrMin = 0.0f; fTunnelGClrMax = 0.2f;
		fTunnelBClrMin = 0.0f; fTunnelBClrMax = 0.2f;
	break;
	case 2:
		fTunnelRClrMin = 0.0f; fTunnelRClrMax = 0.2f;
		fTunnelGClrMin = 0.4f; fTunnelGClrMax = 1.0f;
		fTunnelBClrMin = 0.0f; fTunnelBClrMax = 0.2f;
	break;
	case 3:
		fTunnelRClrMin = 0.0f; fTunnelRClrMax = 0.2f;
		fTunnelGClrMin = 0.0f; fTunnelGClrMax = 0.2f;
		fTunnelBClrMin = 0.4f; fTunnelBClrMax = 1.0f;
	break;
	}
	// Speed 3 stores -1, the marker that makes updateSceneFrame pick a fresh random channel value
	// every frame instead of stepping.
	if(nColorSpeed == 0){
		fTunnelRInc = 0.001f; fTunnelGInc = 0.002f; fTunnelBInc = 0.003f;
		}
	if(nColorSpeed == 1){
		fTunnelRInc = 0.011f; fTunnelGInc = 0.012f; fTunnelBInc = 0.013f;
		}
	if(nColorSpeed == 2){
		fTunnelRInc = 0.024f; fTunnelGInc = 0.02f; fTunnelBInc = 0.028f;		
		}
	if(nColorSpeed == 3){
		fTunnelRInc = -1; fTunnelGInc = -1; fTunnelBInc = -1;
		}
	
	if(bUFOandSats == false){
		for(int i = 0;i < MAX_UNITS; i++){
			if(Units[i].nType == TYPE_UFO)
				Units[i].nType = TYPE_NONE;
		}
	}
	else
		AddUFOs();
}

/**
 * Seeds the tunnel colour, adds the UFOs and the low battery sprite, then runs 600 frames with
 * nFPS -1 so the scene is populated before the first draw. With nFPS -1 a scene second is 15
 * frames, so this pre-roll covers 40 scene seconds of spawns.
 */
private void initSceneBrains(){
	fTunnelR = random.nextFloat();
	fTunnelG = random.nextFloat();
	fTunnelB = random.nextFloat();
	
	fTunnelRWay = 0.1f;
	fTunnelGWay = 0.1f;
	fTunnelBWay = -0.1f; 
	AddUFOs();
	
	// Spawned as PASS with the default margin, then switched to STAY. It is therefore pushed back
	// into the middle third in x and y and the far third in z rather than freed.
	nUnitLowBatt = AddUnit(TYPE_LOWBATT, BOUNDS_PASS, 256, 256, 0, -1, ACTION_CONST);
	if(nUnitLowBatt != -1){
		Units[nUnitLowBatt].fMaxMove = 4;
		Units[nUnitLowBatt].setBoundsStay(BOUNDS_STAY_MID, BOUNDS_STAY_MID, BOUNDS_STAY_FAR);
		Units[nUnitLowBatt].fMaxAlpha = 0.5f;
		Units[nUnitLowBatt].fDrawAlpha = 0.1f;
		// Under CLR_ALPHAZPOS its alpha becomes (zPos - 256)/256 * 0.5 on every frame, so the 0.1
		// set above lasts only until the first frame; at z 384 the alpha is 0.25.
		Units[nUnitLowBatt].nColorControl = CLR_ALPHAZPOS;
		
		Units[nUnitLowBatt].fRotate = random.nextInt(360);
		Units[nUnitLowBatt].fRotateWay = random.nextFloat() * 2 - 1;
	}
	
	int loops = 600;
	
	for(int i = 0;i < loops; i++)
		updateSceneFrame( -1);
}

/**
 * Clears any existing UFO slots, then, when UFOs are enabled, spawns two at a random x and y on z
 * 0 with speeds of 1..4 per axis. Each becomes STAY in the far third of z, with x allowed from
 * -512 to 1024. The two spin in opposite directions.
 */
private void AddUFOs(){
	int nUnit;
	for(int i = 0;i < MAX_UNITS; i++){
		// Freeing by nType alone skips reset, so fields that createType and AddUnit do not set
		// keep their old values for the next unit placed in that slot.
		if(Units[i].nType == TYPE_UFO)
			Units[i].nType = TYPE_NONE;
	}
	if(bUFOandSats == false)
		nUnit = -1;
	else
		nUnit = AddUnit(TYPE_UFO, BOUNDS_PASS, random.nextInt(512), random.nextInt(512), 0, -1, ACTION_UFO);
	if(nUnit != -1){
		Units[nUnit].setMove(random.nextFloat() * 3 + 1, random.nextFloat() * 3 + 1, random.nextFloat() * 3 + 1);
		Units[nUnit].fMaxMove = 16;
		Units[nUnit].setBoundsStay(BOUNDS_STAY_ALL, BOUNDS_STAY_ALL, BOUNDS_STAY_FAR);
		Units[nUnit].boundsCube.left = -512;
		Units[nUnit].boundsCube.right = 1024;
		Units[nUnit].fDrawAlpha = 0.6f;
		Units[nUnit].fRotateWay = 0.04f;
	}
	if(bUFOandSats == false)
		nUnit = -1;
	else
		nUnit = AddUnit(TYPE_UFO, BOUNDS_PASS, random.nextInt(512), random.nextInt(512), 0, -1, ACTION_UFO);
	if(nUnit != -1){
		Units[nUnit].setMove(random.nextFloat() * 3 + 1, random.nextFloat() * 3 + 1, random.nextFloat() * 3 + 1);
		Units[nUnit].fMaxMove = 16;
		Units[nUnit].setBoundsStay(BOUNDS_STAY_ALL, BOUNDS_STAY_ALL, BOUNDS_STAY_FAR);
		Units[nUnit].boundsCube.left = -512;
		Units[nUnit].boundsCube.right = 1024;
		Units[nUnit].fDrawAlpha = 0.6f;
		Units[nUnit].fRotateWay = -0.04f;
	}
}

/**
 * Runs once per scene second. It advances the clock, sets the wormhole look, spawns by schedule,
 * then nudges velocities for hover, rooted and UFO units. Schedules are remainders of
 * nSecInMinute: stars at seconds 2, 7, 12 and so on, planets at 1, 17, 33 and 49, and suns and
 * asteroids at 1, 13, 25, 37 and 49.
 */
private void updateSceneSecond(){
	int nUnit;
	int nTemp;
	int nTemp1;
	
	nSecInMinute++;
	if(nSecInMinute > 59){
		nSecInMinute = 0;
		nMinuteInHour++;
		if(nMinuteInHour > 59)
			nMinuteInHour = 0;
	}

	switch(nWormholeCycleMode){
	case 0:
		nWormholeType = 0;
	break;
	case 1:
		nWormholeType = 1;
	break;
	case 2:
		nWormholeType = 2;
	break;
	case 3:
		nWormholeType = 3;
	break;
	case 4: //every 10 sec
		if(nSecInMinute % 10 == 0){
			nWormholeType++;
			if(nWormholeType > 3)
				nWormholeType = 0;
		}
	break;
	case 5: //every minute
		if(nSecInMinute == 59){
			nWormholeType++;
			if(nWormholeType > 3)
				nWormholeType = 0;
		}
	break;
	case 6: //every hour
		if(nMinuteInHour == 59 && nSecInMinute == 59){
			nWormholeType++;
			if(nWormholeType > 3)
				nWormholeType = 0;
		}
	break;
	case 7: //no wormhole
		nWormholeType = -1;
	break;
	}
		
	// Nebula interval in seconds; a second n with n % interval == 1 spawns one, so interval 5
	// gives seconds 1, 6, 11. An interval of 1 leaves remainder 0 every time, so no nebula spawns,
	// and 0 throws ArithmeticException.
	if(bSaverMode)
		nTemp = 15;
	else
		nTemp = nNebulaFrameWait;

	if(nSecInMinute % nTemp == 1)
		if(!bDemo){
			if(random.nextBoolean())
				nUnit = AddUnit(TYPE_NEBULA, BOUNDS_PASS, random.nextInt(256) + 128, random.nextInt(256) + 128, 0, -1, ACTION_CONST);
			else
				nUnit = AddUnit(TYPE_NEBULA2, BOUNDS_PASS, random.nextInt(256) + 128, random.nextInt(256) + 128, 0, -1, ACTION_CONST);

			if(nUnit != -1){
				if(bHorizontal)
					Units[nUnit].xPos = random.nextInt(768) - 128;
				// Saver mode slows the drift toward the viewer from 1.5 to 1 per frame.
				if(bSaverMode)
					Units[nUnit].setMove(0, 0, 1);
				else
					Units[nUnit].setMove(0, 0, 1.5f);
				
				Units[nUnit].fMaxMove = 16;
				// A margin of 130 frees the nebula once z passes 1154, about 770 frames at speed
				// 1.5 from z 0.
				Units[nUnit].setBoundsPassDel(130);
				Units[nUnit].fDrawR = 0.4f + random.nextFloat() * 0.6f;
				Units[nUnit].fDrawG = 0.3f + random.nextFloat() * 0.6f;
				Units[nUnit].fDrawB = 0.4f + random.nextFloat() * 0.6f;
				// Starts invisible. CLR_ALPHAFADE raises alpha to 0.45 over z 0..256 and lowers it
				// again over 768..1024.
				Units[nUnit].fDrawAlpha = 0;
				Units[nUnit].fMaxAlpha = 0.45f;
				Units[nUnit].nColorControl = CLR_ALPHAFADE;
				
				Units[nUnit].fRotate = random.nextInt(360);
				Units[nUnit].fRotateWay = 0.04f;
				// The third nebula of each cycle of four (count 2) is laid flat: no spin, tipped
				// 60 or 300 degrees about x, and placed high or low to match.
				if(nNebulaCount == 2){
					Units[nUnit].fRotate = 0;
					Units[nUnit].fRotateWay = 0;
					
					if(random.nextBoolean()){
						Units[nUnit].fFlip = 60;
						Units[nUnit].yPos = 400;
					}
					else{
						Units[nUnit].yPos = 100;
						Units[nUnit].fFlip = 300;
					}
					Units[nUnit].fTilt = 0;
				}
				
				Units[nUnit].setCurFrame(nNebulaCount % 2, nNebulaCount / 2);
				nNebulaCount++;
				if(nNebulaCount > 3)
					nNebulaCount = 0;
			}
		}
	
	if(nSecInMinute % 5 == 2){ //stars
		// Starfields start at z -128 near the centre (x and y 250..261) and move toward the viewer
		// at 2 per frame.
		nUnit = AddUnit(TYPE_STARFIELD, BOUNDS_PASS, random.nextInt(12) + 250, random.nextInt(12) + 250, -128, 0, ACTION_CONST);
		if(nUnit != -1){
			Units[nUnit].setMove(0, 0, 2);
			Units[nUnit].fMaxMove = 16;
			Units[nUnit].setBoundsPassDel(130);
			Units[nUnit].fDrawR = 1.0f;
			Units[nUnit].fDrawG = 1.0f;
			Units[nUnit].fDrawB = 1.0f;
			Units[nUnit].fDrawAlpha = 0;
			Units[nUnit].fMaxAlpha = 0.5f;
			Units[nUnit].nColorControl = CLR_ALPHAFADE;
			
			Units[nUnit].fRotateWay = 0.07f;
		}
	}

	// Planets appear in a strip near the top or bottom edge (y 0..63 or 449..512), spread across x
	// -128..639.
	if(nSecInMinute % 16 == 1){ //planets
		if(bDemo)
			nUnit = -1;
		else
			nUnit = AddUnit(TYPE_PLANET, BOUNDS_PASS, 256, 256, -128, -1, ACTION_CONST);

		if(nUnit != -1){
			Units[nUnit].setMove(0, 0, 1);
			Units[nUnit].fMaxMove = 16;
			Units[nUnit].setBoundsPassDel(130);
			Units[nUnit].fDrawR = 0.2f + random.nextFloat() * 0.3f;
			Units[nUnit].fDrawG = 0.2f + random.nextFloat() * 0.3f;
			Units[nUnit].fDrawB = 0.2f + random.nextFloat() * 0.3f;
			Units[nUnit].fMaxAlpha = 1;
			Units[nUnit].nColorControl = CLR_ALPHAFADEREAR;
			
			Units[nUnit].fRotate = random.nextInt(360);
			Units[nUnit].xPos = random.nextInt(768) - 128;
			if(random.nextBoolean())
				Units[nUnit].yPos = random.nextInt(64);
			else
				Units[nUnit].yPos = 512 - random.nextInt(64);
		}
	}
	
	// x is picked near one side, either 0..127 or 385..512.
	if(nSecInMinute % 12 == 1){ //suns
		if(random.nextBoolean())
			nTemp1 = random.nextInt(128);
		else
			nTemp1 = 512 - random.nextInt(128);
		nUnit = AddUnit(TYPE_SUN, BOUNDS_PASS, nTemp1, random.nextInt(256) + 128, -128, -1, ACTION_CONST);
		if(nUnit != -1){
			Units[nUnit].setMove(0, 0, 1);
			Units[nUnit].fMaxMove = 16;
			Units[nUnit].setBoundsPassDel(130);
			Units[nUnit].fMaxAlpha = 1;
			Units[nUnit].nColorControl = CLR_ALPHAFADEREAR;
			
			Units[nUnit].fRotate = random.nextInt(360);
			Units[nUnit].fRotateWay = 0.04f;
		}
	}

	// Comets start 700 to the left or right and cross at 6 per frame, with the side alternating by
	// minute. The margin of 712 gives -712..1224 in x, so the start point is inside the box and
	// the comet is not freed at once.
	if(nSecInMinute % 30 == 1){ //comets
		if(nMinuteInHour % 2 == 0)
			nTemp1 = -700;
		else
			nTemp1 = 700;
		if(bSaverMode)
			nUnit = -1;
		else
			nUnit = AddUnit(TYPE_COMET, BOUNDS_PASS, nTemp1, random.nextInt(256) + 300, 200, -1, ACTION_CONST);
		if(nUnit != -1){
			if(nTemp1 == -700)
				Units[nUnit].setMove(6, -0.3f, 1);
			else
				Units[nUnit].setMove(-6, -0.3f, 1);
			Units[nUnit].fMaxMove = 16;
			Units[nUnit].setBoundsPassDel(712);
			Units[nUnit].fDrawAlpha = 0.5f;
			if(nTemp1 == -700)
				Units[nUnit].fRotate = 350;
			else
				Units[nUnit].fRotate = 180;
			Units[nUnit].fRotateWay = 0.04f;
		}
	}

	if(nSecInMinute % 12 == 1) //asteroids
		if(!bSaverMode){
			if(random.nextBoolean())
				nTemp1 = random.nextInt(128);
			else
				nTemp1 = 512 - random.nextInt(128);
			if(bDemo)
				nUnit = -1;
			else
				nUnit = AddUnit(TYPE_ASTEROID, BOUNDS_PASS, nTemp1, random.nextInt(256) + 128, -128, -1, ACTION_CONST);
			if(nUnit != -1){
				Units[nUnit].setMove(0, 0, 5);
				Units[nUnit].fMaxMove = 16;
				Units[nUnit].setBoundsPassDel(130);
				Units[nUnit].fMaxAlpha = 1;
				Units[nUnit].nColorControl = CLR_ALPHAFADEREAR;
				
				Units[nUnit].fRotate = random.nextInt(360);
				Units[nUnit].fRotateWay = 2.24f;
			}
		}

	// Satellites start 2000 to one side and cross at 8 per frame. The margin of 2124 gives
	// -2124..2636 in x, so the start point is inside. They are skipped in demo mode or when UFOs
	// and satellites are off.
	if(nSecInMinute % 30 == 1) //satellites
		if(!bSaverMode){
			if(nMinuteInHour % 2 == 0)
				nTemp1 = -2000;
			else
				nTemp1 = 2000;
			if(bDemo || !bUFOandSats)
				nUnit = -1;
			else
				nUnit = AddUnit(TYPE_SATELLITE, BOUNDS_PASS, nTemp1, random.nextInt(384) + 64, 500, -1, ACTION_CONST);
			if(nUnit != -1){
				if(nTemp1 == -2000){
					if(random.nextBoolean())
						Units[nUnit].setMove(8, -0.6f, 1);
					else
						Units[nUnit].setMove(8, 0.6f, 1);
				}
				else{
					if(random.nextBoolean())
						Units[nUnit].setMove(-8, -0.6f, 1);
					else
						Units[nUnit].setMove(-8, 0.6f, 1);
				}
				Units[nUnit].fMaxMove = 16;
				Units[nUnit].setBoundsPassDel(2124);
				Units[nUnit].fDrawAlpha = 1;
				Units[nUnit].nColorControl = CLR_NONE;
				if(nTemp1 == -2000)
					Units[nUnit].fRotate = 350;
				else
					Units[nUnit].fRotate = 180;
				Units[nUnit].fRotateWay = 0.84f;
			}
		}
	
	if(bSaverMode){
	}
	
	// Velocity nudges. HOVER adds a random amount of up to half of fMaxMove either way on each
	// axis. ROOTED adds up to fMaxMove toward the spawn point. UFO drifts left by 1..2 per second,
	// and its vertical speed is capped at 1.
	for(int i = 0;i < MAX_UNITS; i++){
		if(Units[i].nType != TYPE_NONE){
			if(Units[i].nAction == ACTION_HOVER){
				Units[i].xMove += (random.nextFloat() - 0.5f) * Units[i].fMaxMove;
				Units[i].yMove += (random.nextFloat() - 0.5f) * Units[i].fMaxMove;
				Units[i].zMove += (random.nextFloat() - 0.5f) * Units[i].fMaxMove;
			}
			if(Units[i].nAction == ACTION_ROOTED){
				if(Units[i].xPos > Units[i].xOrigPos)
					Units[i].xMove -= random.nextFloat() * Units[i].fMaxMove;
				if(Units[i].xPos < Units[i].xOrigPos)
					Units[i].xMove += random.nextFloat() * Units[i].fMaxMove;
				if(Units[i].yPos > Units[i].yOrigPos)
					Units[i].yMove -= random.nextFloat() * Units[i].fMaxMove;
				if(Units[i].yPos < Units[i].yOrigPos)
					Units[i].yMove += random.nextFloat() * Units[i].fMaxMove;
				if(Units[i].zPos > Units[i].zOrigPos)
					Units[i].zMove -= random.nextFloat() * Units[i].fMaxMove;
				if(Units[i].zPos < Units[i].zOrigPos)
					Units[i].zMove += random.nextFloat() * Units[i].fMaxMove;
			}
			if(Units[i].nAction == ACTION_UFO){
				Units[i].xMove += (random.nextFloat() - 2);
				Units[i].yMove += (random.nextFloat() - 0.5f) / 2;
				Units[i].zMove += (random.nextFloat() - 0.5f);
				// A rotation between 10 and 200 turns back down and one between 200 and 350 turns
				// up, so the angle settles near 0. Inside 350..10 the previous rate is kept.
				if(Units[i].fRotate > 10 && Units[i].fRotate < 200)
					Units[i].fRotateWay = -0.11f;
				else
					if(Units[i].fRotate < 350 && Units[i].fRotate > 200)
						Units[i].fRotateWay = 0.11f;
				
				if(Units[i].yMove > 1)
					Units[i].yMove = 1;
			}
		}
	}
	int cnt = 0;
	
	for(int i = 0;i < MAX_UNITS; i++){
		if(Units[i].nType > 0)
			cnt++;
	}
}

/**
 * Per-frame step: camera easing, tunnel drift, tunnel colour, one wormhole ring, alpha rules and
 * onFrame for every live unit, then the scene-second counter. nFPS is the number of frames per
 * scene second. -1 marks the pre-roll, which uses 15 and leaves fWormScale unchanged.
 */
public void updateSceneFrame(int nFPS){
	int nUnit;
	float xDist;
	float yDist;

	// The camera moves 40% of the gap to its target each frame, capped at fCameraMoveMax. At gap
	// 50 with cap 2 it moves 2; at gap 3 it moves 1.2.
	if(bCameraFollow){
		xDist = (fCameraX) - fCameraGotoX;
		yDist = (fCameraY) - fCameraGotoY;

		fCameraXWay = xDist * 0.4f;
		fCameraYWay = yDist * 0.4f;
		
		if(fCameraXWay > fCameraMoveMax)
			fCameraXWay = fCameraMoveMax;
		if(fCameraXWay < -fCameraMoveMax)
			fCameraXWay = -fCameraMoveMax;
		if(fCameraYWay > fCameraMoveMax)
			fCameraYWay = fCameraMoveMax;
		if(fCameraYWay < -fCameraMoveMax)
			fCameraYWay = -fCameraMoveMax;
		
		fCameraX -= fCameraXWay;
		fCameraY -= fCameraYWay;
	}

	// Drift bounces softly: past ±48 in x, the speed changes by the rebound each frame until it
	// turns. The negative side adds up to 0.02 extra, so the swing does not repeat exactly.
	fTunnelX += fTunnelXWay;
	if(fTunnelX > 48)
		fTunnelXWay -= fTunnelXRebound;
	if(fTunnelX < -48)
		fTunnelXWay += fTunnelXRebound + (random.nextFloat() * 0.02f);
	
	fTunnelY += fTunnelYWay;
	if(fTunnelY > 16)
		fTunnelYWay -= fTunnelYRebound;
	if(fTunnelY < -16)
		fTunnelYWay += fTunnelYRebound + (random.nextFloat() * 0.02f);
	
	switch(nWormSpeed){
	case 0: //normal
		if(fTunnelXWay > 2)
			fTunnelXWay = 2;
		if(fTunnelYWay > 1.6f)
			fTunnelYWay = 1.6f;
	break;
	case 1: //fast
		if(fTunnelXWay > 3)
			fTunnelXWay = 3;
		if(fTunnelYWay > 2.6f)
			fTunnelYWay = 2.6f;
	break;
	case 2: //ridiculous
		if(fTunnelXWay > 4)
			fTunnelXWay = 4;
		if(fTunnelYWay > 3.6f)
			fTunnelYWay = 3.6f;
	break;
	}
	
	// Demo mode holds red at or below 0.1.
	if(bDemo)
		fTunnelRClrMax = 0.1f;
	
	// Each channel steps by its Way, reverses at the band edges and is clamped at the top edge.
	// With red band 0.2..1 and step 0.011, red goes from 0.995 to 1.006, is clamped to 1.0, and
	// then falls by 0.011 per frame.
	if(fTunnelRInc == -1)
		fTunnelR = random.nextFloat();
	else
		fTunnelR += fTunnelRWay;
	if(fTunnelR < fTunnelRClrMin)
		fTunnelRWay = fTunnelRInc;
	if(fTunnelR > fTunnelRClrMax){
		fTunnelRWay = -fTunnelRInc;
		fTunnelR = fTunnelRClrMax;
		}
	if(fTunnelR < 0)
		fTunnelR = 0;

	if(fTunnelGInc == -1)
		fTunnelG = random.nextFloat();
	else
		fTunnelG += fTunnelGWay;
	if(fTunnelG < fTunnelGClrMin)
		fTunnelGWay = fTunnelGInc;
	if(fTunnelG > fTunnelGClrMax){
		fTunnelGWay =  -fTunnelGInc;
		fTunnelG = fTunnelGClrMax;
		}
	if(fTunnelG < 0)
		fTunnelG = 0;

	if(fTunnelBInc == -1)
		fTunnelB = random.nextFloat();
	else
		fTunnelB += fTunnelBWay;
	if(fTunnelB < fTunnelBClrMin)
		fTunnelBWay = fTunnelBInc;
	if(fTunnelB  > fTunnelBClrMax){
		fTunnelBWay =  -fTunnelBInc;
		fTunnelB = fTunnelBClrMax;
		}
	if(fTunnelB < 0)
		fTunnelB = 0;
	
	// Adds one wormhole ring per frame at the drifting tunnel centre (240 + x, 260 + y) on z 300,
	// unless saver mode is on or the wormhole is off. At 16 per frame, with margin 8 freeing it
	// past z 1032, each ring lives about 46 frames.
	if(bSaverMode)
		nUnit = -1;
	else
		if(nWormholeType == -1)
			nUnit = -1;
		else
			nUnit = AddUnit(TYPE_WORMHOLE, BOUNDS_PASS, (int)fTunnelX + 240, (int)fTunnelY + 260, 300, 0, ACTION_CONST);
	if(nUnit != -1){
		// The wormhole look picks one of the four 256-pixel cells on sheet 0, together with its
		// alpha.
		switch(nWormholeType){
			case 0:
				Units[nUnit].fDrawAlpha = 0.2f;
				Units[nUnit].setCurFrame(0, 0);
			break;
			case 1:
				Units[nUnit].fDrawAlpha = 0.9f;
				Units[nUnit].setCurFrame(1, 0);
			break;
			case 2:
				Units[nUnit].fDrawAlpha = 0.7f;
				Units[nUnit].setCurFrame(0, 1);
			break;
			case 3:
				Units[nUnit].fDrawAlpha = 0.2f;
				Units[nUnit].setCurFrame(1, 1);
			break;
			}
			
		if(bSaverMode)
			Units[nUnit].setMove(0, 0, 8);
		else{
			Units[nUnit].setMove(0, 0, 16);
		}
		Units[nUnit].fMaxMove = 16;
		Units[nUnit].setBoundsPassDel(8);
		
		Units[nUnit].fDrawR = fTunnelR;
		Units[nUnit].fDrawG = fTunnelG;
		Units[nUnit].fDrawB = fTunnelB;
		
		if(bSaverMode)
			Units[nUnit].fScale = fWormScale;
		else
			Units[nUnit].fScale = fWormScale;
	
		if(nFPS != -1){
			if(fWormScale > 1)
				fWormScale -= 0.2f;
			if(fWormScale < 1)
				fWormScale = 1;
		}
			
		if(bSaverMode)
			Units[nUnit].fRotateWay = 1 + random.nextFloat() * 2;
		else
			Units[nUnit].fRotateWay = 10 + random.nextFloat() * 8;
	}

	for(int i = 0;i < MAX_UNITS; i++)
		if(Units[i].nType != TYPE_NONE){
			// The rear fade ramps alpha up over z 0..256 and then holds fMaxAlpha. A unit behind z
			// 0 is invisible.
			if(Units[i].nColorControl == CLR_ALPHAFADEREAR){
				if(Units[i].zPos < 0)
					Units[i].fDrawAlpha = 0;
				else
					if(Units[i].zPos < 256)
						Units[i].fDrawAlpha = (Units[i].zPos / 256) * Units[i].fMaxAlpha;
					else
						if(Units[i].zPos < 768)
							Units[i].fDrawAlpha = Units[i].fMaxAlpha;
						else
							Units[i].fDrawAlpha = Units[i].fMaxAlpha;
			}
			// Worked example with fMaxAlpha 0.45: z 128 gives 0.225, z 500 gives 0.45, and z 896
			// gives (1024 - 896)/256 * 0.45 = 0.225. These rules run before onFrame, so they use
			// the depth from the previous move.
			if(Units[i].nColorControl == CLR_ALPHAFADE){
				if(Units[i].zPos < 0)
					Units[i].fDrawAlpha = 0;
				else
					if(Units[i].zPos < 256)
						Units[i].fDrawAlpha = (Units[i].zPos / 256) * Units[i].fMaxAlpha;
					else
						if(Units[i].zPos < 768)
							Units[i].fDrawAlpha = Units[i].fMaxAlpha;
						else
							Units[i].fDrawAlpha = (1024 - Units[i].zPos) / 256 * Units[i].fMaxAlpha;
			}
			if(Units[i].nColorControl == CLR_ALPHAZPOS)
				Units[i].fDrawAlpha = (Units[i].zPos - 256.0f) / 256.0f * (Units[i].fMaxAlpha);

			Units[i].onFrame();
		}
	
	// The delay follows the caller's frame rate, so one scene second is nFPS frames. nFPS 0 would
	// run updateSceneSecond every frame.
	if(nFPS == -1)
		nSceneDelay = 15;
	else
		nSceneDelay = nFPS;
	
	SceneBrainDelay++;
	if(SceneBrainDelay >= nSceneDelay){
		SceneBrainDelay = 0;
		updateSceneSecond();
	}
}

public void onTouch(float fX, float fY){
}

/**
 * Exclusive on all four edges, unlike BoundsCube, so a point exactly on r.left is outside.
 */
public boolean ptInRect(int x, int y, Rect r){
	if(x > r.left && x < r.right)
		if(y > r.top && y < r.bottom)
			return true;
	return false;
}

/**
 * Offsets 0, 0.5 and 1 give nOffset -128, 0 and 128. A flick advances the colour mode through 0..3
 * and reapplies options with colour speed 0 and camera speed 0. It therefore also sets those two
 * to their slowest values and respawns the UFOs.
 */
public void notifyViewOffset(float offset, boolean bFlicked){
//offset runs from 0 to 1.0
	nOffset = (int) (256.0f * (offset - 0.5f));
	if(bFlicked){
		nTunnelColorMode++;
		if(nTunnelColorMode > 3)
			nTunnelColorMode = 0;
		setOptions(nTunnelColorMode, nWormholeCycleMode, 0, 0, nNebulaFrameWait, bUFOandSats);
	}
}

/**
 * In saver mode the low battery sprite is held in the middle third of every axis and drifts toward
 * the viewer. Otherwise it is stopped, and its z range becomes -250..50 in place of the far third.
 */
public void notifyPowerMode(boolean saverMode){
	bSaverMode = saverMode;
	if(nUnitLowBatt != -1){
		if(bSaverMode){
			Units[nUnitLowBatt].setBoundsStay(BOUNDS_STAY_MID, BOUNDS_STAY_MID, BOUNDS_STAY_MID);
			Units[nUnitLowBatt].setMove(random.nextFloat(), 0, random.nextFloat() + 1.5f);
		}
		else{
			Units[nUnitLowBatt].setBoundsStay(BOUNDS_STAY_MID, BOUNDS_STAY_MID, BOUNDS_STAY_FAR);
			Units[nUnitLowBatt].boundsCube.near = 50;
			Units[nUnitLowBatt].boundsCube.far = -250;
			Units[nUnitLowBatt].setMove(0, 0, 0);
		}
	}
}

/**
 * Decodes four drawables into the four RGBA buffers in order and returns true once all four
 * succeed; later calls return true at once. If a later bitmap fails, it returns false with the
 * earlier buffers already filled. bResourcesLoaded stays false in that case, so a retry redoes all
 * four.
 */
public boolean loadResources(Context myContext){
	Bitmap bitmap;
	
	if(bResourcesLoaded)
		return true;
	
	bitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.wormhole);
	if(bitmap != null){
		int objectWidth = bitmap.getWidth();
		int objectHeight = bitmap.getHeight();
		// Images larger than 512 in either dimension are cropped to their top-left 512x512 region.
		if(objectWidth > TEX_WIDTH)
			objectWidth = TEX_WIDTH;
		if(objectHeight > TEX_HEIGHT)
			objectHeight = TEX_HEIGHT;

		IntBuffer tempBuffer = IntBuffer.allocate(TEX_WIDTH * TEX_HEIGHT);

		// The stride is the cropped width, so rows sit back to back and y * objectWidth + x
		// indexes a pixel.
		bitmap.getPixels(tempBuffer.array(), 0, objectWidth, 0, 0, objectWidth, objectHeight);
		
		objectBuffer.rewind();
		for(int y = 0;y < objectHeight; y++)
			for(int x = 0;x < objectWidth; x++){
				// Android pixels are ARGB ints. The source alpha is ignored, and each pixel that
				// is kept gets alpha 0xff.
				long bitClr = tempBuffer.get(y * objectWidth + x);
				//pure red and pure black become transparent
				if((bitClr & 0x00ffffff) != 0x00ff0000 && (bitClr & 0x00ffffff) != 0x00000000){
					// Written as R, G, B, A bytes, which matches GL_RGBA with GL_UNSIGNED_BYTE in
					// initTexture.
					objectBuffer.put((byte)(((bitClr & 0x00ff0000) >> 16) & 0x00ff));
					objectBuffer.put((byte)(((bitClr & 0x0000ff00) >> 8) & 0x00ff));
					objectBuffer.put((byte)((bitClr & 0x000000ff) & 0x00ff));
					objectBuffer.put((byte) 0xff);
				}
				else{
					objectBuffer.put((byte) 0);
					objectBuffer.put((byte) 0);
					objectBuffer.put((byte) 0);
					objectBuffer.put((byte) 0);
				}
			}

		bitmap.recycle();
		// The same IntBuffer's array is reused for the remaining three bitmaps.
		tempBuffer.rewind();
		
	// Still inside the success branch for the first bitmap, so the fallback log at the end applies
	// only to that first decode.
	bitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.nebula1);
	if(bitmap == null){
		Log.v(TAG, "Failed to load bitmap nebula1");
		return false;
	}

	objectWidth = bitmap.getWidth();
	objectHeight = bitmap.getHeight();
	if(objectWidth > TEX_WIDTH)
		objectWidth = TEX_WIDTH;
	if(objectHeight > TEX_HEIGHT)
		objectHeight = TEX_HEIGHT;

	bitmap.getPixels(tempBuffer.array(), 0, objectWidth, 0, 0, objectWidth, objectHeight);
	
	objectBuffer2.rewind();
	for(int y = 0;y < objectHeight; y++)
		for(int x = 0;x < objectWidth; x++){
			long bitClr = tempBuffer.get(y * objectWidth + x);
			if((bitClr & 0x00ffffff) != 0x00ff0000 && (bitClr & 0x00ffffff) != 0x00000000){
				objectBuffer2.put((byte)(((bitClr & 0x00ff0000) >> 16) & 0x00ff));
				objectBuffer2.put((byte)(((bitClr & 0x0000ff00) >> 8) & 0x00ff));
				objectBuffer2.put((byte)((bitClr & 0x000000ff) & 0x00ff));
				objectBuffer2.put((byte) 0xff);
			}
			else{
				objectBuffer2.put((byte) 0);
				objectBuffer2.put((byte) 0);
				objectBuffer2.put((byte) 0);
				objectBuffer2.put((byte) 0);
			}
	}
		
	bitmap.recycle();
	bitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.nebula2);
	if(bitmap == null){
		Log.v(TAG, "Failed to load bitmap nebula2");
		return false;
	}

	objectWidth = bitmap.getWidth();
	objectHeight = bitmap.getHeight();
	if(objectWidth > TEX_WIDTH)
		objectWidth = TEX_WIDTH;
	if(objectHeight > TEX_HEIGHT)
		objectHeight = TEX_HEIGHT;

	bitmap.getPixels(tempBuffer.array(), 0, objectWidth, 0, 0, objectWidth, objectHeight);
	
	objectBuffer3.rewind();
	for(int y = 0;y < objectHeight; y++)
		for(int x = 0;x < objectWidth; x++){
			long bitClr = tempBuffer.get(y * objectWidth + x);
			if((bitClr & 0x00ffffff) != 0x00ff0000 && (bitClr & 0x00ffffff) != 0x00000000){
				objectBuffer3.put((byte)(((bitClr & 0x00ff0000) >> 16) & 0x00ff));
				objectBuffer3.put((byte)(((bitClr & 0x0000ff00) >> 8) & 0x00ff));
				objectBuffer3.put((byte)((bitClr & 0x000000ff) & 0x00ff));
				objectBuffer3.put((byte) 0xff);
			}
			else{
				objectBuffer3.put((byte) 0);
				objectBuffer3.put((byte) 0);
				objectBuffer3.put((byte) 0);
				objectBuffer3.put((byte) 0);
			}
	}
	
	bitmap.recycle();
	bitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.objects);
	if(bitmap == null){
		Log.v(TAG, "Failed to load bitmap objects");
		return false;
	}

	objectWidth = bitmap.getWidth();
	objectHeight = bitmap.getHeight();
	if(objectWidth > TEX_WIDTH)
		objectWidth = TEX_WIDTH;
	if(objectHeight > TEX_HEIGHT)
		objectHeight = TEX_HEIGHT;

	bitmap.getPixels(tempBuffer.array(), 0, objectWidth, 0, 0, objectWidth, objectHeight);
	
	objectBuffer4.rewind();
	for(int y = 0;y < objectHeight; y++)
		for(int x = 0;x < objectWidth; x++){
			long bitClr = tempBuffer.get(y * objectWidth + x);
			if((bitClr & 0x00ffffff) != 0x00ff0000 && (bitClr & 0x00ffffff) != 0x00000000){
				objectBuffer4.put((byte)(((bitClr & 0x00ff0000) >> 16) & 0x00ff));
				objectBuffer4.put((byte)(((bitClr & 0x0000ff00) >> 8) & 0x00ff));
				objectBuffer4.put((byte)((bitClr & 0x000000ff) & 0x00ff));
				objectBuffer4.put((byte) 0xff);
			}
			else{
				objectBuffer4.put((byte) 0);
				objectBuffer4.put((byte) 0);
				objectBuffer4.put((byte) 0);
				objectBuffer4.put((byte) 0x00);
			}
	}

	bResourcesLoaded = true;
	bitmap.recycle();
	return true;
	}

	// Reached only when the first bitmap could not be decoded.
	Log.v(TAG, "Failed to load object wormhole");
	return false;
}

/**
 * Frees every pool slot. Clocks, camera and tunnel state keep their values.
 */
public void resetScene(){
	for(int i = 0;i < MAX_UNITS;i++)
		Units[i].reset();
}

/**
 * Binds textureId, sets linear filtering and uploads the 512x512 RGBA buffer chosen by nRef 0..3;
 * any other nRef uploads nothing. bInit is set in every case, so drawScene starts drawing after
 * the first call even if only one texture has been uploaded. Like any GL call, it must run on the
 * thread that owns the GL context.
 */
public void initTexture(GL11 gl, int nRef, int textureId){
	if(nRef == 0){
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		// Rewinds so glTexImage2D reads from byte 0; loadResources leaves the position at the end.
		objectBuffer.rewind();
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEX_WIDTH, TEX_HEIGHT, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, objectBuffer);
		}
	if(nRef == 1){
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		objectBuffer2.rewind();
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEX_WIDTH, TEX_HEIGHT, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, objectBuffer2);
		}
	if(nRef == 2){
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		objectBuffer3.rewind();
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEX_WIDTH, TEX_HEIGHT, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, objectBuffer3);
		}
	if(nRef == 3){
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		objectBuffer4.rewind();
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEX_WIDTH, TEX_HEIGHT, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, objectBuffer4);
		}
	bInit = true;
}

/**
 * Draws 2D overlays straight to screen pixels with the OES draw-texture extension, outside the
 * quad path; the crop rectangle selects the sheet region. BLACK and RED stretch a region over the
 * whole screen with a 2-pixel overlap on each side, and HGLASS draws a 64x128 region centred on
 * the screen.
 */
public void drawStatic(GL11 gl, int glTextureId, int nStaticObject, int x, int y, int nCustOption){
	int[] textureCrop = new int[4];
	
	if(nStaticObject == STATIC_TYPE_BLACK){
		textureCrop[0] = 0;
		textureCrop[1] = 0;
		textureCrop[2] = 64;
		textureCrop[3] = 128;
		
		gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(-2, -2, 0, screenWidth + 4, screenHeight + 4);
	}

	if(nStaticObject == STATIC_TYPE_RED){
		textureCrop[0] = 256;
		textureCrop[1] = 448;
		textureCrop[2] = 64;
		textureCrop[3] = 64;
		
		gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(-2, -2, 0, screenWidth + 4, screenHeight + 4);
		}

	if(nStaticObject == STATIC_TYPE_HGLASS){
		textureCrop[0] = 64;
		textureCrop[1] = 0;
		textureCrop[2] = 64;
		textureCrop[3] = 128;
		
		gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(screenWidth / 2 - 32, screenHeight / 2 - 64, 0, 64, 128);
		}

	// Draws the last three digits of nCustOption as 16-pixel glyphs at x - 16, x and x + 16, plus
	// a thousands digit at x - 32 above 999. A negative value first draws a glyph from sheet x 288
	// at x - 48 and is then made positive. Glyph x is 128 + 16 × digit. For 1234 at x 100 the
	// digits land at 68, 84, 100 and 116, and 7 draws as 0, 0, 7.
	if(nStaticObject == STATIC_TYPE_NUMBER){
		gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
		textureCrop[2] = 16;
		textureCrop[3] = -16;
		if(nCustOption < 0){
			textureCrop[0] = 288;
			textureCrop[1] = 16;
			gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
			((GL11Ext)gl).glDrawTexiOES(x - 16 * 3, y, 0, 16, 16);
			
			nCustOption = 0 - nCustOption;
		}
		if(nCustOption > 999){
			textureCrop[0] = 128 + ((nCustOption / 1000) * 16);
			textureCrop[1] = 16;
			gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
			((GL11Ext)gl).glDrawTexiOES(x - 16 * 2, y, 0, 16, 16);
		}
	
		textureCrop[0] = 128 + (((nCustOption % 1000) / 100) * 16);
		textureCrop[1] = 16;
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(x - 16, y, 0, 16, 16);
		
		textureCrop[0] = 128 + (((nCustOption % 100) / 10) * 16);
		textureCrop[1] = 16;
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(x, y, 0, 16, 16);
		
		textureCrop[0] = 128 + (((nCustOption % 10)) * 16);
		textureCrop[1] = 16;
		gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
		((GL11Ext)gl).glDrawTexiOES(x + 16, y, 0, 16, 16);
		}

	gl.glColor4f(globalR, globalG, globalB, 1);
	// Leaves the colour at opaque white for whatever draws next.
	gl.glColor4f(1, 1, 1, 1);
}
	
/**
 * Draws nothing until initTexture has run. Live units are drawn in pool-slot order, and a texture
 * is rebound only when a unit uses a different sheet from the unit before it, so alternating
 * sheets in slot order costs extra binds. The caller passes the GL ids in the same order as
 * initTexture's nRef 0..3.
 */
public void drawScene(GL11 gl, int glTextureId, int glTextureId2, int glTextureId3, int glTextureId4){
	if(bInit){
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);   // Enable Vertex Buffers
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		int nCurrentTex = -1;
		
		for(int i = 0;i < MAX_UNITS;i++)
			if(Units[i].nType != TYPE_NONE){
				if(Units[i].nTexture != nCurrentTex){
					if(Units[i].nTexture == TEXTURE_0)
						gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
					if(Units[i].nTexture == TEXTURE_1)
						gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId2);
					if(Units[i].nTexture == TEXTURE_2)
						gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId3);
					if(Units[i].nTexture == TEXTURE_3)
						gl.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId4);
					nCurrentTex = Units[i].nTexture;
				}
				Units[i].draw(gl);
			}
		
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);  // Disable Vertex Buffers
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);		
	}
}

/**
 * Only units created afterwards pick up the new tint, via createType.
 */
public void setGlobalColors(float r, float g, float b) {
	globalR = r;
	globalG = g;
	globalB = b;
}
}
