/*
 * Builds a StateListDrawable for a button from two drawable resources: the second shows while the
 * button is pressed and enabled, the first in every other state.
 */
package com.hj.en_zcbd.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonSelector {

	/**
	 * 设置按键状态
	 * 
	 * @param btn_normal
	 *            正常状态图片
	 * @param btn_delay
	 *            延时抬起图片
	 */
	public static StateListDrawable getDrawable(Context mContext, int btn_normal,
			int btn_delay) {
		StateListDrawable states = new StateListDrawable();
		Drawable normal = mContext.getResources().getDrawable(btn_normal);
		Drawable delay = mContext.getResources().getDrawable(btn_delay);
		states.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, delay);

		states.addState(new int[] { android.R.attr.state_enabled }, normal);

		// The empty state set matches any state, so it has to stay last, because the first
		// matching entry wins.
		states.addState(new int[] {}, normal);
		return states;
	}
}
