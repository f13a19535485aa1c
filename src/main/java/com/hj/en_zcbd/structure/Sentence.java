/*
 * Pairs two TextViews for one sentence, the original and its translation, each coloured from
 * resources, sharing one typeface and added to a parent together.
 */
package com.hj.en_zcbd.structure;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.en_zcbd.R;

/**
 * 记录一个句子，包括原文和翻译的组件
 */
public class Sentence {
	private TextView tv_original,tv_translation;
	public Sentence(Context context) {
		tv_original=new TextView(context);
		tv_translation=new TextView(context);
		tv_original.setTextColor(context.getResources().getColor(R.color.textcolor));
		tv_translation.setTextColor(context.getResources().getColor(R.color.green_classic));
	}
	
	/*
	 * 以下为设置原文和翻译的内容
	 */
	public void setOriginal(String text) {
		tv_original.setText(text);
	}
	public void setTranslation(String text) {
		tv_translation.setText(text);
	}
	public void setTypeface(Typeface tf) {
		tv_original.setTypeface(tf);
		tv_translation.setTypeface(tf);
	}
	/**
	 * Adds the original first and then the translation, each with its own layout params, so the
	 * translation follows the original in the parent's child order.
	 */
	public void setFather(ViewGroup father,ViewGroup.LayoutParams lp1,ViewGroup.LayoutParams lp2) {
		father.addView(tv_original,lp1);
		father.addView(tv_translation,lp2);
	}

	public TextView getTv_original() {
		return tv_original;
	}

	public TextView getTv_translation() {
		return tv_translation;
	}

}
