/*
 * Drives the app as a user and as the game would. Each test builds a fresh activity, sends touches
 * through dispatchTouchEvent as synthetic multi-pointer events, and reads the calls that reached
 * the game from log entries tagged "game", shaped like "m key up 0 0 type". Root children are read
 * by index: 1 is the resting stick image, and keys start at 10.
 */
package com.galdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raldanex.lib.GameBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app from its start on an 800x480 landscape screen (robolectric.properties): the stick's
 * area is (14,298)-(182,466) with its centre at (98,382); key A is (690,370)-(786,466) and key B
 * (578,370)-(674,466).
 */
@RunWith(RobolectricTestRunner.class)
public class Marketplace6Test
{
	private ActivityController<Marketplace6> controller;
	private Marketplace6 activity;
	private ViewGroup root;

	@Before
	public void start()
	{
		// setup() runs create, start and resume, so onCreate's i and onResume's o are logged
		// before any test body.
		controller = Robolectric.buildActivity(Marketplace6.class).setup();
		activity = controller.get();
		// The parent of glView is the FrameLayout that also holds the stick images and the keys.
		root = (ViewGroup) Marketplace6.glView.getParent();
	}

	@Test
	public void startShowsGameViewAndControls()
	{
		// i carries width, height, xdpi, density and font scale from onCreate; o follows from
		// onResume.
		assertEquals("[i 800 480 160 1 1, o]", game().toString());
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, Marketplace6.glView.getRenderMode());
		View neutral = root.getChildAt(1);
		assertEquals(View.VISIBLE, neutral.getVisibility());
		assertEquals(14, neutral.getLeft());
		assertEquals(466, neutral.getBottom());
		View keyA = key(0);
		assertEquals(786, keyA.getRight());
		assertEquals(466, keyA.getBottom());
		assertEquals(4, root.getChildCount() - root.indexOfChild(keyA));
	}

	@Test
	public void stickSendsDirectionKeysAndCentresOnRelease()
	{
		ShadowLog.clear();
		// 72 pixels straight above the centre means direction up, logged as key 19 pressed, and
		// child 4 is shown.
		touch(MotionEvent.ACTION_DOWN, 98, 310);
		assertEquals(View.VISIBLE, root.getChildAt(4).getVisibility());
		// (+70,+70) from the centre is the down-right diagonal: 19 is released, then 22 and 20 are
		// both pressed.
		touch(MotionEvent.ACTION_MOVE, 168, 452);
		assertEquals(View.VISIBLE, root.getChildAt(8).getVisibility());
		assertEquals(View.INVISIBLE, root.getChildAt(4).getVisibility());
		touch(MotionEvent.ACTION_UP, 168, 452);
		assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
		assertEquals("[m 19 0 0 0 1, m 19 1 0 0 1, m 22 0 0 0 1, m 20 0 0 0 1, m 22 1 0 0 1, m 20 1 0 0 1]",
				game().toString());
	}

	@Test
	public void stickDirectionRules()
	{
		// {dx, dy from the centre, direction}: axes take 60 degrees, diagonals 30, and a touch
		// within 0.2 of the centre is no direction.
		int[][] cases = { { 0, -60, 0 }, { 0, 60, 1 }, { -60, 0, 2 }, { 60, 0, 3 }, { -60, -60, 4 },
				{ 60, -60, 5 }, { -60, 60, 6 }, { 60, 60, 7 }, { 20, 60, 1 }, { 60, 20, 3 }, { 10, 10, -1 } };
		// Worked case: {20,60} is about 18 degrees off the down axis, inside its 30 degrees either
		// side, so it gives 1 and not a diagonal.
		for (int[] c : cases)
		{
			touch(MotionEvent.ACTION_DOWN, 98 + c[0], 382 + c[1]);
			assertEquals("offset " + c[0] + "," + c[1], c[2], EditProfile.DirectionState.currentDirection);
			touch(MotionEvent.ACTION_UP, 98 + c[0], 382 + c[1]);
		}
		ShadowLog.clear();
		// (400,100) is outside the stick area and both keys, so no call reaches the game.
		touch(MotionEvent.ACTION_DOWN, 400, 100);
		touch(MotionEvent.ACTION_UP, 400, 100);
		assertEquals("[]", game().toString());
	}

	@Test
	public void keysPressGrowAndReleaseWithStickHeld()
	{
		ShadowLog.clear();
		View keyA = key(0);
		// (738,418) is key A's centre; pressing widens it from 96 to 100.
		touch(MotionEvent.ACTION_DOWN, 738, 418);
		assertEquals(100, keyA.getLayoutParams().width);
		touch(MotionEvent.ACTION_UP, 738, 418);
		assertEquals(96, keyA.getLayoutParams().width);
		touch(MotionEvent.ACTION_DOWN, 738, 418);
		// Cancel restores the size and, per the log below, also sends key 29's release.
		touch(MotionEvent.ACTION_CANCEL, 738, 418);
		assertEquals(96, keyA.getLayoutParams().width);

		touch(MotionEvent.ACTION_DOWN, 98, 310);
		// Pointer index 1 is packed into the action; the second pointer at (626,418) is key B's
		// centre while pointer 0 holds the stick up.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 98, 310, 626, 418);
		assertEquals(100, key(1).getLayoutParams().width);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 98, 310, 626, 418);
		assertEquals(96, key(1).getLayoutParams().width);
		touch(MotionEvent.ACTION_UP, 98, 310);
		// Stick key 19 stays pressed around key B's 47 press and release, so the two pointers are
		// tracked apart.
		assertEquals("[m 29 0 0 0 1, m 29 1 0 0 1, m 29 0 0 0 1, m 29 1 0 0 1, m 19 0 0 0 1, m 47 0 0 0 1, m 47 1 0 0 1, m 19 1 0 0 1]",
				game().toString());
	}

	@Test
	public void lifeCycleAndRenderModeReachGame()
	{
		ShadowLog.clear();
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) GameBridge.callback;
		// A surface change logs e with the width; each drawn frame logs w.
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		GameBridge.setMode(1);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, Marketplace6.glView.getRenderMode());
		GameBridge.setMode(0);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, Marketplace6.glView.getRenderMode());
		// The change is queued on the main looper, so it shows only after idle() runs it.
		GameBridge.sendDelayedMessage(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, Marketplace6.glView.getRenderMode());
		// Each pause logs p, resume o and destroy h; stop adds no entry.
		controller.pause().resume().pause().stop().destroy();
		assertEquals("[e 800, w, p, o, p, h]", game().toString());
	}

	@Test
	public void gameCallbacksReachTheApp()
	{
		final int[] renders = new int[1];
		// onTick reads the static glView on each call, so this counting view counts both onTick
		// and requestRender.
		Marketplace6.glView = new GLSurfaceView(activity)
		{
			@Override
			public void requestRender()
			{
				renders[0]++;
			}
		};
		GameBridge.onTick();
		GameBridge.requestRender();
		assertEquals(2, renders[0]);
		GameBridge.setTimestamp(1234L);
		assertEquals(1234L, ((Marketplace6.GameListenerImpl) GameBridge.callback).timestamp);

		// Granted, no request is made; denied, the request is posted to the UI thread, so idle()
		// must run before it is recorded.
		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GameBridge.requestAccess();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		shadowOf(activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GameBridge.requestAccess();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	private View key(int n)
	{
		// Keys sit from child 10 on: A at 10, B at 11.
		return root.getChildAt(10 + n);
	}

	/** What reached the game stand-in. */
	private static List<String> game()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			calls.add(item.msg);
		return calls;
	}

	/** Dispatches one event to the activity; xy holds x and y of each pointer, ids 0, 1, ... */
	private void touch(int action, int... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int p = 0; p < count; p++)
		{
			ids[p] = new MotionEvent.PointerProperties();
			ids[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = xy[2 * p];
			coords[p].y = xy[2 * p + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Zero meta, button, device, edge, source and flags; precision 1 on both axes.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
