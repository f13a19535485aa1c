/*
 * Lays its children side by side and pages between them by horizontal dragging.
 * onInterceptTouchEvent decides when a drag belongs to this view. onTouchEvent then scrolls with
 * the finger, and on release it picks a target screen from the velocity or the position;
 * snapToScreen animates there through the Scroller, and computeScroll drives that animation. The
 * screen index is read from the Const.DOWNLOAD_SETTING preferences at construction, applied in
 * onMeasure, and written back only by saveCurrentScreen. snapToScreen notifies the registered
 * listener when the index changes.
 */
package com.hj.en_zcbd.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.LogUtil;

public class WorkSpace extends ViewGroup
{
	/**
	 * 滚动了多少度
	 */
	private int currentDegree = 0;
	/**
	 * 每滚动一个像素对应的度数
	 */
	private int degreeOffset = 5;

	/**
	 * Set once an intercepted drag passes 100 px and cleared on up or cancel; while it is set,
	 * dispatchDraw draws the children itself instead of using the default.
	 */
	private boolean move = false;

	private static final String TAG = "WorkSpace.java";

	private Scroller mScroller;

	private SharedPreferences settings;

	private SharedPreferences.Editor editor;

	private VelocityTracker mVelocityTracker;

	/** 当前屏幕 */
	private int mCurScreen;

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;

	/** 当前的View手势 */
	private int mTouchState = TOUCH_STATE_REST;

	/** x轴 */
	private float mLastMotionX;

	/** 切屏的最小速度 */
	private static final int SNAP_VELOCITY = 600;

	/** 触摸最小距离 */
	private int mTouchSlop;

	/** 屏幕切换监听 */
	private OnWorkSpaceChanged changedListener;

	public WorkSpace(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		settings = context.getSharedPreferences(Const.DOWNLOAD_SETTING,
				Context.MODE_PRIVATE);
		editor = settings.edit();
		mScroller = new Scroller(context);

		// Restored screen index; onMeasure scrolls to it once the width is known.
		mCurScreen = settings.getInt("screen", 0);

		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Visible children are placed left to right at their measured widths, with GONE ones
		// skipped. With full-width children, screen n starts at x = n × width, which the scroll
		// and snap math rely on.
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE)
			{
				final int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0, childLeft + childWidth,
						childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (!move)
		{
			super.dispatchDraw(canvas);
		} else
		{
			final int screenCount = getChildCount();
			long drawingTime = getDrawingTime() * 3;
			for (int i = 0; i < screenCount; i++)
			{
				drawChild(canvas, getChildAt(i), drawingTime);

			}
		}
	}

	public void saveCurrentScreen()
	{
		// Remove and put happen in the same edit, and commit writes them synchronously.
		editor.remove("screen");
		editor.putInt("screen", mCurScreen);
		editor.commit();
	}

	/**
	 * 转屏效果
	 * 
	 * @param canvas
	 * @param i
	 * @param drawingTime
	 */
	protected void drawScreen(Canvas canvas, int i, long drawingTime)
	{
		// Only a screen that overlaps the visible span from scrollX to scrollX + width is drawn.
		int width = getWidth();
		int left = i * width;
		int scrollX = getScrollX();
		if (left <= scrollX + width && left + width >= scrollX)
		{
			View child = this.getChildAt(i);
			// currentDegree is scrollX × degreeOffset, and each screen is offset by 90°. With
			// scrollX 10, screen 0 gets 50° and screen 1 gets −40°. A screen more than 90° away is
			// skipped.
			float degrees = currentDegree - i * 90;
			if (degrees > 90 || degrees < -90)
			{
				return;
			}
			float centerX = child.getWidth();
			float centerY = this.getHeight() / 2;
			Camera camera = new Camera();
			Matrix matrix = new Matrix();
			canvas.save();
			camera.save();
			camera.rotateY(-degrees);
			camera.getMatrix(matrix);
			camera.restore();
			// Translating by minus the centre before the rotation and back afterwards makes the Y
			// rotation pivot on the point at the child's width and half this view's height.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
			canvas.concat(matrix);
			drawChild(canvas, child, drawingTime);
			child.setBackgroundColor(Color.TRANSPARENT);
			canvas.restore();

		}
	}

	public void scrollTo(int x, int y)
	{
		// Does nothing when the position is unchanged; otherwise it keeps currentDegree in step
		// with the new x.
		if (getScrollX() != x || getScrollY() != y)
		{
			int oldX = getScrollX();
			int oldY = getScrollY();

			super.scrollTo(x, y);
			currentDegree = x * degreeOffset;
			onScrollChanged(x, y, oldX, oldY);
			invalidate();
		}
	}

