/*
 * Checks that MainActivity draws on its SurfaceView once the surface exists and again after a tap.
 * The DeviceSurfaceView shadow gives every SurfaceView a holder whose lockCanvas returns a Canvas
 * over the shared 400x400 bitmap, but only after the test sets created. The test then calls the
 * registered callbacks' surfaceCreated itself and polls the bitmap for any non-zero pixel.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.waitUntil;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.DeviceSurfaceView.class)
public class MainActivityTest {
	static final Bitmap surface = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

	/**
	 * Before it is set, lockCanvas gives null, as a real holder does while no surface exists.
	 * Being static, it stays set for later tests in the same JVM.
	 */
	static boolean created;

	/** Stands in for the device's surface: once created, its holder hands out a Canvas over a Bitmap. */
	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return created ? new Canvas(surface) : null;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void drawsOnceTheSurfaceExistsAndOnEachTap() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SurfaceView view = (SurfaceView) main.findViewById(R.id.surfaceView1);
		DeviceSurfaceView shadow = (DeviceSurfaceView) org.robolectric.shadow.api.Shadow.extract(view);
		created = true;
		for (SurfaceHolder.Callback callback : shadow.holder.getCallbacks()) {
			callback.surfaceCreated(shadow.holder);
		}
		waitUntil(() -> drawn());
		assertTrue(drawn());

		// Clearing to 0 first makes the next drawn() prove a new drawing caused by the tap, not
		// the earlier one.
		surface.eraseColor(0);
		view.performClick();
		assertEquals("你点击我了", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> drawn());
		assertTrue(drawn());
	}

	/**
	 * Scans up to 160000 pixels and stops at the first non-zero one.
	 */
	private static boolean drawn() {
		for (int x = 0; x < surface.getWidth(); x++) {
			for (int y = 0; y < surface.getHeight(); y++) {
				if (surface.getPixel(x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
