/*
 * Loads six slide and open/close animations from the app's resources into public static fields,
 * which stay null until load() has been called with a context.
 */
package com.hj.en_zcbd.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.hj.en_zcbd.R;

/**
 * 加载界面切换和按钮出现、消失的动画
 */
public class AnimationLoader {
	/**
	 * All callers share these; calling load() again replaces all six with newly loaded instances.
	 */
	public static Animation leftin, leftout, rightin, rightout, inAnim, outAnim;

	public static void load(Context context) {
		leftin = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		leftout = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		rightin = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		rightout = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
		inAnim = AnimationUtils.loadAnimation(context, R.anim.open);
		outAnim = AnimationUtils.loadAnimation(context, R.anim.close);
	}
}
