/*
 * Second-level menu fragment that lists the child categories of the category picked in
 * CategoryFragment. It registers a listener on the shared CategoryFragment, and each selection
 * stores the parent id and reloads the list on the UI thread. Tapping a child builds the
 * dash-joined id string of that child and its direct children, stores the whole string as the
 * current category, and asks NewsActivity to show a NewsCategoriesFragment. The back button only
 * notifies the NewsChannelListener listeners.
 */
package com.renverex.andronewsapp.fragment;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.database.AndroNewsDBHelper;
import com.renverex.andronewsapp.database.Categories;
import com.renverex.andronewsapp.struct.CategoryStruct;
import com.renverex.andronewsapp.struct.GlobalVariable;

import java.util.ArrayList;

public class ChannelFragment extends Fragment  {
	private static final String TAG = ChannelFragment.class.getCanonicalName();
	
	/**
	 * Static handle to the latest constructed instance; getInstance returns it to callers that
	 * register channel listeners.
	 */
	private static ChannelFragment mInstance = null;
	
	private View channelView = null;
	private ListView myChannelListView = null;
	private Categories m_categoriesDB = null;
	private SimpleCursorAdapter m_cursorAdapter = null;
	
	/**
	 * Parent id whose children are listed. It starts as "0" and is replaced by each
	 * onCategoriesSelected call, where "0" marks a chosen category with no children.
	 */
	private String mParentId = "0";
	
	private ArrayList<NewsChannelListener> m_newsChannelListener = new ArrayList<NewsChannelListener>();
	/**
	 * Kept so that onDestroyView removes exactly the object it registered.
	 */
	private CategoryFragment.NewsCategoriesListener m_categoriesListener = null;
	
	/**
	 * The fragment manager recreates the menu's fragment with this constructor when the activity is
	 * restored; the newest one is the shared instance, the one that the menu shows.
	 */
	public ChannelFragment() {
		mInstance = this;
	}
	
	public static ChannelFragment getInstance()
	{
		if(mInstance==null) {
			mInstance = new ChannelFragment();
		}
		return mInstance;
	}
	
	public String getmParentId() {
		return mParentId;
	}

	public void setmParentId(String mParentId) {
		this.mParentId = mParentId;
	}	
	
	public void addNewsChannelListener(NewsChannelListener listener){
		m_newsChannelListener.add(listener);
	}
	
	public void removeNewsChannelListener(NewsChannelListener listener){
		m_newsChannelListener.remove(listener);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
                             Bundle savedInstanceState) {
    	// If the inflation below throws, this cached view is returned again, so it is first
    	// detached from its old parent so it can be added anew.
    	if(channelView != null)  
        {  
    		ViewGroup parent = (ViewGroup) channelView.getParent();  
            if(parent != null)  
                 parent.removeView(channelView);
        }  
    	
    	try  
        {  
    		channelView = inflater.inflate(R.layout.left_menu_backup_channel, container, false); 
        }  
        catch(InflateException e)  
        {  
        	Log.e(TAG, e.getMessage());
        }

    	return channelView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Created once the activity exists and kept across view recreations.
        if(m_categoriesDB == null)
        	m_categoriesDB = new Categories(this.getActivity().getApplicationContext());
 
        
        Button backButton = (Button) channelView.findViewById(R.id.leftMenuBackupChannelBack);
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only notifies listeners; this fragment changes neither its list nor its
				// parent id.
				for(NewsChannelListener listener:m_newsChannelListener)
      				listener.onBackToCategoriesSelected();

			}
        	
        });
        
        init();
    }

    private void init()
    {
    	// Registers on the shared CategoryFragment; onDestroyView removes the listener again, so one
    	// is registered while this fragment has a view.
    	CategoryFragment cf = CategoryFragment.getInstance();
    	cf.addNewsCategoriesListener(m_categoriesListener = new CategoryFragment.NewsCategoriesListener() {

			@Override
			public void onCategoriesListUpdate(ArrayList<CategoryStruct> categories) {
			}

			@Override
			public void onCategoriesSelected(String parent_id) {
				// The id is stored before the attached check, so even a detached fragment lists
				// the new parent's children on its next refresh.
				mParentId = parent_id;
				// A fragment detached when a category is selected has no list to refresh.
				if (ChannelFragment.this.getActivity() == null)
					return;
				ChannelFragment.this.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshList();
					}
				});
			}
			
		});
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	CategoryFragment.getInstance().removeNewsCategoriesListener(m_categoriesListener);
    }
    
    public void refreshList() {
    	try
    	{
    		m_categoriesDB.openCursor();
    		// Selects rows whose parent_id equals mParentId, ordered by id; with "0" this matches
    		// rows left at the column default.
    		Cursor cursor = m_categoriesDB.getCursorChildCategories(mParentId);
    		String[] columns = new String[] {AndroNewsDBHelper.COLUMN_CATEGORIES_TITLE};
			int[] to = new int[] {R.id.rightMenuItemTitle};
			// Looked up from the current view on each refresh, so a recreated view receives the
			// new adapter.
			myChannelListView = (ListView)ChannelFragment.this.getView().findViewById(R.id.leftMenuBackupChannelList);
			// The previous adapter's cursor is closed before a new adapter takes its place.
			if (m_cursorAdapter != null)
				m_cursorAdapter.changeCursor(null);
			m_cursorAdapter = new SimpleCursorAdapter(this.getActivity().getApplicationContext(), R.layout.right_menu_item_list, cursor, columns, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			myChannelListView.setAdapter(m_cursorAdapter);
	    	myChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Cursor cursor = m_cursorAdapter.getCursor();
					cursor.moveToPosition(position);
					Categories db = new Categories(ChannelFragment.this.getActivity().getApplicationContext());
					String parid = cursor.getString(cursor.getColumnIndex(AndroNewsDBHelper.COLUMN_CATEGORIES_ID));
					// Example: tapping child 7 whose own children are 12 and 13 yields "7-12-13";
					// a child with no children yields "7".
					final String childIds = db.getStringAllCategoriesIDDerived(parid, "-");
					// Unlike CategoryFragment, this stores the whole joined string as the current
					// category id, not just its first part.
					GlobalVariable.getInstance().setCurrentCategoriesId(childIds);
                    Fragment newContent = new NewsCategoriesFragment(childIds);
                    // The two-argument switchFragment always passes false for subcategories, so
                    // opening a channel never signals a further menu level.
                    switchFragment(newContent,NewsCategoriesFragment.TAG);
				}
	    		
	    	});
    	}
    	catch(SQLException sqle) {
    		// Errors while querying or binding the list are logged and not rethrown.
    		Log.e(this.getClass().getName(), sqle.getMessage());
    	}catch(Exception e) {
    		Log.e(this.getClass().getName(), e.getMessage());
    	}
    }
    
	private void switchFragment(Fragment fragment, String tag) {
	    // Silently skipped when the fragment is detached or the host is not a NewsActivity.
	    if (getActivity() == null)
	        return;
	     
	    if (getActivity() instanceof NewsActivity) {
	        NewsActivity ra = (NewsActivity) getActivity();
	        ra.switchContent(fragment, tag,false);
	    }
	    
	}

	/**
	 * Implemented by whoever must return the menu from channels to the category list when back is
	 * tapped.
	 */
	public interface NewsChannelListener
	{
		public void onBackToCategoriesSelected();
	}

}
