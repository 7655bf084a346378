/*
 * Stand-in for the image library cn.trinea.android.common, which no registry serves: written from
 * the app's calls (DataApplication), not from the library. A real cache: it downloads each image
 * once into the cache folder and answers later requests from that file.
 */
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSDCardCache {

	public interface OnImageSDCallbackListener {
		void onPreGet(String imageUrl, View view);

		void onGetNotInCache(String imageUrl, View view);

		void onGetSuccess(String imageUrl, String imagePath, View view, boolean isInCache);

		void onGetFailed(String imageUrl, String imagePath, View view, FailedReason failedReason);
	}

	/** At most this many images are kept; more make the cache remove one. */
	private static final int MAX_SIZE = 512;

	private OnImageSDCallbackListener listener;
	private RemoveTypeLastUsedTimeFirst<String> removeType = new RemoveTypeLastUsedTimeFirst<String>();
	private FileNameRuleImageUrl fileNameRule = new FileNameRuleImageUrl();
	private int httpReadTimeOut = 10000;
	private boolean openWaitingQueue;
	private long validTime = -1;
	private Context context;
	private String cacheFolder;
	/** image url -> when it was last used */
	private final Map<String, Long> usedTimes = new ConcurrentHashMap<String, Long>();
	/** image url -> the views waiting for its download */
	private final Map<String, List<View>> waiting = new HashMap<String, List<View>>();
	private final ExecutorService downloads = Executors.newFixedThreadPool(3, runnable -> {
		Thread thread = new Thread(runnable, "image-download");
		thread.setDaemon(true);
		return thread;
	});

	public void setOnImageSDCallbackListener(OnImageSDCallbackListener listener) {
		this.listener = listener;
	}

	public void setCacheFullRemoveType(RemoveTypeLastUsedTimeFirst<String> removeType) {
		this.removeType = removeType;
	}

	public void setFileNameRule(FileNameRuleImageUrl fileNameRule) {
		this.fileNameRule = fileNameRule;
	}

	public void setHttpReadTimeOut(int httpReadTimeOut) {
		this.httpReadTimeOut = httpReadTimeOut;
	}

	/**
	 * With the queue open, a view asking for an image that is already downloading waits for that
	 * download instead of starting another one.
	 */
	public void setOpenWaitingQueue(boolean openWaitingQueue) {
		this.openWaitingQueue = openWaitingQueue;
	}

	/**
	 * How long in ms a cached file stays good; -1 keeps it for ever.
	 */
	public void setValidTime(long validTime) {
		this.validTime = validTime;
	}

	/**
	 * The context whose own cache folder serves when the cache folder can't be made.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setCacheFolder(String cacheFolder) {
		this.cacheFolder = cacheFolder;
	}

	/**
	 * Reads back the last-used times that saveDataToDb stored under tag.
	 */
	public void initData(Context context, String tag) {
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(tag, Context.MODE_PRIVATE).getAll().entrySet()) {
			usedTimes.put(entry.getKey(), (Long) entry.getValue());
		}
	}

	public void saveDataToDb(Context context, String tag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(tag, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, Long> entry : usedTimes.entrySet()) {
			editor.putLong(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * Shows imageUrl in view: at once from the cache file when there is one, else after a
	 * download on a background thread, reported on the main thread.
	 *
	 * @return whether the image was in the cache
	 */
	public boolean get(final String imageUrl, final View view) {
		if (listener != null) {
			listener.onPreGet(imageUrl, view);
		}
		final File file = new File(folder(), fileNameRule.getFileName(imageUrl));
		if (file.exists() && (validTime < 0 || System.currentTimeMillis() - file.lastModified() <= validTime)) {
			usedTimes.put(imageUrl, System.currentTimeMillis());
			if (listener != null) {
				listener.onGetSuccess(imageUrl, file.getPath(), view, true);
			}
			return true;
		}
		if (listener != null) {
			listener.onGetNotInCache(imageUrl, view);
		}
		final List<View> views;
		synchronized (waiting) {
			if (openWaitingQueue && waiting.containsKey(imageUrl)) {
				waiting.get(imageUrl).add(view);
				return false;
			}
			views = new ArrayList<View>();
			views.add(view);
			if (openWaitingQueue) {
				waiting.put(imageUrl, views);
			}
		}
		downloads.execute(new Runnable() {
			@Override
			public void run() {
				FailedReason failedReason = null;
				try {
					download(imageUrl, file);
					usedTimes.put(imageUrl, System.currentTimeMillis());
					removeIfFull();
				} catch (IOException e) {
					failedReason = new FailedReason(FailedReason.FailedType.ERROR_IO, e);
				} catch (RuntimeException e) {
					failedReason = new FailedReason(FailedReason.FailedType.ERROR_UNKNOWN, e);
				}
				synchronized (waiting) {
					if (waiting.get(imageUrl) == views) {
						waiting.remove(imageUrl);
					}
				}
				final FailedReason reason = failedReason;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						for (View waitingView : views) {
							if (reason == null) {
								listener.onGetSuccess(imageUrl, file.getPath(), waitingView, false);
							} else {
								listener.onGetFailed(imageUrl, file.getPath(), waitingView, reason);
							}
						}
					}
				});
			}
		});
		return false;
	}

	private File folder() {
		File folder = new File(cacheFolder);
		if (!folder.isDirectory() && !folder.mkdirs() && context != null) {
			folder = context.getCacheDir();
		}
		return folder;
	}

	private void download(String imageUrl, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
		connection.setReadTimeout(httpReadTimeOut);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + imageUrl);
			}
			File part = new File(file.getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("can't write " + file);
			}
		} finally {
			connection.disconnect();
		}
	}

	private void removeIfFull() {
		if (usedTimes.size() <= MAX_SIZE) {
			return;
		}
		String oldest = null;
		for (Map.Entry<String, Long> entry : usedTimes.entrySet()) {
			if (oldest == null || removeType.compare(entry.getValue(), usedTimes.get(oldest)) < 0) {
				oldest = entry.getKey();
			}
		}
		usedTimes.remove(oldest);
		new File(folder(), fileNameRule.getFileName(oldest)).delete();
	}
}
