package com.hj.en_zcbd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * 图片工具：缩放图片，在封面上绘制数字
 */
public class ImgUtil {
	// 绘制封面数字的画笔，由 loadNumbers 按屏幕宽度准备
	private static Paint numberPaint;

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1),
				Math.max(height, 1), true);
	}

	/**
	 * There is no digit art, so the digits are drawn as text, sized for a screen this wide.
	 */
	public static void loadNumbers(Context context, int width, int height) {
		numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		numberPaint.setColor(Color.WHITE);
		numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
		numberPaint.setTextSize(width * 14f / 320);
	}

	// 从 x 开始绘制数字，数字顶端在 y，返回数字之后的 x
	public static int drawNum(int num, Canvas canvas, int x, int y) {
		String digits = String.valueOf(num);
		Rect bounds = new Rect();
		numberPaint.getTextBounds("0", 0, 1, bounds);// 各数字同一基线
		canvas.drawText(digits, x, y - bounds.top, numberPaint);
		return x + (int) numberPaint.measureText(digits);
	}

	public static void releaseImg() {
		numberPaint = null;
	}
}
