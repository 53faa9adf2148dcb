/*
 * Shows one picture at full size. onCreate reads the picture's JSON from the "info" extra, writes
 * its tags, site name and size in the description, and starts a GetImage task on image_url with
 * this activity as the Handler.Callback. handleMessage then treats 100 as finished, -1 as error
 * text carried in obj, and other positive codes as a percent.
 */
package com.velrenor.viewphoto;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velrenor.common.GetImage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看大图
 */
public class ViewPhoto extends Activity implements Handler.Callback {
	private TextView progressText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.view_photo);
		progressText = (TextView) findViewById(R.id.progressBar1Text);
		TextView photodes = (TextView) findViewById(R.id.photodes);
		try {
			JSONObject info = new JSONObject(getIntent().getStringExtra("info"));
			// 与图片列表一样显示 tags site_name，再加上图片尺寸
			photodes.setText(info.optString("tags") + " " + info.optString("site_name") + " "
					+ info.optInt("image_width") + "x" + info.optInt("image_height"));
			new GetImage((ImageView) findViewById(R.id.viewimage), new HashMap<String, String>(),
					(ProgressBar) findViewById(R.id.progressBar1), this).execute(info.optString("image_url"));
		} catch (JSONException e) {
			e.printStackTrace();
			alert(e.getMessage().toString(), 3);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 100 hides the progress text; 0 and negative codes other than -1 change nothing.
		if (msg.what == 100) {
			progressText.setVisibility(View.GONE);
		} else if (msg.what == -1) {
			progressText.setText((String) msg.obj);
		} else if (msg.what > 0) {
			progressText.setText("已经加载 (" + msg.what + " % )");
		}
		return true;
	}

	private void alert(String info, int Time) {
		Toast.makeText(ViewPhoto.this, info, Time).show();
	}
}
