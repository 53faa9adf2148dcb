/*
 * Downloads an image from a URL on a background thread, shows it in an ImageView and keeps a JPEG
 * copy on external storage named by the URL's MD5. doInBackground first tries that file through
 * readeFile, then sends an HTTP GET with a fixed User-Agent plus the caller's headers and decodes
 * the response stream; when fileCache is set, it stores the bitmap with writeFile. Progress steps
 * and status codes reach the optional Handler.Callback as Message.what values: 1 at start, 10 to
 * 99 while working, 100 with the bitmap on success, -1 with an error text on failure and -2 when
 * there is no ImageView. Each constructor ends in _init, so the cache directory exists before the
 * task runs.
 */
package com.velrenor.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetImage extends AsyncTask<String, Integer, Bitmap> implements
		Handler.Callback {
	private ImageView iv;// 操作对象
	private Handler.Callback callback = null;// 此方法的返回对象
	private ProgressBar pb = null;
	/**
	 * This initializer runs before any constructor body, so _init and both file methods see this
	 * directory. Names are appended to it directly, so it must end with a slash.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/Download/.mmcache/";// 缓存目录
	private boolean fileCache = true;// 是否文件缓存
	private File cacheFile;// 缓存文件对象
	/**
	 * Every constructor replaces this map with its argument, so callers must pass a non-null map
	 * because doInBackground reads its size.
	 */
	private HashMap<String, String> header = new HashMap<String, String>();// 使用Http请求时的header

	/**
	 * 参数说明 img,header,cache,pb,call
	 * */

	public GetImage(ImageView imv, HashMap<String, String> header,
			boolean fileCache, Handler.Callback call) {
		this.iv = imv;
		this.header = header;
		this.callback = call;
		this.fileCache = fileCache;
		_init();
	}

	/**
	 * fileCache keeps its default of true here, so downloaded images are cached.
	 */
	public GetImage(ImageView imv, HashMap<String, String> header,
			ProgressBar pb, Handler.Callback call) {
		this.iv = imv;
		this.header = header;
		this.pb = pb;
		this.callback = call;
		_init();
	}

	/**
	 * With no progress bar and no callback, every message is dropped.
	 */
	public GetImage(ImageView imv, HashMap<String, String> header,
			boolean fileCache) {
		this.iv = imv;
		this.header = header;
		this.fileCache = fileCache;
		_init();
	}

	public GetImage(ImageView imv, HashMap<String, String> header,
			boolean fileCache, ProgressBar pb, Handler.Callback call) {
		this.iv = imv;
		this.header = header;
		this.pb = pb;
		this.callback = call;
		this.fileCache = fileCache;
		_init();
	}

	/**
	 * 进行初始化
	 * */
	public void _init() {
		cacheFile = new File(SDPATH);
		// A missing path is created whole with mkdirs. A failure is only printed; later reads then
		// return null and writes end in writeFile's catch.
		if (!cacheFile.isDirectory() || !cacheFile.exists()) {
			System.out.println("创建目录");
			if (cacheFile.mkdirs()) {
				System.out.println("mkdirs成功");
			}else{
				System.out.println("创建失败~");
			}
		}
	}

	/**
	 * 读取文件
	 * */
	public Bitmap readeFile(String filename) {

		Bitmap bm = null;
		try {
			// decodeFile gives null for a missing or undecodable file, which doInBackground treats
			// as a cache miss.
			bm = BitmapFactory.decodeFile(SDPATH + filename + ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 写文件
	 * */
	public boolean writeFile(String filename, Bitmap bmre) {
		boolean saved = false;
		// An empty name skips writing and returns false.
		if (filename.length() > 0) {
			try {
				FileOutputStream outputfile = new FileOutputStream(SDPATH + filename + ".jpg");
				// The bitmap is re-encoded instead of copying the downloaded bytes, so the cache
				// holds a JPEG whatever the source format.
				byte[] buffer = Bitmap2Bytes(bmre);
				if (buffer != null)
					outputfile.write(buffer);
				outputfile.close();
				saved = true;
				System.out.println("保存文件成功" + filename);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("保存文件成功" + filename + " error "
						+ e.getMessage().toString());
			}
		}
		return saved;

	}

	/**
	 * 将bitmap转为byte数组
	 * */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 100 is the highest JPEG quality setting, so the stored file may be larger than the
		// download.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		publishProgress(10);
		Bitmap bm = null;

		// Publishing 99 and returning null leads onPostExecute to send -1.
		if (params == null || params.length < 1) {// 当参数为空或数量少于1时返回空值
			publishProgress(99);
			return bm;
		}

		String url = params[0];

		// 处理url,生成md5放在文件名
		String cacheString = Utils.MD5(url);
		// 检查缓存文件
		bm = readeFile(cacheString);
		// On a cache hit the method returns at once, so the callback sees only progress 10 before
		// 100.
		if (bm != null) {
			return bm;
		}
		try {
			synchronized (url) {
				HttpClient hc = new DefaultHttpClient();
				publishProgress(20);
				HttpGet hg = new HttpGet(url);
				hg.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
				// addHeader appends, so a caller's User-Agent entry is sent as a second header and
				// does not replace the fixed one.
				if (header.size() >= 1) {
					Iterator<String> it = header.keySet().iterator();
					while (it.hasNext()) {
						String name = it.next();
						String value = header.get(name);
						hg.addHeader(name, value);
					}
				}
				publishProgress(25);
				HttpResponse hr = hc.execute(hg);
				publishProgress(40);
				InputStream inputStream = hr.getEntity().getContent();
				publishProgress(55);
				// decodeStream gives null for a body that is not an image, which skips caching and
				// ends in the -1 path.
				bm = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				// Each call builds its own client, so its connection manager is shut down here
				// once the stream is read.
				hc.getConnectionManager().shutdown();
				publishProgress(60);
				// 缓存此次请求文件
				if (bm != null) {
					if (fileCache) {
						writeFile(cacheString, bm);
						publishProgress(70);
					}

				}
				publishProgress(80);
			}
		} catch (ClientProtocolException e) {
			Log.v("GetImage", "加载失败~ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("GetImage", "加载失败~IOException");
			e.printStackTrace();
		}

		publishProgress(99);
		return bm;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}
		// Message 1 signals the start. -2 follows when there is no target view; in that case
		// onPostExecute only logs.
		Message msg = new Message();
		msg.what = 1;
		handleMessage(msg);
		if (iv == null) {
			msg = new Message();
			msg.what = -2;
			handleMessage(msg);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (iv == null) {
			Log.v("GetImage", "iv 对象为空");
		} else if (result != null) {
			System.out.println("setImageBitmap 成功");
			iv.setImageBitmap(result);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}

			Message msg = new Message();
			msg.what = 100;
			msg.obj = result;
			handleMessage(msg);
			super.onPostExecute(result);
		} else {
			// Frame 1 is the method that called onPostExecute. Its class and line go into the
			// error text, which is sent as msg.obj.
			StackTraceElement th = new Throwable().getStackTrace()[1];
			String error = "加载图片出错 at " + th.getClassName() + " as Line "+ th.getLineNumber();
			Log.v(th.getFileName(), error);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
			Message msg = new Message();
			msg.what = -1;
			msg.obj = error;
			handleMessage(msg);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);
		// Progress values go straight to the callback as msg.what. Without a callback they are
		// discarded.
		if (callback != null) {
			if (values[0] != null) {
				Message msg = new Message();
				msg.what = values[0];
				callback.handleMessage(msg);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (callback != null) {
			callback.handleMessage(msg);
		}
		// Returns false whatever the callback returned.
		return false;
	}

}
