/*
 * Gives the tests the steps they share. serve writes a folder of PNGs, starts ImageServer on a
 * free port and stores its address as the "host" setting. openGrid and next walk from MainActivity
 * to the screen that the last start intent names. confirm and load press the grid's warning OK and
 * wait until grid.loading is false, and waitUntil polls while running the main looper. The tests
 * call serve or point before they open a grid.
 */
package com.velrenor.viewphoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ImageServer;

/** Shared steps of the tests: pictures served by the list server stand-in, and the app's screens opened as the user opens them. */
class TestSupport {
	/** Serves pictures p0.png... (p0 is 8 pixels wide, p1 9, ...) and points the "host" setting at them. */
	static HttpServer serve(int count) throws IOException {
		File folder = Files.createTempDirectory("pics").toFile();
		for (int i = 0; i < count; i++) {
			// Widths count up from 8, so width(view) tells which picture, or which cached copy, a
			// view shows.
			ImageIO.write(new BufferedImage(8 + i, 6, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "p" + i + ".png"));
		}
		// Port 0 lets the system pick a free port, which point reads back from the server's
		// address.
		return point(ImageServer.start(folder, 0));
	}

	/** Points the "host" setting at a server on this machine. */
	static HttpServer point(HttpServer server) {
		// commit writes synchronously, so the host is stored before the next activity reads the
		// preferences.
		setting().edit().putString("host", "127.0.0.1:" + server.getAddress().getPort()).commit();
		return server;
	}

	static android.content.SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Setting", Context.MODE_PRIVATE);
	}

	/** The main screen's 看图 button opens the grid. */
	static ViewMM openGrid() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.viewmm).performClick();
		return next(main, ViewMM.class);
	}

	/** 确定 in the grid's warning, then waits for the page. */
	static void confirm(ViewMM grid) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		load(grid);
	}

	static void load(ViewMM grid) {
		// Runs main-looper tasks that fall due within 100 ms before the poll starts checking
		// loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// loading is read straight from the grid, so it must stay a field that this package can
		// see.
		waitUntil(() -> !grid.loading);
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The test fails when the last start named another screen, and throws NullPointerException
		// when nothing was started.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start, so the screen is built here from the same intent and
		// run through setup.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper while the app's background tasks work, for 10 s at most. */
	static void waitUntil(BooleanSupplier done) {
		// 1000 rounds of 10 ms give the 10 s limit. On timeout it returns quietly and leaves the
		// failure to the caller's assertion.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The sleep gives background threads time to work; idling then runs what they posted
			// to the main looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Width of the bitmap an ImageView shows, -1 without one. */
	static int width(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}
}
