/*
 * Builds the right-hand sliding menu: a list of child categories read from the Categories store,
 * four clock labels, and account and feature entries. When the host activity is ready, it creates
 * the store and subscribes to the left menu, so that picking a category there reloads this list
 * through refreshList. It then fills the clocks once and wires the entries. Clicks on account
 * entries and list rows go through switchFragment, which hands the new fragment to a NewsActivity
 * host. The cursor adapter field is shared between refreshList and the row click handler.
 */
package com.renverex.andronewsapp.slidingmenu;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.renverex.andronewsapp.fragment.HelpPageFragment;
import com.renverex.andronewsapp.fragment.LogOutPageFragment;
import com.renverex.andronewsapp.fragment.NewsCategoriesFragment;
import com.renverex.andronewsapp.fragment.SettingsPageFragment;
import com.renverex.andronewsapp.struct.CategoryStruct;
import com.renverex.andronewsapp.utils.cTimeUtils;

import java.util.ArrayList;

public class RightMenuFragment extends Fragment {
	/**
	 * Created once per fragment instance in onActivityCreated and reused by every refreshList
	 * call.
	 */
	private Categories m_categoriesDB = null;
	/**
	 * Set only when the list view has no adapter yet; the row click handler reads its current
	 * cursor.
	 */
	private SimpleCursorAdapter m_cursorAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without attaching to the container, since the fragment manager adds the
		// returned view itself.
		View rlv = inflater.inflate(R.layout.right_menu, null);
		return rlv;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The null check keeps the existing store when onActivityCreated runs again on this same
		// fragment instance.
		if( m_categoriesDB==null ) m_categoriesDB = new Categories(this.getActivity().getApplicationContext());
		
		// Must come after the store exists, because the listener it registers calls refreshList,
		// which uses m_categoriesDB.
		init();
				
		// Each clock is written once here from a fixed GMT offset; nothing in this class updates
		// the text afterwards.
		String jktTime = cTimeUtils.getCurrentTime("GMT+7");
		String tkyTime = cTimeUtils.getCurrentTime("GMT+09");
		String lonTime = cTimeUtils.getCurrentTime("GMT+01");
		String nyTime = cTimeUtils.getCurrentTime("GMT-5");
		
		TextView clock1 =(TextView) getView().findViewById(R.id.clock1);
		clock1.setText(jktTime);
		TextView clock2 =(TextView) getView().findViewById(R.id.clock2);
		clock2.setText(tkyTime);
		TextView clock3 =(TextView) getView().findViewById(R.id.clock3);
		clock3.setText(lonTime);
		TextView clock4 =(TextView) getView().findViewById(R.id.clock4);
		clock4.setText(nyTime);
		
		TextView helpMenu = (TextView) getView().findViewById(R.id.leftMenuAccountHelp);
		helpMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment newContent = new HelpPageFragment();
				switchFragment(newContent, HelpPageFragment.TAG);
			}
		});

		TextView settingsMenu = (TextView) getView().findViewById(R.id.leftMenuAccountSettings);
		settingsMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment newContent = new SettingsPageFragment();
				switchFragment(newContent, SettingsPageFragment.TAG);
			}
		});
		
		TextView logoutMenu = (TextView) getView().findViewById(R.id.leftMenuAccountLogout);
		logoutMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment newContent = new LogOutPageFragment();
				switchFragment(newContent, LogOutPageFragment.TAG);
			}
		});
		
		TextView marketChartMenu = (TextView) getView().findViewById(R.id.rightMenuFeature1);
		marketChartMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		TextView marketStudiesMenu = (TextView) getView().findViewById(R.id.rightMenuFeature2);
		marketStudiesMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		TextView liveQuoteMenu = (TextView) getView().findViewById(R.id.rightMenuFeature3);
		liveQuoteMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	    // The first load shows the children of parent id "0"; later loads take the parent id sent
	    // by the left menu.
	    String parent_id = "0";
	    refreshList(parent_id);
	}
	
	private void init() {
		// Precondition: the left menu must already be added to the activity under the tag
		// LEFT_MENU_FRAG, since the result is used without a null check.
		LeftMenuFragment leftMenu = ((LeftMenuFragment)getActivity().getSupportFragmentManager().findFragmentByTag("LEFT_MENU_FRAG"));
		// Selecting categories on the left reloads this list with the chosen parent id; updates to
		// the left list are ignored here.
		leftMenu.addNewsCategoriesListener(new LeftMenuFragment.NewsCategoriesListener() {

			@Override
			public void onCategoriesSelected(String parent_id) {
				refreshList(parent_id);
			}

			@Override
			public void onCategoriesListUpdate(ArrayList<CategoryStruct> categories) {
			}
		});
	}
	
	/**
	 * The first call for a list view, a recreated one included, builds the adapter and click
	 * handler; later calls only swap in the new cursor, and changeCursor closes the previous one.
	 */
	protected void refreshList(String parId) {	
	    try {	    	 
	    	// openCursor is called on every refresh before the child query runs.
	    	m_categoriesDB.openCursor();
	    	Cursor cursor = m_categoriesDB.getCursorChildCategories(parId);
	    	
	    	// Only the title column is shown, bound to the row's title view; SimpleCursorAdapter
	    	// also needs the cursor to carry an _id column.
	    	String[] columns = new String[] {"title"};
	    	int[] to = new int[] {R.id.rightMenuItemTitle}; 
	    							
	    	ListView listView = (ListView)this.getView().findViewById(R.id.channelList);
	    	
	    	if(listView.getAdapter()==null){							
				m_cursorAdapter = new SimpleCursorAdapter(this.getActivity().getApplicationContext(),
						R.layout.right_menu_item_list, cursor, columns, to,
						SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
				listView.setAdapter(m_cursorAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Reading the adapter's cursor at click time, rather than the one captured
						// at creation, keeps clicks in step with later changeCursor swaps.
						Cursor c = m_cursorAdapter.getCursor();															
			    		c.moveToPosition(position);
			    		Categories db = new Categories(getActivity().getApplicationContext());
			    		// The clicked row's _id and the separator "-" yield a string of category
			    		// ids that the news fragment receives.
			    		String childIds = db.getStringAllCategoriesIDDerived(c.getString(c.getColumnIndex("_id")), "-");								    			
			    		NewsCategoriesFragment newContent = new NewsCategoriesFragment(childIds);
			    		switchFragment(newContent,newContent.getTag());
						
					}
				});
			}
			else{
				((SimpleCursorAdapter) listView.getAdapter()).changeCursor(cursor);
			}	    	
	    	
	    }
	    catch (SQLException e) {
	    	// Both handlers only log, so a failed query leaves the list showing its previous rows.
	    	Log.e(this.getClass().getName(), e.getMessage());
	    }
	    catch(Exception e){
			Log.e(this.getClass().getName(), e.getMessage());
		} 
}
	private void switchFragment(Fragment fragment, String tag) {
		// Does nothing when detached, or when the host is any activity other than NewsActivity.
		if (getActivity() == null) {
			return;
		} else if (getActivity() instanceof NewsActivity) {
			NewsActivity ra = (NewsActivity) getActivity();
			ra.switchContent(fragment, tag, false);
		}
	}
}
