/*
 * Opens or closes a view by moving its bottom margin. The constructor picks the direction once,
 * from the view's state. A visible view whose margin is 0 closes toward minus its height, and any
 * other view opens toward 0. The view's layout params must be LinearLayout params, or the cast in
 * the constructor throws.
 */
package com.dorvaza.xtremetorrentfinder.util.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a row's toolbar open by animating its bottom margin from its hidden value to 0, or
 * closed again when the toolbar is already open.
 */
public class ExpandAnimation extends Animation {

	private final View mAnimatedView;
	private final LinearLayout.LayoutParams mLayoutParams;
	private final int mMarginStart;
	private final int mMarginEnd;
	private final boolean mHideAtEnd;
	private boolean mEnded;

	public ExpandAnimation(View pView, int pDuration) {
		setDuration(pDuration);
		mAnimatedView = pView;
		mLayoutParams = (LinearLayout.LayoutParams) pView.getLayoutParams();
		// A 120 px view that is visible with margin 0 animates from 0 to -120 and is then hidden;
		// a GONE view at -120 animates from -120 to 0.
		mHideAtEnd = pView.getVisibility() == View.VISIBLE && mLayoutParams.bottomMargin == 0;
		mMarginStart = mLayoutParams.bottomMargin;
		mMarginEnd = mHideAtEnd ? -pView.getHeight() : 0;
		// Made visible first so that a closed, GONE view can be seen while it opens.
		pView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mEnded) {
			mEnded = true;
			mLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();
			if (mHideAtEnd) {
				mAnimatedView.setVisibility(View.GONE);
			}
		}
	}
}
