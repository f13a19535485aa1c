/*
 * Shows one article on a single screen: a title bar, a hidden tab strip, a paging area holding the
 * article text, and an audio control bar. The constructor builds the title, controller and tab
 * views and reads text, spacing, font and play-mode settings. initView must run next, because it
 * creates the workspace and the page that setData fills. To load an article, alterArticle fades
 * the workspace out; when animClose ends, MyAnimListener shows a progress dialog, stops the player
 * and starts GetArticle. GetArticle loads the Article off the UI thread, then either calls setData
 * and fades back in, or dismisses the dialog and calls goBack. The current article is chosen by
 * the shared Const.position index into Const.titleList.
 */
package com.hj.en_zcbd.view;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.en_zcbd.Library;
import com.hj.en_zcbd.R;
import com.hj.en_zcbd.structure.Article;
import com.hj.en_zcbd.utils.AnimationLoader;
import com.hj.en_zcbd.utils.ButtonSelector;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.ImgUtil;
import com.hj.en_zcbd.utils.Player;

import java.io.FileNotFoundException;
import java.util.LinkedList;

import org.json.JSONException;

/**
 * Keeps its context typed as Library rather than a plain Context, because goBack drives Library's
 * flipper field directly.
 */
public class LyricList extends RelativeLayout {
	/** 滚动层 */
	private WorkSpace workspace;
	/** 双语滚动层布局 */
	private LinearLayout llBilingual;
	/** 原文段落 */
	private TextView tv_original;
	/** 顶部水平滚动条图标 */
	private ImageView ivMove;
	/** 顶部的可滑动的布局 */
	private RelativeLayout rlSelection;
	/** 顶部状态栏 */
	private RelativeLayout rlTitle;
	/** 顶部状态栏标题 */
	private TextView tvTitle;
	/** 控制器布局 */
	private RelativeLayout rlController;
	/** 播放器控制条 */
	private LinearLayout llSeekbar;
	/** 当前时间 */
	private TextView currentTime;
	/** 播放键 */
	private Button start;
	/** 滚动条 */
	private SeekBar ctrlSeekBar;
	/**
	 * Holds the track length text passed to setTotalTime; unlike currentTime it gets no initial
	 * text here.
	 */
	private TextView totalTime;
	/** 上一篇 */
	private Button previous;
	/** 下一篇 */
	private Button next;
	/** 取消 */
	private Button cancel;
	private ImageView iv_img;
	/* 标记当前所在页 */
	private int currentView = 0;
	/** 上次所在页 */
	private int previousView;
	/** 是否正在播放 */
	private boolean isPlaying = false;
	/**
	 * Created on the first animClose end and then reused; setData or a failed load dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The latest highlight slide; MyAnimListener compares animations by identity, so only the most
	 * recent slide recolours the tab labels when it ends.
	 */
	private TranslateAnimation tAnim;
	/**
	 * Page indexes in the workspace, which also index buttonList; pages get their index from the
	 * order they are added to the workspace.
	 */
	private final static int BILINGUAL = 0;
	private final static int ORIGINAL = 1;
	private final static int TRANSLATION = 2;
	private Typeface font;
	/**
	 * One of the Setting.PLAYMODE_ values; read in the constructor and in reSetting, and consulted
	 * by showButtons when it is called.
	 */
	private int playMode;
	private Library context;
	/**
	 * Its views are built on the first tap of the settings button, not in the constructor.
	 */
	private Setting settingDialog;
	/** 播放器控制类 */
	public Player myPlayer;
	/** Buttons In List */
	private LinkedList<TextView> buttonList;

	/**
	 * Fade-in and fade-out of the workspace; animClose fills after, so the page stays invisible
	 * until animOpen runs.
	 */
	private Animation animOpen;
	private Animation animClose;
	/** 字号 */
	private int textSize;
	/** 行距 */
	private int lineSpacing;
	/** 本文 */
	private Article article;

	/**
	 * settingDialog must exist before the four getter calls below read from it; none of the init
	 * calls here attach anything to this layout, which initView does later.
	 */
	public LyricList(Library context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		settingDialog = new Setting(context, this);
		initTitle();
		initController();
		initSelection();
		textSize = settingDialog.getTextSize();
		lineSpacing = settingDialog.getLineSpacing();
		playMode = settingDialog.getPlayMode();
		font = settingDialog.getFont();
		initAnimation();
	}

