/*
 * Drives the Unity view with synthetic touches and checks, through the calls Engine records, what
 * TouchResponder passes to the engine. The touch helper builds each MotionEvent and dispatches it
 * to the view found after launch. assertEvent compares a recorded AddPointerEvent with the
 * expected id, phase and position, with y flipped against the view height. The single test relies
 * on its order: setup without an activity, setup with one, a full two-finger gesture, then the
 * enable switch.
 */
package com.elritia.distinctivetouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elritia.phoenix.Engine;
import com.elritia.phoenix.LaunchedApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class TouchTest extends LaunchedApp
{
	private View mView;

	/**
	 * Takes x, y pairs, one per pointer; pointer i gets id i + 7, so the first finger is 7 and the
	 * second 8, which are the ids the assertions expect.
	 */
	private void touch(int action, long time, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i + 7;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent event = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// A move also carries a batched sample 5 ms later and 1 pixel further on both axes, so
		// each finger reports two positions, e.g. (5, 6) at 30 and (6, 7) at 35.
		if (action == MotionEvent.ACTION_MOVE)
		{
			for (MotionEvent.PointerCoords c : coords)
			{
				c.x += 1;
				c.y += 1;
			}
			event.addBatch(time + 5, coords, 0);
		}
		mView.dispatchTouchEvent(event);
	}

	private void assertEvent(Object[] call, int id, int phase, float x, float y)
	{
		// The engine receives y measured from the bottom, so a touch at y = 6 in a view of height
		// h arrives as h - 6; only the first four arguments are compared, leaving the time out.
		assertArrayEquals(new Object[] {id, phase, x, mView.getHeight() - y}, new Object[] {call[0], call[1], call[2], call[3]});
	}

	@Test
	public void touchesOnTheUnityViewReachTheEngine() throws Exception
	{
		launch();
		mView = ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(mView instanceof UnityPlayer);
		// With no current activity the setup still returns 0, but the touch that follows must not
		// reach the engine.
		UnityPlayer.currentActivity = null;
		assertEquals(0, TouchResponder.Setup());
		touch(MotionEvent.ACTION_DOWN, 10, 5, 6);
		assertTrue(Engine.calls("AddPointerEvent").isEmpty());

		UnityPlayer.currentActivity = mActivity;
		assertEquals(0, TouchResponder.Setup());
		touch(MotionEvent.ACTION_DOWN, 10, 5, 6);
		// Pointer index 1 in the action bits makes this event about the second finger, id 8; the
		// pointer up below works the same way.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 5, 6, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 30, 5, 6, 30, 40);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 6, 7, 31, 41);
		touch(MotionEvent.ACTION_UP, 50, 6, 7);
		touch(MotionEvent.ACTION_CANCEL, 60, 6, 7);
		List<Object[]> events = Engine.calls("AddPointerEvent");
		// The move adds no pointer event, so six dispatches give five: down, pointer down, pointer
		// up, up and cancel, with phases 2, 2, 5, 5 and 1.
		assertEquals(5, events.size());
		assertEvent(events.get(0), 7, 2, 5, 6);
		assertEvent(events.get(1), 8, 2, 30, 40);
		assertEvent(events.get(2), 8, 5, 31, 41);
		assertEvent(events.get(3), 7, 5, 6, 7);
		assertEvent(events.get(4), 7, 1, 6, 7);

		List<Object[]> moves = Engine.calls("AddPointerMovements");
		assertEquals(2, moves.size());
		for (int i = 0; i < 2; i++)
		{
			float x = i == 0 ? 5 : 30, y = i == 0 ? 6 : 40, h = mView.getHeight();
			assertEquals(7 + i, moves.get(i)[0]);
			assertEquals(2, moves.get(i)[1]);
			// Only the first two entries are compared, matching the count of two samples; the
			// recorded arrays may be longer.
			assertArrayEquals(new float[] {x, x + 1}, Arrays.copyOf((float[]) moves.get(i)[2], 2), 0);
			assertArrayEquals(new float[] {h - y, h - y - 1}, Arrays.copyOf((float[]) moves.get(i)[3], 2), 0);
			assertArrayEquals(new long[] {30, 35}, Arrays.copyOf((long[]) moves.get(i)[4], 2));
		}

		TouchResponder.SetEnable(false);
		touch(MotionEvent.ACTION_DOWN, 70, 1, 1);
		assertEquals(5, Engine.calls("AddPointerEvent").size());
		TouchResponder.SetEnable(true);
		touch(MotionEvent.ACTION_DOWN, 80, 1, 1);
		assertEquals(6, Engine.calls("AddPointerEvent").size());
	}
}
