/*
 * Downloads one URL as several byte ranges at once into a single .tmp file, and can resume. The
 * constructor asks the server for the size and splits it into equal blocks. It starts from saved
 * per-thread counts when FileService has one for every thread and the .tmp file exists. download()
 * starts one DownloadThread per block and polls them every 200 ms, saving counts and reporting the
 * running total. Threads add their bytes through the synchronized append(), and pause() sets the
 * flag that both the poll loop and the threads check.
 */
package com.hj.en_zcbd.download;

import android.content.Context;

import com.hj.en_zcbd.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多线程断点下载：threadNum 个线程各自下载文件的一段，写入同一个 .tmp 文件。各线程已下载的
 * 字节数通过 FileService 保存，新的下载器会从这些位置继续；文件完整后记录被删除。
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	private FileService fileService;
	private String downloadUrl;
	private int groupId;
	private File saveFile;
	private int fileSize;
	private int block;
	private volatile int downloadSize;
	private volatile boolean exit;
	private DownloadThread[] threads;
	// 线程编号（从1开始）对应该线程已下载的字节数
	private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();

	public FileDownloader(Context context, String downloadUrl, File fileSaveDir,
			int threadNum, int groupId) throws IOException {
		this.downloadUrl = downloadUrl;
		this.groupId = groupId;
		fileService = new FileService(context, threadNum);
		threads = new DownloadThread[threadNum];
		if (!fileSaveDir.exists())
			fileSaveDir.mkdirs();
		HttpURLConnection conn = open(new URL(downloadUrl));
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("server answered " + conn.getResponseCode());
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		if (fileSize <= 0)
			throw new IOException("unknown file size");
		String name = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
		saveFile = new File(fileSaveDir, name + ".tmp");
		// Ceiling division, so the blocks cover every byte: 1000 bytes over 3 threads gives 334,
		// and the last range is clipped to 668..1000, which is 332 bytes.
		block = (fileSize + threadNum - 1) / threadNum;
		Map<Integer, Integer> saved = fileService.getData(downloadUrl, groupId);
		// Saved counts are used only when there is one per thread and the partial file still
		// exists; otherwise every thread restarts at 0, so a changed thread count starts over.
		if (saved.size() == threadNum && saveFile.exists()) {
			data.putAll(saved);
			for (int done : saved.values())
				downloadSize += done;
		} else {
			for (int i = 1; i <= threadNum; i++)
				data.put(i, 0);
		}
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("GET");
		return conn;
	}

	public String getFilePath() {
		return saveFile.getPath();
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Blocks until the file is whole, pause() is called or a thread fails; the listener gets
	 * each new running total, so the full size is reported once.
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// Sizes the file to the full length so each thread can seek into its own range; "rw" keeps
		// bytes written by an earlier run.
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		fileService.save(downloadUrl, data, groupId);
		URL url = new URL(downloadUrl);
		for (int i = 0; i < threads.length; i++) {
			int start = i * block;
			int end = Math.min(fileSize, start + block);
			threads[i] = new DownloadThread(url, i + 1, start, end);
			threads[i].start();
		}
		int reported = -1;
		boolean running = true;
		// Each round rethrows a failed thread's exception and stores the counts. It reports the
		// total only when it changed, and stops once no thread is alive or pause() has set exit.
		while (running && !exit) {
			Thread.sleep(200);
			running = false;
			for (DownloadThread thread : threads) {
				if (thread.error != null)
					throw thread.error;
				if (thread.isAlive())
					running = true;
			}
			fileService.update(downloadUrl, data, groupId);
			if (downloadSize != reported && listener != null) {
				reported = downloadSize;
				listener.onDownloadSize(reported);
			}
		}
		if (downloadSize == fileSize)
			fileService.delete(downloadUrl);
		return downloadSize;
	}

	public void pause() {
		exit = true;
	}

	private synchronized void append(int threadId, int size) {
		// Synchronized so concurrent threads do not lose an update to a thread's count or to
		// downloadSize.
		data.put(threadId, data.get(threadId) + size);
		downloadSize += size;
	}

	private class DownloadThread extends Thread {
		private URL url;
		private int threadId, start, end;
		private volatile Exception error;

		DownloadThread(URL url, int threadId, int start, int end) {
			this.url = url;
			this.threadId = threadId;
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			int from = start + data.get(threadId);
			if (from >= end)
				return;
			try {
				HttpURLConnection conn = open(url);
				// HTTP byte ranges are inclusive, so the range 0..334 is requested as bytes=0-333.
				conn.setRequestProperty("Range", "bytes=" + from + "-" + (end - 1));
				InputStream in = conn.getInputStream();
				RandomAccessFile out = new RandomAccessFile(saveFile, "rwd");
				out.seek(from);
				byte[] buffer = new byte[8 * 1024];
				int len;
				while (!exit && from < end && (len = in.read(buffer)) != -1) {
					// Caps a read that passes the range end, so no byte past end is written or
					// counted.
					len = Math.min(len, end - from);
					out.write(buffer, 0, len);
					from += len;
					append(threadId, len);
				}
				out.close();
				in.close();
				conn.disconnect();
				// A stream that stops short without a pause counts as a failure, which the poll
				// loop rethrows.
				if (!exit && from < end)
					throw new IOException("thread " + threadId + " ended early");
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
				// The volatile field hands the error to the poll loop, since run() cannot throw
				// it.
				error = e;
			}
		}
	}
}