	/**
	 * Every size here comes from Const.width and Const.height, e.g. a width of 480 gives 60x60 px
	 * buttons, a 6 px left margin and a 360 px title width.
	 */
	public void initTitle() {
		rlTitle = new RelativeLayout(context);
		rlTitle.setBackgroundResource(R.drawable.lyriclist_header);
		Button bSetting = new Button(context);
		bSetting.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.setting, R.drawable.setting2));
		bSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds the dialog's views only once, on the first tap.
				if (!settingDialog.hasInited())
					settingDialog.initView(context);
				settingDialog.show();
			}
		});
		Button bBack = new Button(context);
		bBack.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.go_back, R.drawable.go_back2));
		bBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		tvTitle = new TextView(context);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setWidth(3 * Const.width / 4);
		tvTitle.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(
				Const.width / 8, Const.width / 8);
		RelativeLayout.LayoutParams lpSet = new RelativeLayout.LayoutParams(
				Const.width / 8, Const.width / 8);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBack.leftMargin = Const.width / 80;
		// For a height of 800, 1600 / 133 gives a 12 px top margin in integer division.
		lpBack.topMargin = 2 * Const.height / 133;
		lpSet.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lpSet.rightMargin = Const.width / 50;
		lpSet.topMargin = 2 * Const.height / 133;
		lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rlTitle.addView(bBack, lpBack);
		rlTitle.addView(tvTitle, lpTitle);
		rlTitle.addView(bSetting, lpSet);
	}

	/**
	 * Builds a strip split into thirds: two dividers at 1/3 and 2/3 of the width, and ivMove, a
	 * third-width image that slides under the chosen label. Only one label is created, and the
	 * strip is left GONE.
	 */
	public void initSelection() {
		rlSelection = new RelativeLayout(context);
		rlSelection.setBackgroundResource(R.drawable.lyriclist_button_unselect);
		ivMove = new ImageView(context);
		ivMove.setImageBitmap(ImgUtil.zoomBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.lyriclist_button_back),
				Const.width / 3, (int) (Const.HRATE * 35)));
		LinearLayout background = new LinearLayout(context);
		background.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv_bilingual = new TextView(context);
		ImageView[] line = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			line[i] = new ImageView(context);
			line[i].setBackgroundResource(R.drawable.line3);
		}
		buttonList = new LinkedList<TextView>();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.weight = 1;
		// Divider width is width / 160, e.g. 3 px for a width of 480, with a height of 25 dp.
		LayoutParams lineLayout1 = new LayoutParams(Const.width / 160,
				dip2px(25));
		LayoutParams lineLayout2 = new LayoutParams(Const.width / 160,
				dip2px(25));

		lineLayout1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lineLayout1.leftMargin = Const.width / 3;
		lineLayout2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lineLayout2.leftMargin = Const.width * 2 / 3;
		int fontSize = (int) (11 * Const.WRATE);
		// The id and the list position both equal BILINGUAL (0), matching how MyAnimListener looks
		// labels up by page index.
		tv_bilingual.setId(0);
		tv_bilingual.setText("双语");
		tv_bilingual.setTextSize(fontSize);
		tv_bilingual.setGravity(Gravity.CENTER);
		tv_bilingual.setTextColor(Color.BLACK);
		tv_bilingual.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				flipperMove(BILINGUAL);
			}
		});
		buttonList.add(tv_bilingual);
		background.addView(tv_bilingual, lp);
		rlSelection.addView(line[0], lineLayout1);
		rlSelection.addView(line[1], lineLayout2);
		rlSelection.addView(ivMove, new LayoutParams(Const.width / 3,
				RelativeLayout.LayoutParams.FILL_PARENT));
		rlSelection.addView(background, new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		rlSelection.setVisibility(View.GONE);
	}

	/**
	 * Stacks title, tab strip, workspace and controller vertically inside a new container and adds
	 * it to this layout, so it should run once per instance.
	 */
	public void initView() {

		LinearLayout llContainer = new LinearLayout(context);
		llContainer.removeAllViews();
		llContainer.setBackgroundResource(R.drawable.about_back);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		// 水平轮换控件
		workspace = new WorkSpace(context, null);
		// Slides the highlight from the old third to the new one, e.g. width 480 moving from page
		// 0 to page 1 slides from 0 to 160 px. previousView is saved before currentView is
		// overwritten, so the animation end can reset the old label's colour.
		workspace.setOnWorkSpaceChangedListener(new WorkSpace.OnWorkSpaceChanged() {
			public void onChanged(int current) {
				int fromXDelta = currentView * Const.width / 3;
				int toXDelta = Const.width * current / 3;
				tAnim = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
				tAnim.setAnimationListener(new MyAnimListener());
				tAnim.setFillAfter(true);
				tAnim.setDuration(250);
				ivMove.startAnimation(tAnim);
				previousView = currentView;
				currentView = current;
			}
		});
		// Must follow the workspace creation, since it adds page 0 to the workspace.
		initBilingual();
		workspace.setToScreen(currentView);
		LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(
				Const.width, (int) (Const.HRATE * 50));
		LinearLayout.LayoutParams layout2 = new LinearLayout.LayoutParams(
				Const.width, (int) (Const.HRATE * 35));
		LinearLayout.LayoutParams layout3 = new LinearLayout.LayoutParams(
				Const.width, (int) (Const.HRATE * 40));
		// Each HRATE product is truncated separately; with HRATE 1 and height 800 the workspace
		// gets 675 + 40 - 3 = 712 px.
		LinearLayout.LayoutParams layout4 = new LinearLayout.LayoutParams(
				Const.width, (int) (Const.height - Const.HRATE * 125)
						+ (int) (Const.HRATE * 40) - (int) (3 * Const.HRATE));
		llContainer.addView(rlTitle, layout1);
		llContainer.addView(rlSelection, layout2);
		llContainer.addView(workspace, layout4);
		llContainer.addView(rlController, layout3);
		RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(
				Const.width / 3, (int) (Const.HRATE * 130));
		lpRight.topMargin = Const.height - (int) (Const.HRATE * 170);
		lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(llContainer, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Creates page 0: a scroll view around the vertical llBilingual, which setData clears and
	 * refills for each article.
	 */
	public void initBilingual() {
		ScrollView scrollViewBilingual = new ScrollView(context);
		llBilingual = new LinearLayout(context);
		iv_img = new ImageView(context);
		llBilingual.setOrientation(LinearLayout.VERTICAL);
		scrollViewBilingual.addView(llBilingual);
		workspace.addView(scrollViewBilingual);
	}

	/**
	 * Appends another scrollable vertical page; called after initBilingual it would sit at index
	 * ORIGINAL (1).
	 */
	private void initOriginal() {
		ScrollView scrollViewOriginal = new ScrollView(context);
		LinearLayout llOriginal = new LinearLayout(context);
		LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		totalLp.setMargins(Const.width / 20, Const.height / 30,
				Const.width / 20, 0);
		totalLp.gravity = Gravity.CENTER_HORIZONTAL;
		llOriginal.setOrientation(LinearLayout.VERTICAL);
		scrollViewOriginal.addView(llOriginal);
		workspace.addView(scrollViewOriginal);
	}

	/**
	 * Appends another scrollable vertical page, which would take the next index after those
	 * already added.
	 */
	private void initTranslation() {
		ScrollView scrollViewTranslation = new ScrollView(context);
		LinearLayout llTranslation = new LinearLayout(context);
		LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		totalLp.setMargins(Const.width / 20, Const.height / 30,
				Const.width / 20, 0);
		totalLp.gravity = Gravity.CENTER_HORIZONTAL;
		llTranslation.setOrientation(LinearLayout.VERTICAL);
		scrollViewTranslation.addView(llTranslation);
		workspace.addView(scrollViewTranslation);
	}

	/**
	 * 初始化控制面板
	 */
	public void initController() {
		// Builds the bottom bar: a row of play button, elapsed time, seek bar and total time, plus
		// previous, cancel and next buttons that start GONE and replace the row when shown.
		rlController = new RelativeLayout(context);
		rlController.setBackgroundResource(R.drawable.lyriclist_button_unselect);
		llSeekbar = new LinearLayout(context);
		llSeekbar.setOrientation(LinearLayout.HORIZONTAL);
		currentTime = new TextView(context);
		totalTime = new TextView(context);
		ctrlSeekBar = new SeekBar(context);
		start = new Button(context);
		start.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.play, R.drawable.play2));
		start.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// isPlaying only becomes true after a non-null check on myPlayer, so the pause
				// branch does not check it again.
				if (isPlaying) {
					v.setBackgroundDrawable(ButtonSelector.getDrawable(context,
							R.drawable.play, R.drawable.play2));
					myPlayer.pause();
					isPlaying = false;
				} else {
					if (myPlayer == null) {
						Toast.makeText(context, R.string.initNotFinished, Toast.LENGTH_SHORT).show();
					} else {
						v.setBackgroundDrawable(ButtonSelector.getDrawable(context,
								R.drawable.pause, R.drawable.pause2));
						myPlayer.play();
						isPlaying = true;
					}
				}
			}
		});
		ctrlSeekBar.setProgressDrawable(context.getResources().getDrawable(
				R.drawable.seekbar_style));
		ctrlSeekBar.setThumb(context.getResources().getDrawable(
				R.drawable.thumb_normal));
		ctrlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Target position in milliseconds from the latest progress change, applied only when
			// the user lifts the thumb.
			int progress;

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (myPlayer == null || myPlayer.mediaplayer == null) {
					return;
				}
				myPlayer.mediaplayer.seekTo(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (myPlayer == null || myPlayer.mediaplayer == null) {
					return;
				}
				// Maps the bar position to milliseconds, e.g. duration 200000 ms, progress 50, max
				// 100 gives 100000 ms. It also runs on programmatic progress changes, because
				// fromUser is ignored.
				this.progress = ((myPlayer.mediaplayer.getDuration() * progress) / seekBar
						.getMax());
			}
		});
		currentTime.setText("00:00");
		currentTime.setTextColor(context.getResources().getColor(R.color.white));
		currentTime.setTextSize(10f);
		currentTime.setBackgroundColor(Color.TRANSPARENT);
		totalTime.setTextSize(10f);
		totalTime.setTextColor(context.getResources().getColor(R.color.white));
		totalTime.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams lpStart = new LayoutParams(Const.width / 8,
				Const.width / 8);
		lpStart.setMargins(Const.width / 80, 0, 0, 0);
		LinearLayout.LayoutParams lpSeekBar = new LinearLayout.LayoutParams(
				Const.width * 31 / 48, Const.height * 3 / 100);
		LinearLayout.LayoutParams llSeekbarContent = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpSeekBar.setMargins(Const.width / 40, Const.height / 40,
				Const.width / 40, 0);

		llSeekbar.addView(start, lpStart);
		llSeekbar.addView(currentTime);
		llSeekbar.addView(ctrlSeekBar, lpSeekBar);
		llSeekbar.addView(totalTime, llSeekbarContent);
		previous = new Button(context);
		next = new Button(context);
		cancel = new Button(context);
		cancel.setVisibility(View.GONE);
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.button_cancel, R.drawable.button_cancel2));
		previous.setVisibility(View.GONE);
		previous.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.back, R.drawable.back2));
		next.setVisibility(View.GONE);
		next.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.next, R.drawable.next2));
		// The fixed id lets lpNext and lpPre position next and previous to the right and left of
		// cancel.
		cancel.setId(100);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the three buttons, restarts the current track from 0 when a player exists,
				// and brings the seek row back.
				disappear(cancel);
				disappear(previous);
				disappear(next);
				if (myPlayer != null) {
					myPlayer.mediaplayer.seekTo(0);
					myPlayer.play();
					isPlaying = true;
					start.setBackgroundDrawable(ButtonSelector.getDrawable(
							context, R.drawable.pause, R.drawable.pause2));
				}
				llSeekbar.setVisibility(View.VISIBLE);
			}
		});
		previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Wraps backwards, e.g. with 10 titles position 0 becomes 9.
				Const.position--;
				if (Const.position < 0)
					Const.position = Const.titleList.length() - 1;
				alterArticle();
			}
		});
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Wraps forwards, e.g. with 10 titles position 10 becomes 0.
				Const.position++;
				if (Const.position == Const.titleList.length())
					Const.position = 0;
				alterArticle();
			}
		});
		LayoutParams lpCancel = new LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lpCancel.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		lpCancel.bottomMargin = dip2px(4);
		lpCancel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		LayoutParams lpNext = new LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lpNext.addRule(RelativeLayout.RIGHT_OF, cancel.getId());
		lpNext.addRule(RelativeLayout.ALIGN_TOP, cancel.getId());
		lpNext.leftMargin = Const.width / 10;
		lpNext.bottomMargin = dip2px(4);
		LayoutParams lpPre = new LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lpPre.addRule(RelativeLayout.LEFT_OF, cancel.getId());
		lpPre.addRule(RelativeLayout.ALIGN_TOP, cancel.getId());
		lpPre.rightMargin = Const.width / 10;
		lpPre.bottomMargin = dip2px(4);
		rlController.addView(llSeekbar);
		rlController.addView(cancel, lpCancel);
		rlController.addView(previous, lpPre);
		rlController.addView(next, lpNext);
	}

	/**
	 * Runs on GetArticle's background thread, so it touches no views. It returns 1 after a
	 * successful load and 0 on any exception. article is replaced before load, so a failed load
	 * still leaves a new object in article.
	 */
	public int loadData() {
		int result = 0;
		try {
			article = new Article();
			article.load();
			result = 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setData() {
		// Each article gets a new Player bound to the seek bar and to this view.
		myPlayer = new Player(ctrlSeekBar);
		myPlayer.setLyricList(getLyricList());
		myPlayer.setUrl(article.getMp3url());
		llBilingual.removeAllViews();
		 LinearLayout.LayoutParams params = new
		 LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		 LayoutParams.WRAP_CONTENT);
		params.setMargins(Const.width / 20, Const.height / 20,
		 Const.width / 20, 0);
		tv_original = new TextView(context);
		tv_original.setTextColor(context.getResources().getColor(
		 R.color.textcolor));
		tv_original.setLayoutParams(params);
		tv_original.setText(article.getOriginal());
		setTextProperty(tv_original);
		llBilingual.addView(tv_original);
		// Plays at once when the previous article was playing when the switch began.
		if (isPlaying)
			myPlayer.play();
		if (progressDialog != null)
			progressDialog.dismiss();
		tvTitle.setTextSize(13 * Const.WRATE);
		try {
			String title = Const.titleList.getJSONObject(Const.position)
					.getString("title");
			// 标题总长度限制为 13 个字符
			if ((Const.from + Const.position + "." + title).length() > 13)
				title = title.substring(0, 13
						- (Const.from + Const.position + ".").length());
			tvTitle.setText(Const.from + Const.position + "." + title);
		} catch (JSONException e) {
			// A missing or malformed entry leaves the title blank instead of failing.
			tvTitle.setText(" ");
		}
	}

	public void setTotalTime(String time) {
		totalTime.setText(time);
		totalTime.invalidate();
	}

	/**
	 * Both fades share MyAnimListener, but only the end of animClose triggers any work.
	 */
	public void initAnimation() {
		animOpen = new AlphaAnimation(0, 1);
		animOpen.setDuration(500);
		animOpen.setAnimationListener(new MyAnimListener());
		animClose = new AlphaAnimation(1, 0);
		animClose.setDuration(500);
		animClose.setAnimationListener(new MyAnimListener());
		animClose.setFillAfter(true);
	}

	/**
	 * 切换文章
	 */
	public void alterArticle() {
		// Resets the time display and bar, and hides the selection buttons if they are showing.
		// The load itself starts only when animClose ends, so a new article is never loaded while
		// the old page is still visible.
		currentTime.setText("00:00");
		ctrlSeekBar.setProgress(0);
		if (cancel.getVisibility() == View.VISIBLE) {
			disappear(cancel);
			disappear(previous);
			disappear(next);
			llSeekbar.setVisibility(View.VISIBLE);
		}
		workspace.startAnimation(animClose);
	}

	/**
	 * Loads the article off the UI thread; onPostExecute runs back on the UI thread, where setData
	 * can safely build views.
	 */
	public class GetArticle extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return loadData();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed load leaves this screen entirely through goBack.
			if (result == 0) {
				progressDialog.dismiss();
				goBack();
			} else {
				setData();
				workspace.startAnimation(animOpen);
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 根据模式显示文章跳转
	 */
	public void showButtons() {
		// Select shows the previous, next and cancel buttons in place of the seek bar. Sequence
		// moves on to the next article, wrapping at the end. One restarts the same track. Other
		// values do nothing.
		switch (playMode) {
		case Setting.PLAYMODE_SELECT:// 列表顺序播放
			llSeekbar.setVisibility(View.GONE);
			appear(next);
			appear(previous);
			appear(cancel);
			break;
		case Setting.PLAYMODE_SEQUENCE:// 列表循环播放
			Const.position++;
			if (Const.position == Const.titleList.length())
				Const.position = 0;
			alterArticle();
			break;
		case Setting.PLAYMODE_ONE:// 单曲循环播放
			// Assumes mediaplayer exists whenever myPlayer does.
			if (myPlayer != null) {
				myPlayer.mediaplayer.seekTo(0);
				myPlayer.play();
				isPlaying = true;
				start.setBackgroundDrawable(ButtonSelector.getDrawable(context,
						R.drawable.pause, R.drawable.pause2));
			}
			break;
		}
	}

	/* 让flipper跳转到任意一个界面 */
	public void flipperMove(int index) {
		// currentView is set right after snapToScreen, and the change listener reads it as the
		// slide's start, so when that listener fires decides where the highlight slide begins.
		workspace.snapToScreen(index);
		currentView = index;
	}

	public void appear(View v) {
		// The view is made visible before animating so the fade-in is drawn.
		v.setVisibility(View.VISIBLE);
		v.startAnimation(AnimationLoader.inAnim);
	}

	public void disappear(View v) {
		// The view is set GONE right after its fade-out starts.
		v.startAnimation(AnimationLoader.outAnim);
		v.setVisibility(View.GONE);
	}

	/**
	 * Re-reads all four settings and applies them to the article text, so setData must have run
	 * first to create tv_original.
	 */
	public void reSetting() {
		textSize = settingDialog.getTextSize();
		lineSpacing = settingDialog.getLineSpacing();
		font = settingDialog.getFont();
		playMode = settingDialog.getPlayMode();
		setTextProperty(tv_original);
	}

	class MyAnimListener implements Animation.AnimationListener {

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {

		}

		/**
		 * Ending animClose starts the next load and expects myPlayer to exist already; ending
		 * tAnim turns the old tab label white and the new one black.
		 */
		public void onAnimationEnd(Animation animation) {
			if (animation == animClose) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getText(R.string.loading));
				}
				progressDialog.show();
				myPlayer.stopmusic();
				new GetArticle().execute();
			}
			if (animation == tAnim) {
				buttonList.get(previousView).setTextColor(Color.WHITE);
				buttonList.get(currentView).setTextColor(Color.BLACK);
			}
		}
	}

	public void setTextProperty(TextView text) {
		text.setTypeface(font);
		text.setTextSize(textSize);
		// lineSpacing is extra spacing added with a multiplier of 1.0.
		text.setLineSpacing(lineSpacing, 1.0F);
	}

	public void pause(){
		// Only acts while playing, so repeated calls do nothing.
		if (isPlaying) {
			start.setBackgroundResource(R.drawable.play);
			myPlayer.pause();
			isPlaying = false;
		}
	}
	
	public void setLrc(int msecond) {
		// Pads minutes with a leading 0 and trims it back when minutes have two or more digits:
		// 754000 ms becomes "012" to "12" and 34 s, showing 12:34, while 65000 ms shows 01:05.
		String minutes = "0" + msecond / 60000;
		StringBuilder seconds = new StringBuilder("");
		int sc = msecond / 1000 % 60;
		if (sc < 10) {
			seconds.append("0" + sc);
		} else {
			seconds.append(sc);
		}
		// 分钟数为两位及以上时去掉补的 0
		if (minutes.length() > 2) {
			minutes = minutes.substring(1);
		}
		currentTime.setText(minutes + ":" + seconds);
		currentTime.invalidate();
	}

	/**
	 * 返回上一界面
	 */
	public void goBack() {
		// Stops audio, flips back with left-in and right-out animations, and removes the flipper
		// child at index 2 when there are more than two children.
		if (myPlayer != null)
			myPlayer.stopmusic();
		context.flipper.setInAnimation(AnimationLoader.leftin);
		context.flipper.setOutAnimation(AnimationLoader.rightout);
		context.flipper.showPrevious();
		if (context.flipper.getChildCount() > 2)
			context.flipper.removeViewAt(2);
	}

	public int dip2px(int dpValue) {
		// Converts by screen density and truncates, e.g. 25 dp at density 1.5 gives 37 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale);
	}

	/**
	 * Returns this view; setData hands it to the new Player.
	 */
	public LyricList getLyricList() {
		return this;
	}

}
