/*
 * Drives the grid's options menu items one by one. Clear cache must empty the cache folder and
 * toast when it is done. Feedback must log through UMFeedbackService and MobclickAgent, and about
 * must open AboutMe showing the app name. Settings must open Setting, and exit must finish the
 * grid. For the feedback item, the log lines read through ShadowLog are the only trace.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void clearCacheDeletesTheCachedFiles() throws Exception {
		ViewMM grid = openGrid();
		// The folder must already exist once the grid is open, because createNewFile throws when
		// the parent folder is missing.
		File cache = new File(Environment.getExternalStorageDirectory() + "/Download/.mmcache/");
		new File(cache, "a").createNewFile();
		new File(cache, "b.jpg").createNewFile();
		shadowOf(grid).clickMenuItem(R.id.menu_clearcahe);
		// Clearing runs in the background, so the test polls for the toast before it checks the
		// folder.
		waitUntil(() -> "清理缓存完毕～".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("清理缓存完毕～", ShadowToast.getTextOfLatestToast());
		assertEquals(0, cache.list().length);
	}

	@Test
	public void feedbackOpensTheFeedbackService() {
		shadowOf(openGrid()).clickMenuItem(R.id.menu_feedback);
		assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").stream().anyMatch(log -> log.msg.startsWith("openUmengFeedbackSDK")));
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.msg.equals("onEvent feedback")));
	}

	@Test
	public void aboutShowsTheAppNameAndSettingOpens() {
		ViewMM grid = openGrid();
		shadowOf(grid).clickMenuItem(R.id.menu_about);
		AboutMe about = next(grid, AboutMe.class);
		ArrayList<View> found = new ArrayList<View>();
		about.findViewById(android.R.id.content).findViewsWithText(found, "看图", View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches any text that contains the word, ignoring case, so this keeps
		// only a view whose whole text is 看图.
		assertTrue(found.stream().anyMatch(view -> ((TextView) view).getText().toString().equals("看图")));
		shadowOf(grid).clickMenuItem(R.id.menu_settings);
		next(grid, Setting.class);
	}

	@Test
	public void exitFinishesTheGrid() {
		ViewMM grid = openGrid();
		shadowOf(grid).clickMenuItem(R.id.menu_exit);
		assertTrue(grid.isFinishing());
	}
}
