/*
 * BookView manages one book on a shelf page: it inflates the book layout, scales its buttons from
 * design pixels, and paints a cover bitmap showing the book's lesson range. A Mode field tracks
 * whether the lessons are ready, unready, importing or downloading. Focus changes show the delete,
 * download/import or pause panel that fits the mode, and clicks change the mode, start a
 * MainDownloadThread, open an ExplorerView or delete lesson files. initView must run before
 * setButtonPosition, drawCover and setCover, and drawCover must run before setCover and before a
 * ready book is opened, since it fills background, from and to.
 */
package com.hj.en_zcbd.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hj.en_zcbd.Library;
import com.hj.en_zcbd.R;
import com.hj.en_zcbd.download.MainDownloadThread;
import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.AnimationLoader;
import com.hj.en_zcbd.utils.BookDB;
import com.hj.en_zcbd.utils.ButtonSelector;
import com.hj.en_zcbd.utils.Check;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.ImgUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

/**
 * 封装书的封面以及操作
 * 
 */
public class BookView implements View.OnClickListener {

	private Library context;

	private ImageView book;

	private Bitmap background;
	private View view;
	/**
	 * First and last lesson numbers of this book, set only in drawNumberBitmap; they stay 0 until
	 * the cover is drawn, and InitNext copies them into Const.
	 */
	private int from;
	private int to;
	/**
	 * Cached range overlay, drawn once and reused on every later drawCover, so the range is not
	 * recomputed after refresh.
	 */
	private Bitmap numbers;
	private BookInfo bookinfo;
	private RelativeLayout pauseRL;
	private RelativeLayout deleteRL;

	private RelativeLayout buttonRL;

	private RelativeLayout seekbarRL;

	private SeekBar seekBar;

	private Page page;

	private Mode mode;
	private MainDownloadThread downthread;
	private ExplorerView explorer;

	/**
	 * Raw BookInfo state values; the constructor sets mode only when the state is one of these
	 * two.
	 */
	private final static int UNREADY = 0 ;
	private final static int READY = 1 ;

	/**
	 * setMode(String) relies on valueOf, so a string must match one of these lowercase names
	 * exactly or valueOf throws IllegalArgumentException.
	 */
	private enum Mode {
		ready, unready, importing, downloading
	}

	public BookView(Context context, BookInfo book) {
		super();
		this.context = (Library) context;
		this.bookinfo = book;
		if(bookinfo.getState()==UNREADY){
			this.mode = Mode.unready;
		}else if(bookinfo.getState()==READY){
			this.mode = Mode.ready;
		}
	}

