/*
 * Builds the left menu as a ViewPager whose two pages, a category list and a channel list, are
 * added by hand in onCreateView. The pages are reached later through a ViewHolder stored as the
 * root view's tag. Root categories are read from the local Categories database into a
 * cursor-backed list, and init starts a CategoriesFetch whose update callback re-reads them.
 * Tapping a category swaps the main content for a NewsCategoriesFragment built from that
 * category's id string, then tells each registered listener the tapped id. The home text swaps in
 * a HomePageFragment, and content swaps happen only under NewsActivity.
 */
package com.renverex.andronewsapp.slidingmenu;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.database.Categories;
import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.fragment.NewsCategoriesFragment;
import com.renverex.andronewsapp.struct.CategoryStruct;
import com.renverex.andronewsapp.sync.CategoriesFetch;

import java.util.ArrayList;

public class LeftMenuFragment extends Fragment {
	private final static String TAG = LeftMenuFragment.class
			.getCanonicalName();

	/**
	 * Created once per fragment instance, on the first onCreateView, and kept when the view is
	 * rebuilt.
	 */
	private Categories m_categoriesDB = null;
	private SimpleCursorAdapter m_cursorAdapter = null;

	private CategoriesFetch cf = null;

	/**
	 * Listeners are called in order of registration. The list allows duplicates, and remove drops
	 * only the first match.
	 */
	private ArrayList<NewsCategoriesListener> m_newsCategoriesListener = new ArrayList<NewsCategoriesListener>();

	public void addNewsCategoriesListener(NewsCategoriesListener listener) {
		m_newsCategoriesListener.add(listener);
	}

	public void removeNewsCategoriesListener(NewsCategoriesListener listener) {
		m_newsCategoriesListener.remove(listener);
	}

	public static interface NewsCategoriesListener {
		public void onCategoriesSelected(String parent_id);

		public void onCategoriesListUpdate(ArrayList<CategoryStruct> categories);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "THIS IS WHEN VIEW CREATED");
		
		if (m_categoriesDB == null) {
			m_categoriesDB = new Categories(getActivity()
					.getApplicationContext());
		}
		// Not attached to container: the fragment manager adds the returned view itself.
		View leftMenuView = inflater.inflate(R.layout.left_menu, container, false);
		// The holder is stored as the root view's tag so that refreshList can reach the lists
		// through getView().
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.leftMenuPager = (ViewPager) leftMenuView
				.findViewById(R.id.leftMenuBackupViewPager);

		// getView() is still null while onCreateView runs, so the new view is used here and in the
		// setTag below.
		View categoriesView = View.inflate(leftMenuView.getContext(),
				R.layout.categorylist_layout, null);
		// Pages are added straight to the pager as children at index 0 and 1 rather than supplied
		// through an adapter.
		viewHolder.leftMenuPager.addView(categoriesView, 0);
		viewHolder.leftMenuHomeText = (TextView) categoriesView
				.findViewById(R.id.categoriesHome);
		viewHolder.leftMenuHomeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// set the Above View
				Fragment newContent = new HomePageFragment();
				switchFragment(newContent, HomePageFragment.TAG);
			}
		});
		viewHolder.leftMenuCategoriesList = (ListView) categoriesView
				.findViewById(R.id.categoriesList);
		
		// Inflated against the root for its layout parameters but not attached; addView below
		// places it.
		View channelView = inflater.inflate(R.layout.channellist_layout,
				(ViewGroup) leftMenuView, false);
		viewHolder.leftMenuPager.addView(channelView, 1);
		viewHolder.leftMenuChannelList = (ListView) channelView
				.findViewById(R.id.channelList);
		
		// set the tag to the view's groups
		leftMenuView.setTag(viewHolder);
		
		init();
		return leftMenuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "THIS IS WHEN BEFORE ACTIVITY CREATED");
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "THIS IS WHEN AFTER ACTIVITY CREATED");
	}

	private void init() {
		cf = new CategoriesFetch(getActivity().getApplicationContext());
		cf.setOnDataUpdateListener(new CategoriesFetch.IDataUpdated() {

			@Override
			public void onDataUpdate(ArrayList<CategoryStruct> categories) {
				// The delivered list is not used; refreshList reads the rows again from the
				// database.
				refreshList();
			}

			@Override
			public void onDataNotUpdated() {
			}
		});
		cf.startRetract();
		refreshList();
	}

	/**
	 * The first call for a list view, a recreated one included, builds the adapter and the click
	 * handler; later calls only swap in a new cursor.
	 */
	protected void refreshList() {
		try {
			ViewHolder viewHolder = (ViewHolder) getView().getTag();
			m_categoriesDB.openCursor();
			Cursor cursor = m_categoriesDB.getCursorRootCategories();
			// The title column is bound to the row's title text view, one row per root category.
			String[] columns = new String[] { "title" };
			int[] to = new int[] { R.id.leftMenuItemTitle };
			// When the list already has an adapter, only the cursor is swapped, and changeCursor
			// closes the previous cursor.
			if (viewHolder.leftMenuCategoriesList.getAdapter() == null) {
				m_cursorAdapter = new SimpleCursorAdapter(
						getActivity().getApplicationContext(),
						R.layout.left_menu_item_list, cursor, columns, to,
						SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
				viewHolder.leftMenuCategoriesList
						.setAdapter(m_cursorAdapter);
				viewHolder.leftMenuCategoriesList.setScrollContainer(false);
				viewHolder.leftMenuCategoriesList
						.setOverScrollMode(View.OVER_SCROLL_NEVER);
				viewHolder.leftMenuCategoriesList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								// Reads the row at the tapped position from the adapter's current
								// cursor, so after changeCursor it sees the latest rows.
								Cursor c = m_cursorAdapter.getCursor();
								c.moveToPosition(position);
								Categories db = new Categories(
										getActivity()
												.getApplicationContext());
								// The tapped row's _id and the separator "-" produce the id string
								// handed to NewsCategoriesFragment.
								String childIds = db
										.getStringAllCategoriesIDDerived(
												c.getString(c
														.getColumnIndex("_id")),
												"-");

								// set the Above View
								Fragment newContent = new
								NewsCategoriesFragment(childIds);
								switchFragment(newContent,
								NewsCategoriesFragment.TAG);

								// Listeners hear of the tap only after the content switch has been
								// requested.
								for (NewsCategoriesListener listener : m_newsCategoriesListener) {
									listener.onCategoriesSelected(c.getString(c
											.getColumnIndex("_id")));
								}
							}

						});
			} else {
				((SimpleCursorAdapter) viewHolder.leftMenuCategoriesList
						.getAdapter()).changeCursor(cursor);
			}
		} catch (SQLException e) {
			// Both handlers log and return, leaving the list as it was.
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Does nothing when the fragment is detached or its host is not a NewsActivity.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NewsActivity) {
			NewsActivity ra = (NewsActivity) getActivity();
			ra.switchContent(fragment, tag, false);
		}
	}
	
	private static class ViewHolder {
		TextView leftMenuHomeText;
		ListView leftMenuCategoriesList;
		ListView leftMenuChannelList;
		TextView searchView;
		ViewPager leftMenuPager;
	}
}
