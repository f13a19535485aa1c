/*
 * Shows a dialog for choosing a font, a text size, a line spacing and a play mode, and keeps the
 * choices in the private "Settings" preferences. The constructor loads the stored values. initView
 * must run once before show, and hasInited reports whether it has. show calls reSet, which reloads
 * the stored values into the widgets, so edits that were not saved are dropped each time the
 * dialog reopens. Clicks and seekbar moves change only the fields until saveSetting commits all
 * four keys, calls lyric.reSetting and dismisses the dialog; the getters then return the saved
 * values.
 */
package com.hj.en_zcbd.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.en_zcbd.R;
import com.hj.en_zcbd.utils.ButtonSelector;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.ImgUtil;

public class Setting implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Play-mode values double as indexes into playbutton and playText, and are stored as they are
	 * under "playMode".
	 */
	public static final int PLAYMODE_SELECT = 0;
	public static final int PLAYMODE_SEQUENCE = 1;
	public static final int PLAYMODE_ONE = 2;

	private static final String STORE_NAME = "Settings";

	private Dialog dialog;

	private View view;

	private Button setting_default, sure, cancel;

	private Button[] fontbutton = new Button[3];

	private Button[] playbutton = new Button[3];

	private TextView[] playText = new TextView[3];

	private TextView[] fontText = new TextView[3];

	private SeekBar textSizesb, lineSpacingsb;

	private TextView fonttv, sizetv, lineSpacingtv;

	private Typeface font;

	private int playMode;
	private int textSize;
	private int lineSpacing;

	/**
	 * Index of the font radio button currently drawn as selected; setFont clears this one before
	 * marking its target, so it must always hold 0, 1 or 2.
	 */
	private int previous_font;

	private int previous_play;
	// 默认字体大小为17
	private int DEFAULT_SIZE = 17;

	private final int DEFAULT_LINESPACING = 11;
	private final int DEFAULT_FONT = 0;

	private int fontId;
	private SharedPreferences settings;

	private SharedPreferences.Editor editor;

	private Typeface[] fonts = new Typeface[3];

	private LyricList lyric;

	public Setting(Context context, LyricList lyric) {

		this.lyric = lyric;
		initParameter(context);
	}

	public void initParameter(Context context) {
		settings = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		playMode = settings.getInt("playMode", PLAYMODE_SELECT);
		fontId = settings.getInt("font", DEFAULT_FONT);
		// The default text size scales with Const.WRATE. The constructor replaces the initializer
		// of 17 here before any other code reads it.
		DEFAULT_SIZE = (int) (12 * Const.WRATE);
		textSize = settings.getInt("textSize", DEFAULT_SIZE);
		lineSpacing = settings.getInt("lineSpacing", DEFAULT_LINESPACING);

		// 字体类型映射关系
		fonts[0] = Typeface.SANS_SERIF;
		fonts[1] = Typeface.SERIF;
		fonts[2] = Typeface.MONOSPACE;
		// The stored font id indexes fonts directly, so only 0, 1 or 2 are usable values.
		font = fonts[fontId];

	}

	public void initView(Context context) {
		view = View.inflate(context, R.layout.setting, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(320, 360));
		dialog = new Dialog(context, R.style.dialog);

		Bitmap setting_back_src = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_back);
		Bitmap setting_back = ImgUtil.zoomBitmap(setting_back_src, (int) (Const.height * 0.7), (int) (Const.width * 0.95));
		view.setBackgroundDrawable(new BitmapDrawable(setting_back));

		textSizesb = (SeekBar) view.findViewById(R.id.textsize_seekbar);
		lineSpacingsb = (SeekBar) view.findViewById(R.id.linespacing_seekbar);
		fonttv = (TextView) view.findViewById(R.id.font);
		sizetv = (TextView) view.findViewById(R.id.textsize);
		lineSpacingtv = (TextView) view.findViewById(R.id.linespacing);

		fontbutton[0] = (Button) view.findViewById(R.id.radio0);
		fontbutton[1] = (Button) view.findViewById(R.id.radio1);
		fontbutton[2] = (Button) view.findViewById(R.id.radio2);
		fontText[0] = (TextView) view.findViewById(R.id.radio0_text);
		fontText[1] = (TextView) view.findViewById(R.id.radio1_text);
		fontText[2] = (TextView) view.findViewById(R.id.radio2_text);

		playbutton[0] = (Button) view.findViewById(R.id.radio6);
		playbutton[1] = (Button) view.findViewById(R.id.radio7);
		playbutton[2] = (Button) view.findViewById(R.id.radio8);
		playText[0] = (TextView) view.findViewById(R.id.radio6_text);
		playText[1] = (TextView) view.findViewById(R.id.radio7_text);
		playText[2] = (TextView) view.findViewById(R.id.radio8_text);

		sure = (Button) view.findViewById(R.id.setting_sure);
		setting_default = (Button) view.findViewById(R.id.setting_default);
		cancel = (Button) view.findViewById(R.id.setting_cancel);

		sure.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_save, R.drawable.button_save2));
		setting_default.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_default, R.drawable.button_default2));
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_cancel, R.drawable.dialog_cancel2));

		textSizesb.setOnSeekBarChangeListener(this);
		lineSpacingsb.setOnSeekBarChangeListener(this);

		// Each option's label shares the listener with its radio button, and onClick maps both ids
		// to the same case, so a tap on either has the same effect.
		for (int i = 0; i < 3; i++) {
			fontbutton[i].setOnClickListener(this);
			fontText[i].setOnClickListener(this);
			playbutton[i].setOnClickListener(this);
			playText[i].setOnClickListener(this);
		}
		sure.setOnClickListener(this);
		setting_default.setOnClickListener(this);
		cancel.setOnClickListener(this);

		dialog.setContentView(view);
		// Back saves the edits rather than discarding them. It then clears every radio highlight,
		// because reSet marks only the stored choice and never unmarks the others on the next
		// show. Returning false leaves the key to the dialog's own handling as well.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					saveSetting();
					Setting.this.dialog.cancel();
					for (int i = 0; i < 3; i++) {
						fontbutton[i].setBackgroundResource(R.drawable.radio2);
						playbutton[i].setBackgroundResource(R.drawable.radio2);
					}
				}
				return false;
			}
		});

	}

	/**
	 * True once initView has inflated the layout; show and reSet use the widgets that initView
	 * looks up.
	 */
	public boolean hasInited() {
		return view != null;
	}

	public void show() {
		reSet();
		dialog.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.radio0_text:
			case R.id.radio0:
				setFont(0);
				break;
			case R.id.radio1_text:
			case R.id.radio1:
				setFont(1);
				break;
			case R.id.radio2_text:
			case R.id.radio2:
				setFont(2);
				break;
			case R.id.radio6_text:
			case R.id.radio6:
				setPlay(PLAYMODE_SELECT);
				break;
			case R.id.radio7_text:
			case R.id.radio7:
				setPlay(PLAYMODE_SEQUENCE);
				break;
			case R.id.radio8_text:
			case R.id.radio8:
				setPlay(PLAYMODE_ONE);
				break;
			case R.id.setting_sure:
				saveSetting();
				break;
			case R.id.setting_default:// 恢复默认设置
				// Defaults go into the fields and highlights only; nothing is stored until Save or
				// Back. The setProgress calls below fire onProgressChanged, which then recomputes
				// textSize and lineSpacing from the progress values.
				font = Typeface.SANS_SERIF;
				textSize = DEFAULT_SIZE;
				lineSpacing = DEFAULT_LINESPACING;
				for (int i = 0; i < 3; i++) {
					fontbutton[i].setBackgroundResource(R.drawable.radio2);
					playbutton[i].setBackgroundResource(R.drawable.radio2);

				}
				fontbutton[DEFAULT_FONT].setBackgroundResource(R.drawable.radio1);
				playbutton[PLAYMODE_SELECT].setBackgroundResource(R.drawable.radio1);
				playMode = PLAYMODE_SELECT;
				fontId = DEFAULT_FONT;

				previous_font = DEFAULT_FONT;
				previous_play = PLAYMODE_SELECT;

				// 110 is DEFAULT_LINESPACING times 10, the inverse of lineSpacing = progress / 10.
				// The text-size value likewise inverts textSize = progress / 10 + 10.
				lineSpacingsb.setProgress(110);
				textSizesb.setProgress(DEFAULT_SIZE * 10 - 100);
				break;
			// Cancel leaves the stored values alone, and the next show reloads them through reSet.
			// Highlights are cleared for the same reason as on Back.
			case R.id.setting_cancel:
				dialog.cancel();
				for (int i = 0; i < 3; i++) {
					fontbutton[i].setBackgroundResource(R.drawable.radio2);
					playbutton[i].setBackgroundResource(R.drawable.radio2);

				}
				break;
		}
	}

	private void saveSetting() {
		// clear removes every key in the "Settings" store, and then the four current values are
		// written, so the store ends up holding only these keys. LyricList is notified only after
		// commit has written them.
		editor.clear();
		editor.putInt("font", fontId);
		editor.putInt("textSize", textSize);
		editor.putInt("lineSpacing", lineSpacing);
		editor.putInt("playMode", playMode);
		editor.commit();
		lyric.reSetting();
		dialog.dismiss();
	}

	private void setPlay(int target) {
		// previous_play must already be a valid index; reSet and the defaults button set it before
		// any click can reach here.
		playbutton[this.previous_play].setBackgroundResource(R.drawable.radio2);
		this.previous_play = target;
		playbutton[this.previous_play].setBackgroundResource(R.drawable.radio1);
		playMode = previous_play;
	}

	public void setFont(int target) {

		fontbutton[this.previous_font].setBackgroundResource(R.drawable.radio2);
		this.previous_font = target;
		fontbutton[this.previous_font].setBackgroundResource(R.drawable.radio1);
		fontId = target;
		// Only the font label's typeface is updated, as a preview of the choice.
		font = fonts[target];
		fonttv.setTypeface(font);
		fonttv.invalidate();

	}

	/**
	 * 恢复设置项
	 */
	public void reSet() {
		fontId = settings.getInt("font", DEFAULT_FONT);
		textSize = settings.getInt("textSize", DEFAULT_SIZE);
		lineSpacing = settings.getInt("lineSpacing", DEFAULT_LINESPACING);
		playMode = settings.getInt("playMode", PLAYMODE_SELECT);
		font = fonts[fontId];
		fontbutton[fontId].setBackgroundResource(R.drawable.radio1);
		previous_font = fontId;
		playbutton[playMode].setBackgroundResource(R.drawable.radio1);
		previous_play = playMode;
		// Max is set before setProgress because SeekBar clamps progress to the current max (100 by
		// default), which would turn line spacing 11 (progress 110) into 10.
		textSizesb.setMax(120);
		lineSpacingsb.setMax(180);
		// Example: textSize 17 gives progress 70, and onProgressChanged maps 70 back to 70 / 10 +
		// 10 = 17. A range of 0 to 120 allows sizes 10 to 22.
		textSizesb.setProgress((textSize - 10) * 10);
		// Line spacing 11 gives progress 110; with a max of 180 the spacing runs from 0 to 18.
		lineSpacingsb.setProgress(lineSpacing * 10);
		fonttv.setText("字体");
		sizetv.setTextSize(textSize);
		sizetv.setText("大小: " + textSize);
		sizetv.setHeight(30);
		lineSpacingtv.setText("行间距: " + lineSpacing);

	}

	public Typeface getFont() {
		return font;
	}

	public int getPlayMode() {
		return playMode;
	}

	public int getTextSize() {
		return this.textSize;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (seekBar == textSizesb) {
			// Integer division gives ten progress steps per unit of size: progress 0 to 9 yields
			// 10, and 115 yields 21.
			textSize = progress / 10 + 10; // 字号
			sizetv.setText("大小: " + textSize);
			sizetv.setTextSize(textSize);
			sizetv.invalidate();
		} else if (seekBar == lineSpacingsb) {
			// Progress 115 yields spacing 11.
			lineSpacing = progress / 10; // 行间距
			lineSpacingtv.setText("行间距: " + lineSpacing);
			lineSpacingtv.invalidate();
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
