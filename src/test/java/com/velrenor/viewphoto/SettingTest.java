/*
 * Checks that settings saved on the Setting screen shape the grids opened after them. With 51
 * pictures served, a first grid shows 30 items. The test picks the third line size and the second
 * page size, switches animation on and saves. It then expects 4 columns on the returning grid at
 * once, and 4 columns with 50 items on a new grid.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {
	@Test
	public void savedSettingsShapeTheNextGrid() throws Exception {
		// 51 pictures are more than either page size seen here, 30 and 50, so a short last page
		// can't hide a setting.
		HttpServer server = serve(51);
		ViewMM grid = openGrid();
		confirm(grid);
		assertEquals(30, grid.<GridView>findViewById(R.id.gv).getAdapter().getCount());
		grid.findViewById(R.id.bt_setting).performClick();
		Setting setting = next(grid, Setting.class);
		((Spinner) setting.findViewById(R.id.linesize)).setSelection(2);
		((Spinner) setting.findViewById(R.id.pagesize)).setSelection(1);
		// Idling lets the spinners' selection listeners run, as they are posted, before save reads
		// the choices.
		shadowOf(Looper.getMainLooper()).idle();
		setting.findViewById(R.id.animonoff).performClick();
		setting.findViewById(R.id.bt_save).performClick();
		assertEquals("保存成功～下次启动时将会生效！", ShadowToast.getTextOfLatestToast());
		assertTrue(setting.isFinishing());
		assertEquals(1, setting().getInt("animonoff", 0));
		shadowOf(grid).receiveResult(setting.getIntent(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, grid.<GridView>findViewById(R.id.gv).getNumColumns());

		ViewMM next = openGrid();
		confirm(next);
		GridView gv = (GridView) next.findViewById(R.id.gv);
		assertEquals(4, gv.getNumColumns());
		assertEquals(50, gv.getAdapter().getCount());
		server.stop(0);
	}
}
