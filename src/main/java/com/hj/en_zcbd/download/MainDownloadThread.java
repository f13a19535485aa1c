/*
 * Drives one book download on a worker thread: it sizes the file, asks the user to confirm through
 * a dialog and waits, then downloads with FileDownloader while posting progress to a Handler. The
 * Handler shows the dialog and moves the seek bar. Once progress reaches the file size, it renames
 * the temporary file and starts unzipping it. The worker and the dialog buttons share this
 * object's monitor: resume() or the cancel button wakes the waiting worker, while pause() stops
 * the downloader and interrupts the thread. The object must be built on a thread with a Looper.
 */
package com.hj.en_zcbd.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hj.en_zcbd.R;
import com.hj.en_zcbd.utils.Check;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.UnZip;
import com.hj.en_zcbd.view.BookView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainDownloadThread implements Runnable {
	private BookView parent;
	private String output;
	private Context context;
	private SeekBar seekbar;
	private Thread downthread;
	private long totalSize;// 已下载大小
	private int threadNum;
	private FileDownloader downer;
	/**
	 * Cleared only by resume(); cancel clears choose instead, and both wake the waiting thread.
	 */
	private boolean suspend = true;// 等待用户确认下载
	private boolean choose = true;
	private enum Mode {
		makeSure, connectFailed, ing
	}
	public MainDownloadThread(Context context, BookView parent) {
		this.context = context;
		seekbar = parent.getSeekBar();
		this.parent = parent;
		threadNum = 3;
	}
	/**
	 * Each message carries a Mode in obj that selects the branch; ing messages also carry the byte
	 * count under "size".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch ((Mode) msg.obj) {
			case makeSure:
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {// 继续下载
							public void onClick(DialogInterface dialog,
									int which) {
								parent.appear(parent.getSeekBarRL());
								resume();
								dialog.dismiss();
							}
						});
				dialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								synchronized (MainDownloadThread.this) {
									choose = false;// 唤醒等待的线程，让它结束
									MainDownloadThread.this.notify();
								}
								parent.getParent().clearSelect();
								parent.setMode("unready");
								dialog.dismiss();
							}
						});
				// Seekbar max holds the file size in bytes. For example, 5242880 gives "5.00 ",
				// which is parsed back to 5.0 and shown as 5.0M. US symbols keep the decimal point
				// in any locale, so that parseDouble reads it.
				float sizeInMb = (float) (seekbar.getMax()) / (1024 * 1024);
				String formatted = new DecimalFormat("########.00 ",
						DecimalFormatSymbols.getInstance(Locale.US)).format(sizeInMb);
				double size = Double.parseDouble(formatted);
				dialog.setMessage("该文件的大小为 " + size + "M，立即下载？");
				dialog.show();
				break;
			case ing:
				int i = msg.getData().getInt("size");
				seekbar.setProgress(i);
				// Completion is detected only when a progress report equals the seek bar max,
				// which run() set to the file size.
				if (seekbar.getMax() == i) {
					Toast.makeText(
							context,
							context.getResources().getText(
									R.string.downloadComplete),
							Toast.LENGTH_SHORT).show();
					// For example, book.zip.tmp is renamed to book.zip, and that file is handed to
					// UnZip.
					if (output.endsWith(".tmp")){//表明这个文件是没完成的，直接改名就可以了
						File source = new File(output);
						File dest = new File(output.substring(0, output.length()-4));
						source.renameTo(dest);
						parent.setMode("importing");
						UnZip uz = new UnZip(dest, parent);
						uz.start();
						Toast.makeText(
								context,
								context.getResources().getText(
										R.string.beginToImport),
								Toast.LENGTH_SHORT).show();
					}else Toast.makeText(
							context,
							context.getResources().getText(
									R.string.fileIsNotComplete),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case connectFailed:
				parent.connectFailed();
				Toast.makeText(
						context,
						context.getResources().getText(R.string.connectFailed),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void run() {
		try {
			if (Check.checkSDcard())
				downer = new FileDownloader(context, parent.getBookinfo()
						.getPath(), new File(Const.resourceRoot),
						threadNum, parent.getBookinfo().getPart());// threadNum是线程数量，包括主线程
			else
				downer = new FileDownloader(context, parent.getBookinfo()
						.getPath(), Environment.getDownloadCacheDirectory(),
						threadNum, parent.getBookinfo().getPart());
			output = downer.getFilePath();
			// The seek bar max doubles as the file size for the confirm dialog, the completion
			// check and getDownloadSize().
			seekbar.setMax(downer.getFileSize());
		} catch (IOException e1) {
			Message msg = new Message();
			msg.obj = Mode.connectFailed;
			handler.sendMessage(msg);
			e1.printStackTrace();
			return;
		}
		Message msg = new Message();
		msg.obj = Mode.makeSure;
		handler.sendMessage(msg);
		// choose is checked before each wait, so a cancel that lands before the worker reaches
		// this block still ends it; resume() exits the loop by clearing suspend, even if it ran
		// first.
		synchronized (this) {
			try {
				while (suspend)
					if (choose)
						wait();
					else
						return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;// 用户暂停，pause()已清掉downer
			}
		}
		try {
			downer.download(new DownloadProgressListener() {
				public void onDownloadSize(int size) {
					totalSize = size;
					Message msg = new Message();
					msg.obj = Mode.ing;
					msg.getData().putInt("size", size);
					handler.sendMessage(msg);
				}// end onDownloadSize
			});// end download
		} catch (Exception e) { // 下载出现异常
			// pause() nulls downer before interrupting the thread, and that is how this check
			// tells a pause from a network failure.
			if (downer == null)
				return;// 用户暂停，不提示
			Message msg1 = new Message();
			msg1.what = -1;
			msg1.obj = Mode.connectFailed;
			msg1.getData().putString("error", "下载失败");
			handler.sendMessage(msg1);
		}// end try
	}// end run

	public void start() {
		downthread = new Thread(this);
		downthread.start();
	}

	public synchronized void resume() {
		suspend = false;
		notify();
	}

	/**
	 * Each step is skipped once its reference is null, so a repeated call does nothing further.
	 */
	public void pause() {
		if (downer != null) {
			downer.pause();
			downer = null;
		}
		if (downthread != null) {
			downthread.interrupt();
			downthread = null;
		}
	}

	/**
	 * Returns the fraction done from the last reported size; for example, 2621440 of a 5242880 max
	 * gives 0.5.
	 */
	public float getDownloadSize() {
		return (float) totalSize / seekbar.getMax();
	}
}
