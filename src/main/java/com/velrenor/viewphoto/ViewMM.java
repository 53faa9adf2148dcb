/*
 * An Android activity that shows a paged grid of image entries. It fetches them as JSON from a
 * configurable host and loads each thumbnail from memory, then from a file cache on external
 * storage, then from the network. Confirming the startup dialog calls init_soft, which schedules
 * GetList; GetList builds the page URL, sets loading and runs HttpLib, whose result goes to
 * showList to refill dlist and refresh the grid. The adapter starts a GetImage task for each cell
 * it binds, and all of them share cacheMap and the SDPATH directory. The loading flag keeps a
 * second page request from starting while one is in flight.
 */
package com.velrenor.viewphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.velrenor.common.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示图片列表
 * 
 */
public class ViewMM extends Activity implements AdapterView.OnItemClickListener {
	private MyAdaPter adapter;
	private GridView gv;
	private Button bt_prev, bt_next, bt_setting, bt_listen;
	/**
	 * Entries of the page now shown, each cut down to the keys in names; the adapter reads this
	 * list directly and showList replaces its contents.
	 */
	private LinkedList<JSONObject> dlist = new LinkedList<JSONObject>();
	private Toast toast;
	private ProgressDialog dialog;
	/**
	 * Thumbnails are cached here as PNG files, each named by the Utils.MD5 string of its URL.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory()
			+ "/Download/.mmcache/";
	/**
	 * page is a zero-based page index; GetList turns it into an item offset of page * pagesize.
	 */
	private int page = 0, pagesize = 30;
	/**
	 * Keyed like the cache files; synchronized because GetImage background threads read and write
	 * it at the same time.
	 */
	private Map<String, Bitmap> cacheMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private File cacheFile;
	public int viewIndex = 0;
	/**
	 * Set by GetList and cleared at the end of showList; GetList and MyBtClick do nothing while it
	 * is true.
	 */
	public boolean loading = false;
	private int linesize;
	private SharedPreferences pre;
	private int animonoff;
	private String host;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 错误捕获
		MobclickAgent.onError(this);
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);
		super.setContentView(R.layout.viewmm);
		// Must run before setConfig, which needs linesize for the column count.
		readConfig();
		bt_prev = (Button) findViewById(R.id.bt_prev);
		bt_next = (Button) findViewById(R.id.bt_next);
		bt_setting = (Button) findViewById(R.id.bt_setting);
		bt_listen = (Button) findViewById(R.id.bt_listen);
		gv = (GridView) findViewById(R.id.gv);
		setConfig();
		adapter = new MyAdaPter(this);
		gv.setAdapter(adapter);
		// 创建缓存目录
		cacheFile = new File(SDPATH);
		// If mkdirs fails this is only printed, so later writeFile calls throw and return false
		// while images still load from the network.
		if (cacheFile.isDirectory() && cacheFile.exists()) {
		} else {
			System.out.println("创建目录");
			boolean creactsucess = cacheFile.mkdirs();
			if (creactsucess)
				System.out.println("mkdirs成功");
			else
				System.out.println("创建失败~");
		}

		// 流量提示
		AlertDialog.Builder bl = new AlertDialog.Builder(this);
		bl.setTitle("温馨提示");
		bl.setIcon(R.drawable.loading);
		bl.setCancelable(false);
		bl.setMessage("由于看图会消耗较多的流量，请在Wifi环境下使用～");
		bl.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				init_soft();
			}
		});
		bl.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		bl.create().show();
		// The bottom navigation stays hidden until showList has a page to show.
		showhidebt(0);
	}

	private void setConfig() {
		gv.setNumColumns(linesize);
	}

	/**
	 * Defaults apply when a key is absent: 30 items per page, 2 columns, animation on (0) and
	 * image.baidu.com as host.
	 */
	private void readConfig() {
		pre = getSharedPreferences("Setting", MODE_PRIVATE);
		pagesize = pre.getInt("pagesize", 30);
		linesize = pre.getInt("linesize", 2);
		animonoff = pre.getInt("animonoff", 0);
		host = pre.getString("host", "image.baidu.com");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Settings are reloaded when the settings screen of request 1000 (gotoSeting) returns.
		if (requestCode == 1000) {
			// pagesize and host are only read again by the next GetList; setConfig applies the
			// column count at once.
			readConfig();
			setConfig();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void showhidebt(int show) {
		LinearLayout l = (LinearLayout) this.findViewById(R.id.nav_bottom);
		if (show == 1)
			l.setVisibility(LinearLayout.VISIBLE);
		else
			l.setVisibility(LinearLayout.GONE);
	}

	/**
	 * GetList is posted 100 ms later on this thread's Handler, so the dialog click returns first;
	 * Prev starts unclickable because page is 0.
	 */
	public void init_soft() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				GetList();
			}
		}, 100);
		bt_prev.setOnClickListener(new MyBtClick());
		bt_next.setOnClickListener(new MyBtClick());
		bt_prev.setClickable(false);
		gv.setOnItemClickListener(this);
		bt_setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoSeting();
			}
		});
		bt_listen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoListen();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns the dialog so the caller can retitle and dismiss it later.
	 */
	public ProgressDialog ShowLoading(String text, boolean cancel) {
		ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setMessage(text);
		pdialog.setCancelable(cancel);
		pdialog.show();
		pdialog.onStart();
		return pdialog;
	}

	// 获取随机色
	public int getRandomColor() {
		// Alpha is random too, so a color can be nearly transparent; each channel comes from
		// getRandom(0, 255), which gives 0 to 254.
		return Color.argb(getRandom(0, 255), getRandom(0, 255),
				getRandom(0, 255), getRandom(0, 255));
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; GetImage treats that as a cache
	 * miss.
	 */
	public Bitmap readeFile(String filename) {
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeFile(SDPATH + filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Writes the bitmap as PNG bytes from Bitmap2Bytes; any exception is printed and gives false.
	 */
	public boolean writeFile(String filename, Bitmap bmre) {
		boolean saved = false;
		try {
			FileOutputStream outputfile = new FileOutputStream(SDPATH
					+ filename);
			byte[] buffer = Bitmap2Bytes(bmre);
			outputfile.write(buffer);
			outputfile.close();
			saved = true;
			System.out.println("保存文件成功" + filename);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("保存文件成功" + filename + " error "
					+ e.getMessage().toString());
		}
		return saved;
	}

	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * A call while loading is set is dropped, so page may already have changed without a new
	 * request.
	 */
	public void GetList() {
		if (!loading) {
			// Prev is disabled only on page 0.
			if (page < 1) {
				bt_prev.setClickable(false);
			} else {
				bt_prev.setClickable(true);
			}
			// pn is the item offset and rn the count; for example page 2 with pagesize 30 asks for
			// pn=60&rn=30.
			String url = "http://" + host + "/i?tn=listjson&word=liulan&tag1=%E7%BE%8E%E5%A5%B3&tag2=%E5%85%A8%E9%83%A8&pn="
					+ (page * pagesize)
					+ "&rn="
					+ pagesize
					+ "&requestType=1&ie=utf8&1351142729188";
			loading = true;
			new HttpLib().execute(url);
		}
	}

	/**
	 * Keys copied from each result into dlist; keys absent from a result are left out of the copy.
	 */
	private String[] names = { "id", "site_name", "site_name",
			"thumbnail_url", "image_width", "image_height", "image_url",
			"from_url", "tags", "obj_url" };

	public void showList(String result) {
		if (result != null) {
			try {
				JSONObject rdata = new JSONObject(result);
				JSONArray data = rdata.getJSONArray("data");
				// The last array entry is never copied into the list, so a "data" array with zero
				// or one entries counts as no more results and leaves the current page shown. A reply
				// without the array throws JSONException, which is shown as a toast.
				int icount = data.length() - 1;
				if (icount > 0) {
					// Bitmaps of the previous page are dropped from memory, but their cache files
					// stay on disk.
					cacheMap.clear();
					dlist.clear();
					for (int i = 0; i < icount; i++) {
						JSONObject tmp = (JSONObject) data.get(i);
						dlist.addLast(new JSONObject(tmp, names));
					}
					adapter.notifyDataSetChanged();
					gv.postDelayed(new Runnable() {
						public void run() {
							gv.scrollTo(1, 1);
						}
					}, 200);
					showhidebt(1);
				} else {
					alert("没有更多了，请等待更新~", 3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				alert(e.getMessage().toString(), 3);
			}
		} else {
			alert("访问出现错误~", 3);
		}
		// Reset on every path, including errors, so paging works again after a failed page.
		loading = false;
	}

	public void alert(String text, int duration) {
		toast = Toast.makeText(this, text, duration);
		toast.show();
	}

	/**
	 * nextInt(max) yields 0 to max-1, and any value below min makes a new recursive draw. For
	 * example, getRandom(75, 150) gives 75 to 149.
	 */
	public int getRandom(int min, int max) {
		Random random = new Random();
		int x = random.nextInt(max);
		if (x < min || x > max) {
			x = getRandom(min, max);
		}
		return x;
	}

	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		// The entry goes to ViewPhoto as its JSON text in the "info" extra.
		JSONObject info = adapter.getItem(position);
		Intent intent = new Intent(this, ViewPhoto.class);
		intent.putExtra("info", info.toString());
		startActivity(intent);
	}

	/*****************************************************************************
	 * 自定义
	 *****************************************************************************/

	// 扩展适配器
	class MyAdaPter extends BaseAdapter {
		private Context context;

		public MyAdaPter(Context ct) {
			context = ct;
		}

		public int getCount() {
			return dlist.size();
		}

		public JSONObject getItem(int position) {
			return dlist.get(position);
		}

		public long getItemId(int position) {
			// optInt gives 0 when the entry has no numeric id.
			return dlist.get(position).optInt("id");
		}

		private LayoutInflater lay;

		/**
		 * Each call inflates a new cell without using convertView and starts a new GetImage.
		 * Scrolling back therefore asks for the thumbnail again, usually served from cacheMap or
		 * the cache file.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			lay = LayoutInflater.from(context);
			JSONObject sdata = dlist.get(position);
			String from = sdata.optString("tags") + " "
					+ sdata.optString("site_name");
			String thumimg = sdata.optString("thumbnail_url");
			View view = lay.inflate(R.layout.gv_item, null);
			TextView tv = (TextView) view.findViewById(R.id.textdes);
			tv.setText(from);
			tv.setBackgroundColor(Color.argb(150, 50, 30, 40));
			tv.setTextColor(Color.WHITE);
			// Colors are drawn anew on each bind, so a cell's background changes when it is bound
			// again.
			view.setBackgroundColor(getRandomColor());
			RelativeLayout gvboxbg = (RelativeLayout) view
					.findViewById(R.id.gvboxbg);
			gvboxbg.setBackgroundColor(getRandomColor());

			ImageView imageView = (ImageView) view.findViewById(R.id.imgview);
			try {
				new GetImage(imageView).execute(thumimg);
			} catch (Exception e) {
				alert("加载图片时出错了~(" + thumimg + ")", 3);
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * Shared by both buttons: any view other than bt_prev counts as Next. While loading is set,
	 * page is left unchanged.
	 */
	class MyBtClick implements OnClickListener {
		public void onClick(View v) {
			if (!loading) {
				if (v.getId() == R.id.bt_prev) {
					page--;
				} else {
					page++;
				}
				GetList();
			}
		}
	};

	private void gotoListen() {
		Intent intent = new Intent(this, ListenSong.class);
		startActivity(intent);

	}

	/**
	 * 联网下载数据
	 * 
	 */
	class HttpLib extends AsyncTask<String, Integer, String> {
		private ProgressDialog dialog;
		View view = null;

		public HttpLib() {

		}

		public HttpLib(int resid) {
			view = findViewById(resid);
		}

		public HttpLib(View v) {
			view = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			} else {
				dialog = ShowLoading("正在加载数据...", true);
			}
		}

		/**
		 * Returns null when no URL is given or an IOException occurs, and showList then shows its
		 * error toast.
		 */
		protected String doInBackground(String... params) {
			publishProgress(0);
			String s = null;
			if (params.length < 1) {
				publishProgress(100);
			} else {
				String urlstr = params[0];
				publishProgress(10);
				// The lock is the URL String object, so only tasks holding that same instance are
				// serialized.
				synchronized (urlstr) {
					try {
						publishProgress(30);
						HttpClient hc = new DefaultHttpClient();
						HttpGet hg = new HttpGet(urlstr);
						HttpResponse hr = hc.execute(hg);
						StringBuffer sb = new StringBuffer();
						InputStream is = hr.getEntity().getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is, "GB2312"));
						publishProgress(60);
						String data;
						while ((data = br.readLine()) != null) {
							sb.append(data);
						}
						br.close();
						hc.getConnectionManager().shutdown();
						publishProgress(90);
						s = sb.toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				publishProgress(100);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			showList(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int pr = values[0];
			if (pr >= 100) {
				if (view != null) {
					view.setVisibility(View.GONE);
				} else {
					dialog.dismiss();
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				} else {
					dialog.setTitle("已经加载 (" + pr + " % ) ");
				}
			}
		}
	}

	// 加载图片
	class GetImage extends AsyncTask<String, Integer, Bitmap> {
		private ImageView iv;

		public GetImage(ImageView iv) {
			this.iv = iv;
			this.iv.setImageResource(R.drawable.loading);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
			if (params == null || params.length < 1)
				return bm;
			String url = params[0];
			// The same key names the map entry and the cache file.
			String cacheString = Utils.MD5(url);
			bm = cacheMap.get(cacheString);
			if (bm != null) {
				return bm;
			} else {
				// 读取缓存
				bm = readeFile(cacheString);
				if (bm != null) {
					cacheMap.put(cacheString, bm);
				} else {
					// 网络读取
					try {
						synchronized (url) {
							HttpClient hc = new DefaultHttpClient();
							HttpGet hg = new HttpGet(url);
							hg.addHeader(
									"Referer",
									"http://image.baidu.com/i?tn=list&word=liulan#%E7%BE%8E%E5%A5%B3%7C%E5%85%A8%E9%83%A8");
							HttpResponse hr = hc.execute(hg);
							InputStream inputStream = hr.getEntity()
									.getContent();
							bm = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							hc.getConnectionManager().shutdown();
							// When the map holds more than 30 bitmaps it is emptied entirely
							// before the new one is added.
							if (cacheMap.size() > 30)
								cacheMap.clear();
							// A failed decode stores null, which the next get treats as a miss, so
							// that URL is fetched again.
							cacheMap.put(cacheString, bm);
							// Only decoded bitmaps go to disk, so a failed download leaves no
							// cache file.
							if (bm != null)
								writeFile(cacheString, bm);
						}
					} catch (ClientProtocolException e) {
						Log.v("GetImage", "加载失败~ClientProtocolException");
						e.printStackTrace();
					} catch (IOException e) {
						Log.v("GetImage", "加载失败~IOException");
						e.printStackTrace();
					}
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				iv.setImageBitmap(result);
				// animonoff 0 turns the effect on: the image shrinks from 100x to 1x around a
				// random pivot of 75 to 149 px while fading from 0.3 to full opacity, both over
				// 1000 ms.
				if(animonoff==0){
					AnimationSet aniset = new AnimationSet(false);
					aniset.setDuration(1000);
					ScaleAnimation scaleAnimation = new ScaleAnimation(100.0f,
							1.0f, 100.0f, 1.0f, Animation.ABSOLUTE,
							getRandom(75, 150), Animation.ABSOLUTE,
							getRandom(75, 150));
					scaleAnimation.setDuration(1000);
					aniset.addAnimation(scaleAnimation);
					Animation animation = new AlphaAnimation(0.3f, 1.0f);
					animation.setDuration(1000);
					aniset.addAnimation(animation);
					iv.setAnimation(aniset);
				}
			} else {
				alert("加载图片失败", Toast.LENGTH_LONG);
				// The cell shows errorimg and a toast; a later bind tries the URL again.
				iv.setImageResource(R.drawable.errorimg);
			}
		}
	}

	// 选择菜单事件
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.v("ViewMM", featureId + " itemid:" + item.getItemId());
		switch (item.getItemId()) {
		case R.id.menu_settings:
			MobclickAgent.onEvent(ViewMM.this, "settings");
			gotoSeting();
			break;
		case R.id.menu_clearcahe:
			MobclickAgent.onEvent(ViewMM.this, "clearCache");
			clearCache();
			break;
		case R.id.menu_feedback:
			MobclickAgent.onEvent(ViewMM.this, "feedback");
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.menu_about:
			MobclickAgent.onEvent(ViewMM.this, "AboutMe");
			Intent i = new Intent(this, AboutMe.class);
			startActivity(i);
			break;
		case R.id.menu_exit:
			MobclickAgent.onEvent(ViewMM.this, "exit");
			finish();
			break;
		case R.id.menu_listen:
			MobclickAgent.onEvent(ViewMM.this, "listen");
			gotoListen();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	// Setting
	private void gotoSeting() {
		Intent set = new Intent(this, Setting.class);
		// Request code 1000 is what onActivityResult matches to reload the settings.
		this.startActivityForResult(set, 1000);
	}

	private void clearCache() {
		new ClearTask().execute("clear");
	}

	// 清理缓存
	class ClearTask extends AsyncTask<String, Integer, Boolean> {
		private File[] filelist;
		private int icount;

		@Override
		protected Boolean doInBackground(String... params) {
			publishProgress(0);
			for (int i = 0; i < icount; i++) {
				filelist[i].delete();
				// Publishes after deleting, so the message names the file just removed.
				publishProgress(i);
			}
			// A final report of icount closes the dialog even when the loop reported nothing.
			publishProgress(icount);
			return null;
		}

		@Override
		protected void onPreExecute() {
			filelist = cacheFile.listFiles();
			// 缓存目录不可读时按空目录处理
			icount = filelist == null ? 0 : filelist.length;
			// This assigns the activity's dialog field, not one owned by the task.
			dialog = new ProgressDialog(ViewMM.this);
			dialog.setTitle("正在清理缓存...(共有" + icount + "个缓存文件)");
			dialog.setCancelable(false);
			dialog.setProgress(0);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(icount);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int propb = values[0];
			System.out.println(propb);
			if (propb >= icount) {
				dialog.dismiss();
				alert("清理缓存完毕～", 3);
			} else {
				dialog.setMessage("正在清理缓存文件：" + filelist[propb].getName());
				dialog.setProgress(propb);
			}
			super.onProgressUpdate(values);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call so the analytics SDK sees when this activity
		// is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
