/*
 * Extracts a downloaded zip of a book part into Const.resourceRoot + "/res/" on a background
 * thread while a BookView shows progress. The constructor builds a handler on the calling thread
 * and queues PREPARE at once. start runs the worker, which sends UNZIPING with the bytes written
 * so far in units of 10000, then END, or END with arg1 FAILED on any exception. On END the handler
 * hides the bar and either refreshes the book view or marks it unready, then clears the parent's
 * selection.
 */
package com.hj.en_zcbd.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.hj.en_zcbd.view.BookView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {

	private final static int PREPARE = 0;
	private final static int UNZIPING = 1;
	private final static int END = 2;
	// END's arg1 when the extraction broke off: the book stays unready
	private final static int FAILED = -1;
	private Thread unZip;
	public Handler handler;
	private SeekBar seekbar;
	private BookView bookview;
	// 估计的压缩比
	private float compression_ratio = 0.87f;

	 public UnZip(final File temp, final BookView bookview) {
		 this.seekbar = bookview.getSeekBar();
		this.bookview = bookview;
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PREPARE:
					UnZip.this.bookview.appear(bookview.getSeekBarRL());
					seekbar.setProgress(0);
					bookview.loseFocus();
					break;
				case UNZIPING:
					seekbar.setProgress(msg.arg1);
					break;
				case END:
					UnZip.this.bookview.disappear(bookview.getSeekBarRL());
					try {
						if (msg.arg1 == FAILED)
							UnZip.this.bookview.setMode("unready");
						else
							UnZip.this.bookview.refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Progress is reset on both outcomes, so the next import starts from 0.
					bookview.getSeekBar().setProgress(0);
					bookview.getParent().clearSelect();
					break;
				}
			}

		};
		
		Message msg = new Message();
		msg.what = PREPARE;
		// PREPARE is queued before the worker exists, so the bar is shown and zeroed ahead of the
		// first UNZIPING message on the same queue.
		handler.sendMessage(msg);
		unZip = new Thread() {

			
			public void run() {
				try {
					// Takes the file name without its extension, so "ZCBD3.hj" gives "ZCBD3". A
					// name with no dot throws here, and END goes out as FAILED.
					String name = temp.getName().substring(0,
							temp.getName().lastIndexOf("."));
					// 按估计的压缩比计算解压后的大小，作为进度条最大值
					UnZip.this.seekbar
							.setMax((int) (temp.length() / compression_ratio / 10000f));
					String zipPath = temp.getPath();
					String unZipPath = Const.resourceRoot + "/res/";
					ZipInputStream inZip = new ZipInputStream(
							new FileInputStream(zipPath));
					ZipEntry zipEntry;
					String szName = "";
					long unzipSize = 0;
					int size = 0;
					while ((zipEntry = inZip.getNextEntry()) != null) {
						szName = zipEntry.getName();
						// 判断是否为文件夹
						if (zipEntry.isDirectory()) {
							// Directory entry names end with a separator, which is dropped, so
							// "part3/" becomes "part3".
							szName = szName.substring(0, szName.length() - 1);
							File folder = new File(unZipPath + File.separator
									+ szName);
							// An entry whose canonical path falls outside the res directory is
							// skipped, not created.
							if (!isInside(new File(unZipPath), folder)) {
								continue;
							}
							folder.mkdirs();
						} else {
							File file = new File(unZipPath + File.separator
									+ szName);
							if (!isInside(new File(unZipPath), file)) {
								continue;
							}
							// Files that already exist are left untouched, and their bytes do not
							// count toward progress.
							if (!file.exists()) {
								file.createNewFile();
								BufferedOutputStream out = new BufferedOutputStream(
										new FileOutputStream(file), 8 * 1024);
								// 读取(字节)字节到缓冲区
								byte[] buffer = new byte[8 * 1024];
								while ((size = inZip.read(buffer)) != -1) {
									out.write(buffer, 0, size);
									out.flush();
									unzipSize += size;
									Message msg = new Message();
									msg.what = UNZIPING;
									msg.arg1 = (int) (unzipSize / 10000);
									handler.sendMessage(msg);
								}
								out.close();
							}
						}
					}
					inZip.close();
					Message msg = new Message();
					msg.obj = name;
					msg.what = END;
					handler.sendMessage(msg);
					// The temporary zip is deleted only after a full extraction, so a failed
					// import keeps it.
					if (Const.DEL_TEMP_AFTER_IMPORT) {
						temp.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = END;
					msg.arg1 = FAILED;
					handler.sendMessage(msg);
				}
			}
		};
	}

	public void start() {
		unZip.start();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
	 * File.separator before startsWith keeps a sibling such as "res2" from counting as inside
	 * "res".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}
}
