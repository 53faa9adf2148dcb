/*
 * Shows a drawing surface and a button that opens ViewMM. Each click on the surface shows a toast
 * and starts a PointTask. The task locks the SurfaceView's canvas on a background thread and draws
 * a string at a random position and a rectangle with random bounds, each in a random ARGB color,
 * then posts the canvas. The first drawing runs once the surface has been created.
 */
package com.velrenor.viewphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends Activity {
	private Toast toast;
	SurfaceView surfaceView;
	private Button vmm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		vmm=(Button) this.findViewById(R.id.viewmm);
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView1);
		surfaceView.setOnClickListener(new MyClick(this));

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Draws the starting text once the surface exists, before any click.
				new PointTask().execute("点击我可以产生很多好玩的东东~");
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		vmm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,ViewMM.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Each click shows a toast and draws one phrase picked by getRandomString.
	 */
	public class MyClick implements View.OnClickListener {
		private Context context;

		public MyClick(Context mainActivity) {
			this.context = mainActivity;
		}

		@Override
		public void onClick(View v) {
			alert("你点击我了",3);
			new PointTask().execute(getRandomString());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	class PointTask extends AsyncTask<String, Void, Canvas> {
		private SurfaceHolder holder;

		@Override
		protected Canvas doInBackground(String... params) {
			// The canvas is locked on the task's worker thread. It must be posted back through
			// unlockCanvasAndPost before the holder can be locked again.
			holder = surfaceView.getHolder();
			Canvas c = holder.lockCanvas();
			synchronized (holder) {
				// 画笔
				Paint paint = new Paint();
				// Each channel comes from getRandom(0, 255), so it ranges from 0 to 254. Alpha is
				// random too, so a drawing can be faint or nearly invisible.
				paint.setColor(Color.argb(getRandom(0, 255), getRandom(0, 255),
						getRandom(0, 255), getRandom(0, 255)));
				String str = "文字不可为空~";
				System.out.println(params);
				// With no argument, the placeholder text is drawn.
				if (params.length >= 1) {
					str = params[0].toString();
				}
				// x ranges from 10 to 199 and the baseline y from 20 to 249.
				c.drawText(str, getRandom(10, 200), getRandom(20, 250), paint);
				// Left, top and bottom each range from 1 to 399, and right from 10 to 399.
				Rect r = new Rect(getRandom(1, 400), getRandom(1, 400),
						getRandom(10, 400), getRandom(1, 400));
				Paint p = new Paint();
				int color = Color.argb(getRandom(0, 255), getRandom(0, 255),
						getRandom(0, 255), getRandom(0, 255));
				p.setColor(color);
				c.drawRect(r, p);
			}

			holder.unlockCanvasAndPost(c);
			holder = null;
			// The returned canvas has already been posted, and onPostExecute does nothing with it.
			return c;
		}

		@Override
		protected void onPostExecute(Canvas result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 获得随机的文字
	 * */
	public String getRandomString() {
		String[] ar = { "这是一个什么东东？", "貌似这个很好玩的啊？", "我们一起来测试一下", "好玩的东西天天有", "哦，Yeah 这是真的吗？",
				"简直太棒了~" };
		// The index is 0 to ar.length-1, because getRandom excludes its upper bound.
		int index = getRandom(0, ar.length);

		return ar[index];
	}

	/**
	 * nextInt(max) gives 0 to max-1, and any draw below min is redrawn, so results lie from min to
	 * max-1. For example, getRandom(10, 200) retries on any draw from 0 to 9. max must be positive
	 * and min below max for a draw to succeed.
	 */
	public int getRandom(int min, int max) {
		Random random = new Random();
		int x = random.nextInt(max);

		if ((x < min) || (x > max)) {
			x = getRandom(min, max);
		}
		return x;
	}

	public void alert(String text, int duration) {
		toast = Toast.makeText(this, text, duration);
		toast.show();
	}

}
