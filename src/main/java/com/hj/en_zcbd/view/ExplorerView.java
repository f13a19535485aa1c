/*
 * Builds a dialog in which the user either browses directories under Const.sdRoot or starts a
 * background walk of them, and passes the chosen book archive with the BookView to UnZip. The
 * shared array files holds the listing that ExplorerAdapter draws, and the back button and item
 * clicks replace it on the UI thread. The search thread reports each entry and each match to
 * handler, then blocks until the confirmation's negative button calls resume. setBookView must be
 * called before the dialog is used, since cancelling, the back key and both unzip paths read
 * bookview.
 */
package com.hj.en_zcbd.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.en_zcbd.R;
import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.ButtonSelector;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.ImgUtil;
import com.hj.en_zcbd.utils.UnZip;

import java.io.File;
import java.util.LinkedList;

/**
 * Dialog-hosted file browser that starts at Const.sdRoot and unzips the book archive named "ZCBD"
 * + part + ".hj" into the attached BookView, either when picked by hand or when found by a search
 * of the SD card (Const.sdRoot).
 */
public class ExplorerView extends RelativeLayout {
	private Context context;
	private Dialog dialog;
	private ListView listView;
	private Button back, cancel, auto;
	private TextView searchProgress;
	private BookView bookview;
	private BookInfo bookinfo;
	private RelativeLayout buttonRL;
	/**
	 * Current search worker; kept so the confirmation dialog can resume it.
	 */
	private searchThread search;
	private static final int SEARCH = 3;
	private static final int BEFORE_SEARCH = 4;
	private static final int END_SEARCH = 5;
	/**
	 * Ids exist so the RelativeLayout rules LEFT_OF, RIGHT_OF and BELOW can refer to these views.
	 */
	private static final int AUTO_ID = 500;
	private static final int PROGRESS_ID = 600;
	private static final int LISTVIEW_ID = 700;
	private ExplorerAdapter eAdapter;
	/**
	 * Listing currently shown; null when listFiles could not read the directory.
	 */
	File files[];
	/**
	 * Last file clicked, or the match the search thread found, which the SEARCH case then reads on
	 * the UI thread.
	 */
	File temp;
	/**
	 * Path of the last directory entered, used by back when that directory's listing is empty.
	 */
	private String lastpath;

	/**
	 * init runs at once and needs bookinfo only later, when a file name is checked.
	 */
	public ExplorerView(Context context, AttributeSet attrs, BookInfo bookinfo) {
		super(context, attrs);
		this.context = context;
		this.bookinfo = bookinfo;
		init();
	}

