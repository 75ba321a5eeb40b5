/*
 * Holds the page whose fetch failed, set by NewsActivity.switchContent before this fragment is
 * shown, and offers a button that hands that page back to switchContent. When no page was stored,
 * the home page is loaded instead.
 */
package com.renverex.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;

/**
 * Shown in place of a page whose fetch failed; trying again puts that page back, which loads
 * itself once more.
 */
public class ReloadFragment extends Fragment {

	public static final String TAG = ReloadFragment.class.getCanonicalName();

	/**
	 * Null until setFailedContent is called, or when it was given null; the button then falls back
	 * to HomePageFragment.
	 */
	private Fragment mFailedContent = null;
	private String mFailedTag = null;

	public void setFailedContent(Fragment failedContent, String failedTag) {
		mFailedContent = failedContent;
		mFailedTag = failedTag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View reloadView = inflater.inflate(R.layout.reload_layout, container, false);
		reloadView.findViewById(R.id.reloadButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof NewsActivity) {
					// The page and its tag are chosen together, so a restored page keeps the tag
					// it was shown under.
					Fragment content = mFailedContent != null ? mFailedContent : new HomePageFragment();
					String tag = mFailedContent != null ? mFailedTag : HomePageFragment.TAG;
					((NewsActivity) getActivity()).switchContent(content, tag, false);
				}
			}
		});
		return reloadView;
	}
}
