/*
 * Covers the picture grid against HTTP servers on the loopback address. It pages through a
 * three-picture list two at a time and checks the toasts when the server is down or replies badly.
 * It also checks that cancelling the warning closes the grid and that thumbnails come back from
 * the disk cache. Each test points the host setting at its own server before opening a grid. The
 * cache test swaps the cached file for a 3x3 picture, so the width shows where the grid read from.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrenor.common.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ImageServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMMTest {
	@Test
	public void pagesThroughTheList() throws Exception {
		HttpServer server = serve(3);
		// A page size of 2 over 3 pictures gives pages of 2 and 1, then an empty third page.
		setting().edit().putInt("pagesize", 2).commit();
		ViewMM grid = openGrid();
		GridView gv = (GridView) grid.findViewById(R.id.gv);
		// The bottom bar must stay hidden until the first page has loaded.
		assertEquals(View.GONE, grid.findViewById(R.id.nav_bottom).getVisibility());
		confirm(grid);
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.nav_bottom).getVisibility());
		// On the first page the previous button must not react.
		assertFalse(grid.findViewById(R.id.bt_prev).isClickable());
		View cell = gv.getChildAt(0);
		// Cell 0 holds p0. Its text starts with the tags and then the site name, which is the temp
		// folder: pics followed by random digits.
		assertTrue(((TextView) cell.findViewById(R.id.textdes)).getText().toString().startsWith("p0 pics"));
		// p0 is 8 pixels wide, so a width of 8 shows that its thumbnail has arrived.
		waitUntil(() -> width((ImageView) cell.findViewById(R.id.imgview)) == 8);
		assertEquals(8, width((ImageView) cell.findViewById(R.id.imgview)));

		grid.findViewById(R.id.bt_next).performClick();
		load(grid);
		assertEquals(1, gv.getAdapter().getCount());
		// Item 0 of page 2 is the third picture, and its tags are its file name without the
		// extension.
		assertEquals("p2", ((JSONObject) gv.getAdapter().getItem(0)).optString("tags"));
		assertTrue(grid.findViewById(R.id.bt_prev).isClickable());

		grid.findViewById(R.id.bt_next).performClick();
		load(grid);
		// The third page holds no pictures, which the grid reports with this toast.
		assertEquals("没有更多了，请等待更新~", ShadowToast.getTextOfLatestToast());
		server.stop(0);
	}

	@Test
	public void serverDownToastsAndExitLeaves() throws Exception {
		// Starting a server and stopping it at once leaves the host setting on a closed port, so
		// every request fails.
		serve(0).stop(0);
		ViewMM grid = openGrid();
		confirm(grid);
		assertEquals("访问出现错误~", ShadowToast.getTextOfLatestToast());

		ViewMM other = openGrid();
		// The warning's negative button must finish the grid.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void thumbnailIsReadBackFromTheDiskCache() throws Exception {
		HttpServer server = serve(1);
		ViewMM grid = openGrid();
		confirm(grid);
		GridView gv = (GridView) grid.findViewById(R.id.gv);
		waitUntil(() -> width((ImageView) gv.getChildAt(0).findViewById(R.id.imgview)) == 8);
		String url = ((JSONObject) gv.getAdapter().getItem(0)).optString("thumbnail_url");
		// Thumbnails are cached under the MD5 of their URL with no extension, unlike the full
		// pictures in ViewPhotoTest, which add .jpg.
		File cached = new File(Environment.getExternalStorageDirectory() + "/Download/.mmcache/" + Utils.MD5(url));
		assertTrue(cached.isFile());

		// A cached copy of another size shows that the next grid reads the disk, not the server.
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", cached);
		ViewMM again = openGrid();
		confirm(again);
		GridView gv2 = (GridView) again.findViewById(R.id.gv);
		waitUntil(() -> width((ImageView) gv2.getChildAt(0).findViewById(R.id.imgview)) == 3);
		assertEquals(3, width((ImageView) gv2.getChildAt(0).findViewById(R.id.imgview)));
		server.stop(0);
	}

	@Test
	public void badRepliesToastWithoutCrashing() throws Exception {
		// A JSON reply with no "data" array, such as an error reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/i", exchange -> {
			// This body is plain ASCII, so its GB2312 bytes are the same as its ASCII bytes.
			byte[] body = "{\"error\":1}".getBytes("GB2312");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		point(server);
		ViewMM grid = openGrid();
		confirm(grid);
		// The toast carries the JSONException message for the missing data key.
		assertEquals("No value for data", ShadowToast.getTextOfLatestToast());
		server.stop(0);

		// A thumbnail whose bytes are not a picture.
		File folder = Files.createTempDirectory("text").toFile();
		Files.write(new File(folder, "a.txt").toPath(), "not a picture".getBytes("UTF-8"));
		// The text file is listed with a size of 0x0 and served as its own bytes, so the grid
		// downloads a thumbnail it can't decode.
		server = point(ImageServer.start(folder, 0));
		ViewMM other = openGrid();
		confirm(other);
		waitUntil(() -> "加载图片失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
		server.stop(0);
	}
}
