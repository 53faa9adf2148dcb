/*
 * Tests the full-size picture screen and GetImage, which loads its picture. The first test taps
 * the second grid cell and expects the 9-pixel-wide p1, a hidden progress bar and the description
 * line. It also expects a .jpg copy in the cache, which a second screen then reads instead of the
 * server. The second test gives a URL the server answers with 404 and expects the error text and
 * no image. The third checks that GetImage sends the header map it is given.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrenor.common.GetImage;
import com.velrenor.common.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPhotoTest {
	@Test
	public void showsTheTappedPictureAndReadsItBackFromTheCache() throws Exception {
		HttpServer server = serve(2);
		ViewMM grid = openGrid();
		confirm(grid);
		GridView gv = (GridView) grid.findViewById(R.id.gv);
		// Position 1 is p1, which serve makes 9 pixels wide; the width check relies on this.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		ViewPhoto photo = next(grid, ViewPhoto.class);
		waitUntil(() -> width((ImageView) photo.findViewById(R.id.viewimage)) == 9);
		assertEquals(9, width((ImageView) photo.findViewById(R.id.viewimage)));
		assertEquals(View.GONE, photo.findViewById(R.id.progressBar1).getVisibility());
		// The site name is the temp folder name, pics followed by random digits, hence the \d*.
		assertTrue(((TextView) photo.findViewById(R.id.photodes)).getText().toString().matches("p1 pics\\d* 9x6"));

		// A cached copy of another size shows that the next view reads GetImage's JPEG cache.
		String url = ((JSONObject) gv.getAdapter().getItem(1)).optString("image_url");
		// The full picture's cache name adds .jpg to the MD5 of image_url, unlike the thumbnail
		// cache.
		File cached = new File(Environment.getExternalStorageDirectory() + "/Download/.mmcache/" + Utils.MD5(url) + ".jpg");
		assertTrue(cached.isFile());
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "jpg", cached);
		// Built from the same intent, so it asks for the same image_url as the first screen.
		ViewPhoto again = Robolectric.buildActivity(ViewPhoto.class, photo.getIntent()).setup().get();
		waitUntil(() -> width((ImageView) again.findViewById(R.id.viewimage)) == 3);
		assertEquals(3, width((ImageView) again.findViewById(R.id.viewimage)));
		server.stop(0);
	}

	@Test
	public void aMissingPictureShowsTheError() throws Exception {
		HttpServer server = serve(0);
		// serve(0) leaves the folder empty, so the server answers this path with 404.
		JSONObject info = new JSONObject().put("image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/img/none.png");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPhoto.class).putExtra("info", info.toString());
		ViewPhoto photo = Robolectric.buildActivity(ViewPhoto.class, intent).setup().get();
		TextView text = (TextView) photo.findViewById(R.id.progressBar1Text);
		waitUntil(() -> text.getText().toString().startsWith("加载图片出错"));
		assertTrue(text.getText().toString().startsWith("加载图片出错"));
		// A failed load must leave the ImageView without a drawable.
		assertNull(((ImageView) photo.findViewById(R.id.viewimage)).getDrawable());
		server.stop(0);
	}

	@Test
	public void getImageSendsTheCallersHeaders() throws Exception {
		// One-element arrays let the lambdas, which run on other threads, hand values back, since
		// locals that a lambda captures must be effectively final.
		String[] referer = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			referer[0] = exchange.getRequestHeaders().getFirst("Referer");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", png);
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Referer", "http://example.com/list");
		int[] last = new int[1];
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// This overload takes a boolean where ViewPhoto passes a ProgressBar. The lambda receives
		// the messages that ViewPhoto's handleMessage would and keeps only the last code.
		new GetImage(view, header, false, (Message msg) -> {
			last[0] = msg.what;
			return true;
		}).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
		// ViewPhoto's handler treats 100 as done and -1 as error text; either code ends the wait.
		waitUntil(() -> last[0] == 100 || last[0] == -1);
		assertEquals(5, width(view));
		assertEquals("http://example.com/list", referer[0]);
		server.stop(0);
	}
}