	/**
	 * @see android.view.View#measure(int, int)
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// This runs on every measure pass, so the view jumps to mCurScreen each time, which also
		// applies the restored screen on the first layout.
		int toX = width * mCurScreen;
		scrollTo(toX, 0);
	}

	/**
	 * 滚动
	 */
	public void snapToDestination()
	{
		final int screenWidth = getWidth();
		// Adding half a width rounds to the nearest screen. With width 480, scrollX 250 gives (250
		// + 240) / 480 = 1, and scrollX 230 gives 0.
		final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
		snapToScreen(destScreen);
	}

	/**
	 * 转屏
	 * 
	 * @param whichScreen
	 */
	public void snapToScreen(int whichScreen)
	{
		// Clamping makes a target past either end settle on the first or last screen.
		whichScreen = Math.max(0,
				Math.min(whichScreen, getChildCount() - 1));

		if (getScrollX() != (whichScreen * getWidth()))
		{
			final int delta = whichScreen * getWidth() - getScrollX();
			// The duration is 2 ms per pixel, so a full 480 px page takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			// mCurScreen changes now, before the animation ends. The listener fires only when the
			// index actually changes.
			if (mCurScreen != whichScreen && changedListener != null)
			{
				changedListener.onChanged(whichScreen);
			}
			mCurScreen = whichScreen;
			invalidate();
		}
	}

	public void setOnWorkSpaceChangedListener(
			OnWorkSpaceChanged _changedListener)
	{
		changedListener = _changedListener;
	}

	public void setToScreen(int _whichScreen)
	{
		// Jumps at once, with no animation and no listener call.
		_whichScreen = Math.max(0,
				Math.min(_whichScreen, getChildCount() - 1));
		mCurScreen = _whichScreen;
		scrollTo(_whichScreen * getWidth(), 0);
	}

	public int getCurScreen()
	{
		return mCurScreen;
	}

	/**
	 * 滚动未完成时持续更新位置
	 */
	public void computeScroll()
	{
		// Each frame moves to the Scroller's current position and requests another frame, until
		// the animation finishes.
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * 滚动处理都在这
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		// The tracker is recycled on ACTION_UP and ACTION_CANCEL, and obtained again on the next event.
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				LogUtil.e(TAG, "event down!");
				// A touch during an animation stops it where it is, so the drag continues from
				// that position.
				if (!mScroller.isFinished())
				{
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				break;

			case MotionEvent.ACTION_MOVE:

				// A finger moving left gives a positive delta, which scrolls toward later screens.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollBy(deltaX, 0);
				break;

			case MotionEvent.ACTION_UP:
				LogUtil.e(TAG, "event : up");
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Velocity is in pixels per second. A positive value means the finger moved right,
				// which pages back to the previous screen; a slow release, or a fling at either
				// end, falls through to the nearest screen.
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();
				LogUtil.e(TAG, "velocityX:" + velocityX);
				if (velocityX > SNAP_VELOCITY && mCurScreen > 0)
				{
					LogUtil.e(TAG, "snap left");
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY
						&& mCurScreen < getChildCount() - 1)
				{
					LogUtil.e(TAG, "snap right");
					snapToScreen(mCurScreen + 1);
				} else
				{
					snapToDestination();
				}
				if (mVelocityTracker != null)
				{
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				mTouchState = TOUCH_STATE_REST;
				move = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag settles on the nearest screen, as a slow release does.
				snapToDestination();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mTouchState = TOUCH_STATE_REST;
				move = false;
				break;
		}

		return true;
	}

	/**
	 * Invalidates each child so that it redraws.
	 */
	public void inv()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).invalidate();
		}
	}

	private float startX;

	/**
	 * 滑动判断
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		// Once a scroll is under way, every move is intercepted without further checks.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST))
		{
			return true;
		}
		final float x = ev.getX();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				// A touch that lands while the Scroller is still running is taken over at once.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
						: TOUCH_STATE_SCROLLING;
				startX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves within 100 px of the down point stay with the children. Past that,
				// mLastMotionX still holds the down position, so xDiff is the total distance, and
				// the drag is intercepted once it exceeds the touch slop. Setting move switches
				// dispatchDraw to its other path.
				if (!(Math.abs(ev.getX() - startX) < 100f))
				{
					final int xDiff = (int) Math.abs(mLastMotionX - x);
					if (xDiff > mTouchSlop)
					{
						mTouchState = TOUCH_STATE_SCROLLING;
					}
					move = true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				move = false;
				mTouchState = TOUCH_STATE_REST;
				break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	public interface OnWorkSpaceChanged
	{
		public void onChanged(int page);
	}

}
