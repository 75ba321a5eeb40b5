/*
 * Inflates a fixed log-out layout into the content area; it attaches no listeners and keeps no
 * state of its own.
 */
package com.renverex.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverex.andronewsapp.R;

/**
 * Plain page that the older right menu opens on Log Out.
 */
public class LogOutPageFragment extends Fragment {

	public static final String TAG = LogOutPageFragment.class.getCanonicalName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.logout_page_layout, container, false);
	}
}
