/*
 * Root FrameLayout that takes the system window insets itself and reports top and bottom values to
 * one InsetsListener, with left and right always 0. fitSystemWindows stores the new rect and
 * applies its difference from the stored one to the tracked values. Adding a child applies the
 * stored insets as a change from zero, and removing one applies the change back to zero. Its
 * LayoutParams carry drawLeft, drawTop and drawRight flags read from XML, each true unless set.
 */
package com.melvolio.launcher3d;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PermeateRootLayout extends FrameLayout implements ViewGroup.OnHierarchyChangeListener {
	public PermeateRootLayout(Context context) {
		super(context);
		initListener();
	}

	public PermeateRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListener();
	}

	public PermeateRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initListener();
	}

	public interface InsetsListener {
		/**
		 * Called with the current top and bottom insets
		 */

		void onInsetsChanged(int l, int t, int r, int b);
	}

	/**
	 * One listener only; setListener replaces it. It is called on every inset update, even when
	 * the values stay the same.
	 */
	InsetsListener listener;

	/**
	 * Last rect given to setInsets; it serves as the old value when the next insets arrive.
	 */
	protected Rect insets = new Rect();

	public static class LayoutParams extends FrameLayout.LayoutParams {
		boolean drawLeft = true, drawTop = true, drawRight = true;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Each attribute defaults to true.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PermeateRootLayout);
			drawLeft = a.getBoolean(R.styleable.PermeateRootLayout_drawLeft, true);
			drawTop = a.getBoolean(R.styleable.PermeateRootLayout_drawTop, true);
			drawRight = a.getBoolean(R.styleable.PermeateRootLayout_drawRight, true);
			a.recycle();
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams p) {
			super(p);
		}
	}

	private void initListener() {
		setOnHierarchyChangeListener(this);
	}

	/**
	 * Tracked values reported to the listener; these, not the rect, are what callers see.
	 */
	int insetTop = 0, insetBottom = 0;

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Returning true marks the insets as consumed here, so the children do not receive them.
		setInsets(insets);
		return true;
	}

	public void setInsets(Rect newInsets) {
		setFrameLayoutChildInsets(newInsets, insets);
		insets.set(newInsets);
	}

	/**
	 * Example: insetTop 0, old top 0 and new top 63 give 63. A later change to 80 leaves it at 63,
	 * because it is already positive.
	 */
	public void setFrameLayoutChildInsets(Rect newInsets, Rect oldInsets) {
		int oTop = insetTop;
		int oBottom = insetBottom;
		// An inset only takes the change while it is not positive
		if (oTop <= 0) {
			oTop += newInsets.top - oldInsets.top;
		}
		if (oBottom <= 0) {
			oBottom += newInsets.bottom - oldInsets.bottom;
		}
		insetTop = oTop;
		insetBottom = oBottom;

		if (listener != null) listener.onInsetsChanged(0, insetTop, 0, insetBottom);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// With insetTop still 0 and stored top 63, adding a child sets it to 63. Once it is
		// positive, removing a child leaves it unchanged.
		setFrameLayoutChildInsets(insets, new Rect());
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		setFrameLayoutChildInsets(new Rect(), insets);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Params of any other class fail this check, and the framework then converts them through
	 * generateLayoutParams(p), which wraps them with all three draw flags true.
	 */
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return wrapLayoutParams(p);
	}

	protected LayoutParams wrapLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public void setListener(InsetsListener listener) {
		this.listener = listener;
	}
}
