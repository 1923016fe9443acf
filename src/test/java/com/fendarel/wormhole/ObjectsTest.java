/*
 * Exercises Objects directly: scene options and frames through setOptions and updateSceneFrame,
 * and single Units built with the unit helper and stepped with onFrame. Private state is read back
 * through Peek, because few of these values are returned by any method. JUnit makes a new test
 * instance for each test, so each test starts from the fresh Objects in the field. A test that
 * needs a second untouched scene builds its own.
 */
package com.fendarel.wormhole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest
{
	/**
	 * These codes must agree with Objects, because the tests pass them to createType and
	 * setBoundsStay and compare them with Unit.nType.
	 */
	private static final int TYPE_WORMHOLE = 2;
	private static final int TYPE_PLANET = 6;
	private static final int TYPE_SUN = 7;
	private static final int TYPE_UFO = 9;
	private static final int ACTION_CONST = 1;
	private static final int BOUNDS_STAY_ALL = 0;
	private static final int BOUNDS_STAY_MID = 2;

	private final Objects objects = new Objects();

	/**
	 * Widens any numeric field to float, so int and float fields can be checked against float
	 * expectations. Peek throws an AssertionError if no field has that name.
	 */
	private float get(String field)
	{
		return ((Number) Peek.field(objects, field)).floatValue();
	}

	/**
	 * Counts the slots in the Units array whose type matches. A freed unit has nType 0, so it
	 * drops out of any nonzero count.
	 */
	private int count(int nType)
	{
		int n = 0;
		for (Objects.Unit unit : (Objects.Unit[]) Peek.field(objects, "Units"))
			if (unit.nType == nType)
				n++;
		return n;
	}

	/**
	 * Builds an inner Unit bound to this test's objects, so it sees that scene's tint and camera
	 * fields. Tests run it by calling onFrame on it alone.
	 */
	private Objects.Unit unit(int nType)
	{
		Objects.Unit unit = objects.new Unit();
		unit.createType(nType, 0, ACTION_CONST);
		return unit;
	}

	@Test
	public void optionsSetColourRangesAndCameraAndColourSpeeds()
	{
		String[] ranges = { "RGB", "R", "G", "B" };	// the channels that run 0.2 to 1 or 0.4 to 1, per colour mode
		// Mode 0 lifts all three channels to the range 0.2 to 1. Modes 1 to 3 lift only R, G or B
		// to the range 0.4 to 1 and hold the other two channels at 0 to 0.2. For example, in mode
		// 2 the G channel gets 0.4 to 1 and the R channel gets 0 to 0.2.
		for (int nMode = 0; nMode < 4; nMode++)
		{
			objects.setOptions(nMode, 5, 1, 0, 8, true);
			for (String channel : new String[] { "R", "G", "B" })
			{
				boolean bBright = ranges[nMode].contains(channel);
				assertEquals(nMode + channel, bBright ? (nMode == 0 ? 0.2f : 0.4f) : 0f, get("fTunnel" + channel + "ClrMin"), 0);
				assertEquals(nMode + channel, bBright ? 1f : 0.2f, get("fTunnel" + channel + "ClrMax"), 0);
			}
		}
		float[] cameraMax = { 1, 2, 4, 4 };	// an unknown speed keeps the last
		float[] colourInc = { 0.001f, 0.011f, 0.024f, -1 };
		for (int nSpeed = 0; nSpeed < 4; nSpeed++)
		{
			// The third argument is the camera speed and the fourth is the colour speed. Speed 3
			// leaves fCameraMoveMax at 4 from speed 2 but sets the increment to -1. Mode 2 is used
			// so that after the loop only G is bright, which the rapid check below relies on.
			objects.setOptions(2, 5, nSpeed, nSpeed, 8, true);
			assertEquals(cameraMax[nSpeed], get("fCameraMoveMax"), 0);
			assertEquals(colourInc[nSpeed], get("fTunnelRInc"), 0);
		}
		// Rapid (-1) draws the channels anew each frame, rather than walking them, under the mode's maximum.
		float fJump = 0;
		for (int i = 0; i < 20; i++)
		{
			float fLast = get("fTunnelG");
			objects.updateSceneFrame(20);
			assertTrue(get("fTunnelR") <= 0.2f && get("fTunnelB") <= 0.2f);
			fJump = Math.max(fJump, Math.abs(get("fTunnelG") - fLast));
		}
		// The largest walking increment is 0.024, so a step above 0.1 shows that the value was
		// redrawn rather than walked.
		assertTrue("largest step " + fJump, fJump > 0.1f);
	}

	@Test
	public void shipsOffRemoveUfosAndOnKeepsOnePair()
	{
		objects.setOptions(0, 5, 1, 0, 8, true);
		// The second call with ships on must not add a second pair, so the count stays at 2 and
		// not 4.
		objects.setOptions(0, 5, 1, 0, 8, true);
		assertEquals(2, count(TYPE_UFO));
		objects.setOptions(0, 5, 1, 0, 8, false);
		assertEquals(0, count(TYPE_UFO));
	}

	@Test
	public void wormholeCycleModesFixStepOrHideTheRings()
	{
		for (int nMode = 0; nMode < 4; nMode++)
		{
			// Cycle modes 0 to 3 fix the ring type equal to the mode after one frame.
			objects.setOptions(0, nMode, 1, 0, 8, true);
			objects.updateSceneFrame(1);
			assertEquals(nMode, Peek.field(objects, "nWormholeType"));
		}
		// Timed modes step the style: every 10 scene seconds, at second 59, at minute 59 second 59.
		int[][] steps = { { 4, 10 }, { 5, 59 }, { 6, 3599 } };
		for (int[] step : steps)
		{
			// A fresh scene per timed mode keeps the scene clock at zero. For example, mode 4
			// stays at type 0 through 9 one-second frames and moves to type 1 on the tenth.
			Objects timed = new Objects();
			timed.setOptions(0, step[0], 1, 0, 8, true);
			for (int nSecond = 1; nSecond < step[1]; nSecond++)
				timed.updateSceneFrame(1);
			assertEquals("mode " + step[0], 0, Peek.field(timed, "nWormholeType"));
			timed.updateSceneFrame(1);
			assertEquals("mode " + step[0], 1, Peek.field(timed, "nWormholeType"));
		}
		// Starts mode 7 from resetScene rather than from the state left by the mode loop. Hidden
		// rings report type -1 while one wormhole unit is still counted.
		objects.resetScene();
		objects.setOptions(0, 7, 1, 0, 8, false);
		for (int i = 0; i < 10; i++)
			objects.updateSceneFrame(1);
		assertEquals(-1, Peek.field(objects, "nWormholeType"));
		assertEquals(1, count(TYPE_WORMHOLE));
	}

	@Test
	public void unitLeavingItsPassCubeIsFreedAndAWormholeMovesTheCamera()
	{
		// The ring starts at z 1016 and moves 16 per frame with pass-delete bound 8. It survives
		// the first frame and is freed on the second. The expected camera goto values sit 256
		// below its x of 300 and its y of 400.
		Objects.Unit ring = unit(TYPE_WORMHOLE);
		ring.setPos(300, 400, 1016);
		ring.setMove(0, 0, 16);
		ring.setBoundsPassDel(8);
		ring.onFrame();
		assertEquals(TYPE_WORMHOLE, ring.nType);
		ring.onFrame();
		assertEquals(0, ring.nType);
		assertEquals(44f, get("fCameraGotoX"), 0);
		assertEquals(144f, get("fCameraGotoY"), 0);
	}

	@Test
	public void unitOutsideItsStayCubeTurnsBackWithinMaxMove()
	{
		// x -10 and z 700 lie outside the stay cube, while y 100 does not, so yMove stays 0. The
		// first frame turns x by +0.2 and z by -0.2. The second frame would reach 0.4 but is
		// capped at fMaxMove 0.3.
		Objects.Unit ufo = unit(TYPE_UFO);
		ufo.setBoundsStay(BOUNDS_STAY_ALL, BOUNDS_STAY_ALL, BOUNDS_STAY_MID);
		ufo.fMaxMove = 0.3f;
		ufo.setPos(-10, 100, 700);
		ufo.onFrame();
		assertEquals(0.2f, ufo.xMove, 1e-6);
		assertEquals(0f, ufo.yMove, 0);
		assertEquals(-0.2f, ufo.zMove, 1e-6);
		ufo.onFrame();
		assertEquals(0.3f, ufo.xMove, 1e-6);
		assertEquals(-0.3f, ufo.zMove, 1e-6);
	}

	@Test
	public void unitBelowItsFadeStartFadesOutAndIsFreed()
	{
		// At z 100 the fade has not started and alpha stays 1. At z 99 one frame removes the 0.5
		// step, leaving 0.5, and the next frame frees the unit.
		Objects.Unit sun = unit(TYPE_SUN);
		sun.setBoundsAlphaDel(100, 0.5f);
		sun.setPos(0, 0, 100);
		sun.onFrame();
		assertEquals(1f, sun.fDrawAlpha, 0);
		sun.setPos(0, 0, 99);
		sun.onFrame();
		assertEquals(0.5f, sun.fDrawAlpha, 0);
		sun.onFrame();
		assertEquals(0, sun.nType);
	}

	@Test
	public void unitTakesTheGlobalTintAndCropsItsFrameWithMirrorAndFlip()
	{
		// The tint is set before unit() so that createType copies it into the new unit's draw
		// colour.
		objects.setGlobalColors(0.1f, 0.2f, 0.3f);
		Objects.Unit planet = unit(TYPE_PLANET);
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f }, new float[] { planet.fDrawR, planet.fDrawG, planet.fDrawB }, 0);

		// Frame 1 of row 0 crops x from 64, 64 wide, and from y 320 with height -64. The texture
		// coordinates are those pixels over 512, so 64/512 = 0.125 and 320/512 = 0.625.
		planet.setCurFrame(1, 0);
		assertArrayEquals(new int[] { 64, 320, 64, -64 }, planet.textureCrop);
		assertArrayEquals(new float[] { 0.125f, 0.625f, 0.25f, 0.625f, 0.125f, 0.5f, 0.25f, 0.5f },
				(float[]) Peek.field(planet, "texture"), 1e-6f);
		// Mirroring moves the crop start to 128 with width -64. Flipping alone resets the mirror
		// and gives y 256 with height +64.
		planet.setOrientation(true, false);
		assertArrayEquals(new int[] { 128, 320, -64, -64 }, planet.textureCrop);
		planet.setOrientation(false, true);
		assertArrayEquals(new int[] { 64, 256, 64, 64 }, planet.textureCrop);
	}

	@Test
	public void slowDownIsStoredNegativeAndPullsZSpeedTowardZero()
	{
		// Each frame pulls zMove 0.1 toward zero, so 2 becomes 1.9 and -2 becomes -1.9. A speed of
		// 0.05, which is inside the step, is left unchanged.
		Objects.Unit sun = unit(TYPE_SUN);
		sun.setSlowDown(0.1f);
		assertEquals(-0.1f, sun.fSlowDown, 0);
		float[][] speeds = { { 2, 1.9f }, { -2, -1.9f }, { 0.05f, 0.05f } };
		for (float[] speed : speeds)
		{
			sun.setMove(0, 0, speed[0]);
			sun.onFrame();
			assertEquals(speed[1], sun.zMove, 1e-6);
		}
	}

	@Test
	public void loadedSheetsTurnPureRedAndPureBlackTransparent()
	{
		// The four pixels are pure red, pure black, a near-red and another opaque colour. Only the
		// first two are expected to turn into all-zero bytes.
		Bitmap sheet = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
		sheet.setPixels(new int[] { 0xFFFF0000, 0xFF000000, 0xFFFE0000, 0xFF123456 }, 0, 4, 0, 0, 4, 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
		Application app = RuntimeEnvironment.getApplication();
		Resources plain = app.getResources();
		// Returns the same PNG for every raw resource id, so every sheet that loadResources opens
		// decodes this one bitmap. The ContextWrapper hands these resources to loadResources.
		Resources sheets = new Resources(plain.getAssets(), plain.getDisplayMetrics(), plain.getConfiguration())
		{
			@Override
			public InputStream openRawResource(int id, TypedValue value)
			{
				return new ByteArrayInputStream(png.toByteArray());
			}
		};
		ContextWrapper context = new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				return sheets;
			}
		};

		assertTrue(objects.loadResources(context));
		byte[] expected = { 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFE, 0, 0, (byte) 0xFF, 0x12, 0x34, 0x56, (byte) 0xFF };
		// The first 16 bytes are the four pixels at 4 bytes each, and each of the four buffers
		// must hold them.
		for (String buffer : new String[] { "objectBuffer", "objectBuffer2", "objectBuffer3", "objectBuffer4" })
			assertArrayEquals(buffer, expected, Arrays.copyOf(((ByteBuffer) Peek.field(objects, buffer)).array(), 16));
	}
}