	/**
	 * Sizes are design pixels scaled by Const.WRATE and Const.HRATE; for example, with WRATE 1.5
	 * the 82-wide pause panel becomes 123 pixels. All five clickable views send their clicks to
	 * onClick.
	 */
	public void initView() {
		view = View.inflate(context, R.layout.book, null);
		view.setBackgroundColor(Color.TRANSPARENT);
		buttonRL = (RelativeLayout) view.findViewById(R.id.book_downimport);
		pauseRL = (RelativeLayout) view.findViewById(R.id.book_pauserl);
		deleteRL = (RelativeLayout) view.findViewById(R.id.book_deleterl);
		seekbarRL = (RelativeLayout) view.findViewById(R.id.book_seekbarrl);

		LayoutParams pauseRLParams = (LayoutParams) pauseRL.getLayoutParams();
		pauseRLParams.width = (int) (82 * Const.WRATE);
		pauseRLParams.height = (int) (36 * Const.HRATE);
		pauseRL.setLayoutParams(pauseRLParams);

		LayoutParams deleteRLParams = (LayoutParams) deleteRL
				.getLayoutParams();
		deleteRLParams.height = (int) (36 * Const.HRATE);
		deleteRLParams.width = (int) (82 * Const.WRATE);
		deleteRL.setLayoutParams(deleteRLParams);

		Button bdelete = (Button) view.findViewById(R.id.book_delete);
		bdelete.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.button_delete, R.drawable.button_delete2));//背景图片设置
		LayoutParams delParams = (LayoutParams) bdelete
				.getLayoutParams();
		delParams.width = (int) (72 * Const.WRATE);
		delParams.height = (int) (26 * Const.HRATE);
		bdelete.setLayoutParams(delParams);

		Button bom = (Button) view.findViewById(R.id.book_import);
		bom.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.import_begin, R.drawable.import_begin2));
		LayoutParams importParams = (LayoutParams) bom.getLayoutParams();
		importParams.width = (int) (72 * Const.WRATE);
		importParams.height = (int) (26 * Const.HRATE);
		bom.setLayoutParams(importParams);

		Button bd = (Button) view.findViewById(R.id.book_download);
		bd.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.download_ing, R.drawable.download_ing2));
		LayoutParams downParams = (LayoutParams) bd.getLayoutParams();
		downParams.width = (int) (72 * Const.WRATE);
		downParams.height = (int) (26 * Const.HRATE);
		downParams.setMargins((int) (5 * Const.WRATE), 0,
				(int) (5 * Const.WRATE), 0);
		bd.setLayoutParams(downParams);

		book = (ImageView) view.findViewById(R.id.book_book);
		seekBar = (SeekBar) view.findViewById(R.id.book_seekbar);

		Button bp = (Button) view.findViewById(R.id.book_pause);
		bp.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.import_pause, R.drawable.import_pause2));
		LayoutParams pauseParams = (LayoutParams) bp.getLayoutParams();
		pauseParams.width = (int) (72 * Const.WRATE);
		pauseParams.height = (int) (26 * Const.HRATE);
		bp.setLayoutParams(pauseParams);

		book.setFocusable(true);
		book.setOnClickListener(this);
		bdelete.setOnClickListener(this);
		bom.setOnClickListener(this);
		bd.setOnClickListener(this);
		bp.setOnClickListener(this);

		// The seek bar only shows download progress, so it is neither focusable nor clickable and
		// the user cannot drag it. A new LayoutParams replaces any layout rules set in XML.
		seekBar.setFocusable(false);
		seekBar.setClickable(false);
		LayoutParams seekBarParams = new LayoutParams(
				(int) (70 * Const.WRATE), (int) (12 * Const.HRATE));
		seekBar.setLayoutParams(seekBarParams);

	}

	public void setCover() {
		book.setImageBitmap(background);
	}

	/**
	 * With false, fresh params put the book at 2/7 of the screen width (700 gives a left margin of
	 * 200) and the button panel right-aligned below it. With true, the existing rules stay and
	 * only size and top margin are reset. The panel widens from 82 to 160 when the import button
	 * is shown.
	 */
	public void setButtonPosition(boolean fromTheOldInstance) {
		if (fromTheOldInstance == false) {
			LayoutParams bookParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LayoutParams buttonParams = new LayoutParams(
					(int) ((Const.NEED_IMPORT_BUTTON ? 160 : 82) * Const.WRATE),
					(int) (35 * Const.HRATE));

			bookParams.leftMargin = Const.width * 2 / 7;

			buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, book.getId());

			buttonParams.addRule(RelativeLayout.BELOW, book.getId());
			buttonParams.topMargin = (int) (11 * Const.WRATE);
			buttonRL.setLayoutParams(buttonParams);
			book.setLayoutParams(bookParams);
		} else {
			LayoutParams buttonParams = (LayoutParams) buttonRL
					.getLayoutParams();
			buttonParams.height = (int) (35 * Const.HRATE);
			buttonParams.width = (int) ((Const.NEED_IMPORT_BUTTON ? 160 : 82)
					* Const.WRATE);
			buttonParams.topMargin = (int) (11 * Const.WRATE);
			buttonRL.setLayoutParams(buttonParams);
		}
		if (Const.NEED_IMPORT_BUTTON)
			view.findViewById(R.id.book_import).setVisibility(View.VISIBLE);
	}

	/**
	 * 绘制封面的背景和数字<br/>
	 */
	public void drawCover() {
		// Both sides come from the screen width, so the cover keeps the aspect ratio given by
		// BOOKWRATE and BOOKHRATE on every screen.
		Bitmap newBitmap = Bitmap.createBitmap(
				(int) (Const.width * Const.BOOKWRATE),
				(int) (Const.width * Const.BOOKHRATE),
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(newBitmap);
		// 背景
		Bitmap coverPic = null;
		// Ready books get the plain cover; any other state gets the hover image.
		if (bookinfo.getState() == READY) {
			coverPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.book);
		} else {
			coverPic = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.book_hover);
		}
		canvas.drawBitmap(ImgUtil.zoomBitmap(coverPic, newBitmap.getWidth(),
				newBitmap.getHeight()), 0, 0, new Paint());
		Paint paint = new Paint();
		// 绘制数字
		if(numbers==null){
			drawNumberBitmap();
		}
		canvas.drawBitmap(numbers,0,0,paint);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		// Only the field changes here; setCover or refresh must be called to put the new bitmap on
		// screen.
		background = newBitmap;
	}

	//numbers
	private void drawNumberBitmap(){
		Paint paint = new Paint();
		int width = (int) (Const.width * Const.BOOKWRATE);
		int height = (int) (Const.width * Const.BOOKHRATE);
		numbers = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(numbers);
		// Digits start a quarter of the width in, minus 5 pixels, on a baseline at 4/5 of the
		// height.
		int x = width / 4 - 5;
		int y = height * 4 / 5;
		paint.setTextSize(15f);
		paint.setARGB(250, 250, 250, 250);
		Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
		paint.setTypeface(typeface);
		int part = bookinfo.getPart();
		// Each part covers ten lessons. With a total of 95, part 3 gives 21 to 30, since 95 - 30 =
		// 65 is not below 10. Part 9 gives 81 to 95, because 95 - 90 = 5 is below 10, so the last
		// part absorbs the remainder.
		from = (part - 1) * 10 + 1;
		to = (Const.BOOK_LIST_TOTAL_NUM - part * 10) < 10 ? Const.BOOK_LIST_TOTAL_NUM : part*10;
		// drawNum returns the x after the digits it drew, so the dash follows the first number and
		// the extra 10 pixels leave room for it before the second.
		x = ImgUtil.drawNum(from, canvas, x, y);
		canvas.drawText("-", x, height * 7 / 8, paint);
		x += 10;
		ImgUtil.drawNum(to, canvas, x, y);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
	}
	
	public ImageView getBook() {
		return book;
	}

	public void setParent(Page page) {
		this.page = page;
	}

	public Page getParent() {
		return this.page;
	}

	public View getView() {
		return this.view;
	}

	/**
	 * Toggles the stored state, redraws and shows the cover, saves the new state through BookDB,
	 * then derives mode from the new state. Any failure from the database is passed to the caller.
	 */
	public void refresh() throws Exception {
		this.bookinfo.changeState();
		drawCover();
		book.setImageBitmap(background);
		BookDB db = new BookDB(context);
		db.update(bookinfo);
		if (bookinfo.getState() == READY) {
			this.mode = Mode.ready;
		} else {
			this.mode = Mode.unready;
		}
	}

	/**
	 * Importing shows no panel. The download percent treats getDownloadSize as a fraction: 0.375
	 * times 100 is cast down to 37.
	 */
	public void getFocus() {
		switch (mode) {
		case ready:
			appear(deleteRL);
			break;
		case unready:
			appear(buttonRL);
			break;
		case downloading:
			appear(pauseRL);
			if(downthread!=null){
				Toast.makeText(context,
						"下载进度：" + (int) (this.downthread.getDownloadSize() * 100)
								+ "%", Toast.LENGTH_SHORT).show();
			}
			break;
		case importing:
			break;
		}
	}

	public void loseFocus() {
		disappear(deleteRL);
		disappear(pauseRL);
		disappear(buttonRL);
	}

	/**
	 * Views that are null or already hidden are skipped, so loseFocus can hide all three panels
	 * without replaying the out animation on hidden ones.
	 */
	public void disappear(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		
		v.startAnimation(AnimationLoader.outAnim);
		v.setVisibility(View.GONE);
	}

	/**
	 * There is no visibility check here, so the in animation replays even if the view is already
	 * shown.
	 */
	public void appear(View v) {
		v.setVisibility(View.VISIBLE);
		v.startAnimation(AnimationLoader.inAnim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.book_book:
			// Ready books open their lesson list; importing books only show a toast; unready and
			// downloading books hand the click to the page.
			if (getMode() == Mode.ready) {
				new InitNext().execute();
				break;
			} else if(getMode() != Mode.unready && getMode() != Mode.downloading){
				Toast.makeText(context,
						context.getResources().getText(R.string.beginToImport),
						Toast.LENGTH_SHORT).show();
				break;
			}
			page.doInClick(v);
			break;
		case R.id.book_delete:
			switch (mode) {
			case ready:
				// The lesson folder is the resource path with the part number appended, for
				// example resourcePath + "4" for part 4.
				File pathdir = new File(Const.resourcePath + bookinfo.getPart());
				// A directory can only be deleted once it is empty, so its files are removed
				// first.
				if (pathdir.exists()) {
					File[] files = pathdir.listFiles();
					if (files != null)
						for (File c : files) {
							c.delete();
						}
				}
				pathdir.delete();
				page.clearSelect();
				disappear(deleteRL);
				try {
					// refresh flips the state, so the deleted book becomes unready and that state
					// is saved.
					refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				// On a book that is not ready, delete only redraws the cover.
				drawCover();
				book.setImageBitmap(background);
				break;
			}
			break;
		case R.id.book_import:
			// Panels and page selection are cleared before the mode check, so they hide even when
			// the mode is not unready and nothing else happens.
			loseFocus();
			page.clearSelect();
			switch(mode){
			case unready:
				// The mode becomes importing before the explorer opens, so a later click on the
				// cover shows the import toast; the explorer holds this BookView through
				// setBookView.
				this.mode = Mode.importing;
				explorer = new ExplorerView(context, null, bookinfo);
				explorer.setBookView(this);
				explorer.show();
				break;
			default:
				break;
			}
			break;
		case R.id.book_download:
			loseFocus();
			page.clearSelect();
			switch (mode) {
			case unready:
				if (!Check.checkNet(context)) {
					Toast.makeText(context, R.string.netNotAvailable,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// For example, part 7 gives 1 and is free, while parts 6 and 10 give 0 and 4 and
				// need a login.
				int part = bookinfo.getPart() % 6;
				// parts 1-3 of every six can be downloaded without logging in
				boolean freePart = part < 4 && part > 0;
				if (!freePart && Const.hasLogin == false) {
					AlertDialog dialog = new AlertDialog.Builder(context)
							.create();
					dialog.setMessage(context.getResources().getString(R.string.loginFirst));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// getBookView is used because this inside the anonymous
									// listener is the listener itself, not the BookView.
									context.showLoginDialog(getBookView());
								}
							});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				} else {
					disappear(buttonRL);
					download();
				}
				break;
			default:
				break;
			}

			break;
		case R.id.book_pause:
			// The mode is set to unready here and again inside pause, so both hidden panels stay
			// hidden on the next focus.
			this.mode = Mode.unready;
			page.clearSelect();
			disappear(seekbarRL);
			disappear(pauseRL);
			pause();
			break;
		}
	}
	
	public void setMode(String mode){
		this.mode = Mode.valueOf(mode);
	}

	/**
	 * 下载
	 */
	public void download() {
		// Each call starts a new thread and overwrites the reference, so pause and the progress
		// toast act only on the latest one.
		this.mode = Mode.downloading;
		this.downthread = new MainDownloadThread(context, this);
		this.downthread.start();
	}

	/**
	 * 从下载状态回到木有下载的状态
	 * 
	 * @return 能暂停返回true，否则false
	 */
	public boolean pause() {
		// Returns false when no download thread was ever created.
		this.mode = Mode.unready;
		disappear(seekbarRL);
		if (downthread != null) {
			downthread.pause();
			return true;
		}
		return false;
	}

	/**
	 * Only acts while downloading, so a failure reported after a pause leaves the mode unchanged.
	 */
	public void connectFailed() {
		if (mode == Mode.downloading) {
			disappear(seekbarRL);
			mode = Mode.unready;
		}
	}

	private void resume() {
		this.mode = Mode.downloading;
		download();
	}
	
	/**
	 * 开始读书
	 */
	private class InitNext extends AsyncTask<Void, Void, Integer>{
		private LessonList lessonList;
		private ProgressDialog progressDialog;
		@Override
		protected Integer doInBackground(Void... params) {
			//初始化Const.title，Const.from Const.to
			try {
				// Exceptions are only printed, so doInBackground returns 1 even when loading the
				// title fails.
				Const.getTitle(bookinfo.getPart());
				Const.from = from;
				Const.to = to;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The animations are set before showNext, so the lesson list slides in from the right
			// while the shelf leaves to the left.
			context.flipper.setOutAnimation(AnimationLoader.leftout);
			context.flipper.setInAnimation(AnimationLoader.rightin);
			return 1;
		}
		
		@Override
		protected void onPreExecute() {
			if (!Check.checkSDcard()) {
				Toast.makeText(context, R.string.conNotFindSDCard,
						1000).show();
				cancel(true);
				return;
			}
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getText(R.string.loading));
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(0 == result){
				Toast.makeText(context,R.string.listFileDamaged,1000).show();
			}else{
				//初始化list页面
				try {
					// The list is built for this book's part and added to the flipper; if it
					// throws IllegalStateException, the trace is printed and showNext still runs.
					lessonList = new LessonList(context);
					lessonList.setData(bookinfo.getPart());
					context.flipper.addView(lessonList.getView());
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				
				context.flipper.showNext();
				
				progressDialog.dismiss();
				super.onPostExecute(result);
			}
		}
	}

	public BookInfo getBookinfo() {
		return bookinfo;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public RelativeLayout getSeekBarRL() {
		return seekbarRL;
	}

	private void setMode(Mode mode) {
		this.mode = mode;
	}

	private Mode getMode() {
		return mode;
	}

	/**
	 * Returns the outer instance for use inside the anonymous dialog listeners, where this refers
	 * to the listener.
	 */
	private BookView getBookView() {
		return this;
	}

	public RelativeLayout getButtonRL() {
		return buttonRL;
	}
}
