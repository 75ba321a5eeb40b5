/*
 * Shows a series of help images one at a time in a frame inside its own layout. The previous and
 * next buttons move a page index, and showPage keeps that index within the image array's bounds.
 * The first image appears once the activity exists, and each move replaces the frame's image
 * fragment with a new one.
 */
package com.renverex.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverex.andronewsapp.R;

/**
 * Help pages: one HelpImageFragment at a time, with buttons to the previous and the next image.
 */
public class HelpPageFragment extends Fragment {

	public static final String TAG = HelpPageFragment.class.getCanonicalName();

	/**
	 * Drawable ids in page order; the array's length bounds the page index.
	 */
	private static final int[] HELP_IMAGES = { R.drawable.help1, R.drawable.help2, R.drawable.help3 };

	/**
	 * Current page. showPage changes it only for an index it accepts.
	 */
	private int mPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View helpView = inflater.inflate(R.layout.help_page_layout, container, false);
		helpView.findViewById(R.id.helpPreviousButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPage(mPage - 1);
			}
		});
		helpView.findViewById(R.id.helpNextButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPage(mPage + 1);
			}
		});
		return helpView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showPage(mPage);
	}

	/**
	 * A step past either end is ignored, so previous does nothing on page 0 and next does nothing
	 * on page 2. Calls made while detached from an activity are ignored too, because the replace
	 * needs that activity's fragment manager.
	 */
	private void showPage(int page) {
		if (page < 0 || page >= HELP_IMAGES.length || getActivity() == null)
			return;
		mPage = page;
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.helpImageFrame, new HelpImageFragment(HELP_IMAGES[page]), HelpImageFragment.TAG)
				.commit();
	}
}
