/*
 * Lists the files of the shared Music folder sorted by name and plays the tapped one with a single
 * MediaPlayer. onCreate fills the songs array and the list in the same sorted order, so a list
 * position indexes songs directly. onListItemClick reuses the player for each tap, and onDestroy
 * releases it.
 */
package com.velrenor.viewphoto;

import android.app.ListActivity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

/**
 * 听歌：列出 Music 目录下的歌曲，点击播放
 */
public class ListenSong extends ListActivity {
	private MediaPlayer player = new MediaPlayer();
	private File[] songs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		songs = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC).listFiles();
		// listFiles gives null for a missing or unreadable folder. On null or empty no adapter is
		// set, so no tap can reach songs.
		if (songs == null || songs.length == 0) {
			alert("没有找到歌曲~", 3);
			return;
		}
		Arrays.sort(songs);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (int i = 0; i < songs.length; i++) {
			adapter.add(songs[i].getName());
		}
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// reset returns the player to idle so that setDataSource is allowed again after an
			// earlier song.
			player.reset();
			player.setDataSource(songs[position].getPath());
			player.prepare();
			player.start();
			alert(songs[position].getName(), 3);
		} catch (Exception e) {
			e.printStackTrace();
			alert("播放失败：" + songs[position].getName(), 3);
		}
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}

	private void alert(String info, int Time) {
		Toast.makeText(ListenSong.this, info, Time).show();
	}
}
