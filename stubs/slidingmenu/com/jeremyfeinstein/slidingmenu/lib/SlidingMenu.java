/*
 * Stand-in for the SlidingMenu library, which no registry serves. It holds only the members that
 * the app calls: a frame that shows the content, the left menu or the right menu, one at a time,
 * without sliding, shadows or fading.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private final FrameLayout mContent;
	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
		mContent = addFrame();
		mMenu = addFrame();
		mSecondaryMenu = addFrame();
		showContent();
	}

	private FrameLayout addFrame() {
		FrameLayout frame = new FrameLayout(getContext());
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return frame;
	}

	private static void inflateInto(FrameLayout frame, int layoutResId) {
		frame.removeAllViews();
		LayoutInflater.from(frame.getContext()).inflate(layoutResId, frame, true);
	}

	public void setContent(int layoutResId) {
		inflateInto(mContent, layoutResId);
	}

	public void setMenu(int layoutResId) {
		inflateInto(mMenu, layoutResId);
	}

	public void setSecondaryMenu(int layoutResId) {
		inflateInto(mSecondaryMenu, layoutResId);
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void showContent() {
		show(mContent);
	}

	public void showMenu() {
		show(mMenu);
	}

	public void showSecondaryMenu() {
		show(mSecondaryMenu);
	}

	public boolean isMenuShowing() {
		return mContent.getVisibility() != View.VISIBLE;
	}

	private void show(View shown) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(getChildAt(i) == shown ? View.VISIBLE : View.GONE);
		}
	}
}
