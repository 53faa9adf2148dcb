/*
 * Checks the music list end to end. Songs created in the shared Music folder must be listed in
 * name order, and tapping one must start the player on that file and toast its name. An empty
 * folder must instead toast the not-found text. Both tests reach ListenSong through the grid's
 * listen menu item.
 */
package com.velrenor.viewphoto;

import static com.velrenor.viewphoto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListenSongTest {
	@Test
	public void listsTheMusicFolderAndPlaysTheTappedSong() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		// Creating b before a makes the check on item 0 show that the list is sorted, not kept in
		// creation order.
		for (String name : new String[] { "b.mp3", "a.mp3" }) {
			File song = new File(music, name);
			song.createNewFile();
			// The device's decoder: the shadow plays only the files it is told about.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ViewMM grid = openGrid();
		shadowOf(grid).clickMenuItem(R.id.menu_listen);
		ListenSong listen = next(grid, ListenSong.class);
		assertEquals(2, listen.getListAdapter().getCount());
		assertEquals("a.mp3", listen.getListAdapter().getItem(0));

		// After sorting, position 1 is b.mp3, so the data source check shows that the tap indexes
		// the sorted array.
		shadowOf(listen.getListView()).performItemClick(1);
		// The player field is private and is read by reflection, so renaming it breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(listen, "player");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(new File(music, "b.mp3").getPath()), shadowOf(player).getDataSource());
		assertEquals("b.mp3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyFolderToasts() {
		ViewMM grid = openGrid();
		shadowOf(grid).clickMenuItem(R.id.menu_listen);
		next(grid, ListenSong.class);
		assertEquals("没有找到歌曲~", ShadowToast.getTextOfLatestToast());
	}
}
