/*
 * Hosts a two-page ViewPager in the left menu: page 0 is the shared CategoryFragment instance and
 * page 1 is the shared ChannelFragment instance. The adapter built in onActivityCreated registers
 * a listener on each shared fragment. Picking a category whose parent id is not "0" turns to page
 * 1 and reloads the channel list for that id, and going back from the channels turns to page 0.
 * onDestroyView unregisters both listeners. The view from onCreateView must exist before
 * onActivityCreated looks up the pager.
 */
package com.renverex.andronewsapp.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.fragment.CategoryFragment;
import com.renverex.andronewsapp.fragment.ChannelFragment;
import com.renverex.andronewsapp.struct.CategoryStruct;

import java.util.ArrayList;

public class LeftMenuBackupFragment extends Fragment {

	private static final String TAG = LeftMenuBackupFragment.class
			.getCanonicalName();

	/**
	 * The inflated view; it is detached from its old parent before a new one is inflated.
	 */
	private View leftMenuView = null;

	private ViewPager mPager;
	private ViewPagerAdapter mPagerAdapter;

	public LeftMenuBackupFragment() {
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
	}

	public ViewPagerAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	public void setViewPagerAdapter(ViewPagerAdapter pagerAdapter) {
		mPagerAdapter = pagerAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (leftMenuView != null) {
			ViewGroup parent = (ViewGroup) leftMenuView.getParent();
			if (parent != null)
				parent.removeView(leftMenuView);
		}
		// If inflation fails the error is only logged, and the previous view, possibly null, is
		// returned.
		try {
			leftMenuView = inflater.inflate(
					R.layout.left_menu_backup_viewpager, container, false);
		} catch (InflateException ie) {
			Log.e(TAG, ie.getMessage());
		}
		return leftMenuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Relies on leftMenuView from onCreateView. The adapter uses the activity's fragment
		// manager, so its pages belong to the activity rather than to this fragment.
		mPager = (ViewPager) leftMenuView
				.findViewById(R.id.leftMenuBackupViewPager);
		mPagerAdapter = new ViewPagerAdapter(getActivity()
				.getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The shared menus drop the listeners of this view's adapter, which would drive a stale
		// pager.
		CategoryFragment.getInstance().removeNewsCategoriesListener(mPagerAdapter.mCategoriesListener);
		ChannelFragment.getInstance().removeNewsChannelListener(mPagerAdapter.mChannelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Since getItemPosition always answers POSITION_NONE, this makes the pager drop and
		// rebuild every page.
		mPager.getAdapter().notifyDataSetChanged();
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Pages in display order; a position passed to getItem indexes this list directly.
		 */
		private ArrayList<Fragment> mFragments = null;
		private CategoryFragment.NewsCategoriesListener mCategoriesListener;
		private ChannelFragment.NewsChannelListener mChannelListener;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);

			mFragments = new ArrayList<Fragment>();

			mFragments.add(CategoryFragment.getInstance());

			// Each new adapter adds its listener to the shared instance; onDestroyView removes it.
			CategoryFragment.getInstance().addNewsCategoriesListener(
					mCategoriesListener = new CategoryFragment.NewsCategoriesListener() {

						@Override
						public void onCategoriesSelected(String parent_id) {
							// A parent id of "0" is ignored. Any other id moves the pager to the
							// channel page before that page reloads with the new parent id.
							if (!"0".equals(parent_id)) {
								mPager.setCurrentItem(1);
								ChannelFragment.getInstance().setmParentId(
										parent_id);
								ChannelFragment.getInstance().refreshList();
							}
						}

						@Override
						public void onCategoriesListUpdate(
								ArrayList<CategoryStruct> categories) {
							// not using this
						}
					});

			mFragments.add(ChannelFragment.getInstance());
			ChannelFragment.getInstance().addNewsChannelListener(
					mChannelListener = new ChannelFragment.NewsChannelListener() {

						@Override
						public void onBackToCategoriesSelected() {
							mPager.setCurrentItem(0);
						}
					});

		}

		/**
		 * Changes to the list reach the pager only after notifyDataSetChanged is called on this
		 * adapter.
		 */
		public void addFragmentItem(Fragment object) {
			mFragments.add(object);
		}

		public boolean deleteFragmentItem(Fragment object) {
			return mFragments.remove(object);
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}

		public void setFragments(ArrayList<Fragment> fragments) {
			mFragments = fragments;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		/**
		 * POSITION_NONE for every page tells the pager that no page keeps its place, so a data
		 * change recreates all of them.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

}