	public void init() {
		dialog = new Dialog(context, R.style.dialog);
		// Panel is 5/6 of screen width by 7/8 of height, e.g. 480x800 gives 400x700.
		setLayoutParams(new LayoutParams(Const.width * 5 / 6, Const.height * 7 / 8));
		setBackgroundDrawable(new BitmapDrawable(ImgUtil.zoomBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_back), Const.width * 5 / 6, Const.height * 7 / 8)));
		// Starting listing; the adapter shows zero rows if this is null.
		files = new File(Const.sdRoot).listFiles();
		listView = new ListView(context);
		searchProgress = new TextView(context);
		searchProgress.setVisibility(View.INVISIBLE);
		buttonRL = new RelativeLayout(context);
		back = new Button(context);
		cancel = new Button(context);
		auto = new Button(context);
		listView.setId(LISTVIEW_ID);
		searchProgress.setId(PROGRESS_ID);
		auto.setId(AUTO_ID);
		// ======================================================================back button
		back.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_back, R.drawable.dialog_back2));
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String now = null;
				if (files != null && files.length > 0) { // 如果路径得到，即可获取此目录名字
					// The parent of any entry is the directory being displayed.
					now = files[0].getParent();
				} else {
					now = lastpath; // 否则，即判断此前是否有路径得到
				}
				// 不是SD卡根目录时，返回上一级目录
				// With neither (an empty start directory), it is already at the top.
				if (Const.sdRoot != null && now != null && !now.equals(Const.sdRoot)) {
					File current = new File(now);
					File p = current.getParentFile();
					files = p.listFiles();
					// Makes the list re-read the replaced files array.
					eAdapter.notifyDataSetInvalidated();
				}
			}
		});

		// ======================================================================search button
		auto.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_search, R.drawable.button_search2));
		auto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				searchProgress.setVisibility(View.VISIBLE);
				// The constructor starts the walk immediately.
				search = new searchThread();
			}
		});

		// ======================================================================cancel button
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_cancel, R.drawable.dialog_cancel2));
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				searchProgress.setVisibility(View.INVISIBLE);
				bookview.setMode("unready");
			}
		});

		// ======================================================================布局scale
		LayoutParams autoLp = new LayoutParams((int) (67 * Const.WRATE), (int) (25 * Const.HRATE));
		autoLp.addRule(CENTER_IN_PARENT, TRUE);

		LayoutParams backLp = new LayoutParams((int) (67 * Const.WRATE), (int) (25 * Const.HRATE));
		// auto's id was set above; without it getId would give no id and the rule would not find
		// the button.
		backLp.addRule(LEFT_OF, auto.getId());
		backLp.rightMargin = (int) (15 * Const.WRATE);

		LayoutParams cancelLp = new LayoutParams((int) (67 * Const.WRATE), (int) (25 * Const.HRATE));
		cancelLp.addRule(RIGHT_OF, auto.getId());
		cancelLp.leftMargin = (int) (15 * Const.WRATE);

		buttonRL.addView(back, backLp);
		buttonRL.addView(auto, autoLp);
		buttonRL.addView(cancel, cancelLp);

		eAdapter = new ExplorerAdapter();
		listView.setAdapter(eAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFocusable(false);
		listView.setDivider(context.getResources().getDrawable(R.drawable.line));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes files, the same array getCount used.
				temp = files[position];
				if (temp.isFile()) {
					// Only the exact file name for the current part is accepted; any other file
					// shows an error toast.
					if (temp.getName().equals(Const.NAME + bookinfo.getPart() + ".hj")) {
						// Starts UnZip and closes the dialog without waiting for it.
						new UnZip(temp, bookview).start();
						getDialog().dismiss();
					} else {
						Toast.makeText(context, "书本文件错误！", 1000).show();
					}
				} else if (temp.isDirectory()) {
					// Remembered so back still works if this directory turns out empty.
					lastpath = temp.getPath();
					files = temp.listFiles();
					eAdapter.notifyDataSetInvalidated();
				}
			}
		});

		// ============================================布局
		LayoutParams listLp = new LayoutParams(Const.width * 7 / 9, Const.height * 7 / 16);
		listLp.addRule(CENTER_HORIZONTAL, TRUE);
		listLp.topMargin = Const.height / 50;

		LayoutParams searchLp = new LayoutParams(Const.width * 7 / 8, (int) (25 * Const.HRATE));
		searchLp.leftMargin = (int) (20 * Const.WRATE);
		searchLp.addRule(BELOW, listView.getId());

		LayoutParams btnLp = new LayoutParams(Const.width * 4 / 5, LayoutParams.WRAP_CONTENT);
		btnLp.addRule(CENTER_HORIZONTAL, TRUE);
		btnLp.addRule(BELOW, searchProgress.getId());

		this.addView(listView, listLp);
		this.addView(searchProgress, searchLp);
		this.addView(buttonRL, btnLp);

		// The whole view becomes the dialog's content, so show only needs dialog.show.
		dialog.setContentView(this);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					searchProgress.setVisibility(View.INVISIBLE);
					bookview.setMode("unready");
				}
				// Returning false leaves the key unconsumed, so the dialog's default handling
				// still runs.
				return false;
			}
		});
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void show() {
		dialog.show();
	}

	public void setBookView(BookView bookview) {
		this.bookview = bookview;
	}

	/**
	 * Bound to the looper of the thread that constructs it, so messages sent by the search thread
	 * run there.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BEFORE_SEARCH:
				// Shows the name of the entry being checked.
				searchProgress.setText((String) msg.obj);
				break;
			case SEARCH:
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setPositiveButton("是的", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						searchProgress.setVisibility(View.INVISIBLE);
						new UnZip(temp, bookview).start();
						dialog.dismiss();
						getDialog().dismiss();
					}
				});
				ab.setNegativeButton("不是", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Dropping temp and resuming lets the walk continue past the rejected
						// match.
						temp = null;
						search.resume();
						dialog.dismiss();
					}
				});
				String p = temp.getParent();
				// An empty parent string is displayed as Const.sdRoot.
				p = p.equals("") ? Const.sdRoot : p;
				ab.setMessage(p + "/" + temp.getName() + context.getResources().getString(R.string.isItRight));
				ab.show();
				break;
			case END_SEARCH:
				// Sent only after searchHJ has returned from the whole walk.
				Toast.makeText(context, context.getResources().getString(R.string.connotFind), 1000).show();
				searchProgress.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/**
	 * Owns its thread and starts it from the constructor.
	 */
	private class searchThread implements Runnable {
		Thread thread;
		/**
		 * The walk waits while this is true; it is set true again before each match.
		 */
		boolean suspend = true;

		public searchThread() {
			thread = new Thread(this);
			thread.start();
		}

		public void run() {
			File file = new File(Const.sdRoot);
			searchHJ(file);

			Message msg = new Message();
			msg.what = END_SEARCH;
			handler.sendMessage(msg);
		}

		/**
		 * Checks every entry of a directory before recursing, so files in one directory are
		 * offered before anything below it; e.g. for a root holding dir a and the wanted file, the
		 * file is offered first.
		 */
		public void searchHJ(File file) {
			File[] files = file.listFiles();
			// A null listing, from an unreadable path, ends this branch.
			if (files == null || files.length == 0)
				return;
			LinkedList<File> dirs = new LinkedList<File>();
			for (File f : files) {
				// A fresh Message per send, since a sent message stays in the handler's queue.
				Message mss = new Message();
				mss.obj = f.getName();
				mss.what = BEFORE_SEARCH;
				handler.sendMessage(mss);

				if (f.isFile() && f.getName().equals(Const.NAME + bookinfo.getPart() + ".hj")) {
					suspend = true;
					// Written here and read by the handler, which is why the walk must stop until
					// the user answers.
					temp = f;

					Message msg = new Message();
					msg.what = SEARCH;
					handler.sendMessage(msg);

					// wait until the user rejects this file in the dialog
					synchronized (this) {
						try {
							while (suspend) {
								wait();
							}
						} catch (InterruptedException e) {
							// On interrupt the walk moves on to the next entry.
							e.printStackTrace();
						}
					}
				}

				else if (f.isDirectory())
					dirs.add(f);
			}

			// Recursion depth equals the directory depth below Const.sdRoot.
			for (File dir : dirs) {
				searchHJ(dir);
			}
		}

		/**
		 * Synchronized on the same monitor as the wait in searchHJ, which notify() requires.
		 */
		public synchronized void resume() {
			suspend = false;
			// Wakes the search thread waiting in searchHJ.
			notify();
		}
	}

	/**
	 * Reads the outer files array directly, so swapping that array and invalidating is how the
	 * listing changes.
	 */
	private class ExplorerAdapter extends BaseAdapter {

		public int getCount() {
			return files != null ? files.length : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			fileRow f = null;
			// Recycled rows keep their fileRow in the tag, avoiding repeated lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.explorerrow, parent, false);
				f = new fileRow(convertView);
				convertView.setTag(f);
			} else {
				f = (fileRow) convertView.getTag();
			}
			f.view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview_bg));
			if (files[position].isFile()) {
				// .hj files get their own icon.
				if (files[position].getPath().endsWith(".hj")) {
					f.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.file_hj));
				} else {
					f.getIcon().setImageResource(R.drawable.file_icon);
				}
				f.getLabel().setText(files[position].getName());
				f.getLabel().setTextColor(context.getResources().getColor(R.color.explorer_text));
			} else if (files[position].isDirectory()) {
				f.getIcon().setImageResource(R.drawable.folder_icon);
				String s = files[position].getPath();
				// Shows the last path segment, e.g. "/mnt/sdcard/books" gives "books".
				f.getLabel().setText(s.substring(s.lastIndexOf("/") + 1, s.length()));
			}
			return convertView;
		}
	}

	/**
	 * Looks up its icon and label once, on first use.
	 */
	private class fileRow {
		View view;
		ImageView imageView;
		TextView textView;

		public fileRow(View view) {
			this.view = view;
		}

		public TextView getLabel() {
			if (textView == null) {
				textView = (TextView) view.findViewById(R.id.filename);
			}
			return textView;
		}

		public ImageView getIcon() {
			if (imageView == null) {
				imageView = (ImageView) view.findViewById(R.id.fileicon);
			}
			return imageView;
		}
	}
}
