/*
 * Left-menu fragment that lists the root categories from the local database and offers search, a
 * home link and category selection. Once the activity is created it starts a CategoriesFetch: each
 * successful update reloads the list on the UI thread, and each failure schedules another fetch.
 * Tapping a category does four things: it builds a dash-joined string of that id and its direct
 * children, records the first id as current, asks NewsActivity to show a NewsCategoriesFragment,
 * and tells listeners which parent id to list, or "0" for a leaf.
 */
package com.renverex.andronewsapp.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.database.AndroNewsDBHelper;
import com.renverex.andronewsapp.database.Categories;
import com.renverex.andronewsapp.struct.CategoryStruct;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.andronewsapp.sync.CategoriesFetch;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

	public static final String TAG = CategoryFragment.class.getCanonicalName();
	/** How long a failed fetch waits before it runs again, in milliseconds. */
	private static final int RETRY_DELAY = 5000;
	/**
	 * Static reference to the most recently constructed fragment; getInstance returns it, so other
	 * fragments register listeners on the same object.
	 */
	private static CategoryFragment mInstance = null;
	
	private View categoryView = null;
	private ListView myCategoriesListView = null;
	/**
	 * Created once with the application context and reused when the view is recreated, so
	 * openCursor keeps a single database open.
	 */
	private Categories m_categoriesDB = null;
	private SimpleCursorAdapter m_cursorAdapter = null;
	
	private CategoriesFetch cf = null;
	
	/**
	 * Notified in registration order on each category tap; add does not check for duplicates.
	 */
	private ArrayList<NewsCategoriesListener> m_newsCategoriesListener = new ArrayList<NewsCategoriesListener>();
	
	/**
	 * The fragment manager recreates the menu's fragment with this constructor when the activity is
	 * restored; the newest one is the shared instance, the one that the menu shows.
	 */
	public CategoryFragment() {
		mInstance = this;
	}
	
	public static CategoryFragment getInstance()
	{
		// Builds a fragment only when none exists; the constructor itself updates mInstance, so
		// the result is the newest one built.
		if(mInstance==null) {
			mInstance = new CategoryFragment();
		}
		return mInstance;
	}
	
	public void addNewsCategoriesListener(NewsCategoriesListener listener){
		m_newsCategoriesListener.add(listener);
	}
	
	public void removeNewsCategoriesListener(NewsCategoriesListener listener){
		m_newsCategoriesListener.remove(listener);
	}
	
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
                             Bundle savedInstanceState) {  
    
    	// Detach the previously created view from its old parent before reuse
    	if(categoryView != null)  
        {  
            ViewGroup parent = (ViewGroup) categoryView.getParent();  
            if(parent != null)  
                 parent.removeView(categoryView);  
        }  
    	
    	try  
           {  
    		// A fresh view replaces the cached one; if inflation throws, the old view, or null, is
    		// returned instead.
    		categoryView = inflater.inflate(R.layout.left_menu_backup_category, container, false); 
           }  
           catch(InflateException e)  
           {  
        	Log.e(TAG, e.getMessage());
           } 
    	
    	if(m_categoriesDB == null)
    		m_categoriesDB = new Categories(this.getActivity().getApplicationContext());
    	
    	
        return categoryView;
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any result from a started activity reloads the root list, whatever the request or result
    	// code.
    	refreshList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The EditText is final so that the key listener can read its current text when Enter is
        // pressed.
        final EditText search = (EditText) categoryView.findViewById(R.id.leftMenuBackupSearchEditText);
        search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
			    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			        (keyCode == KeyEvent.KEYCODE_ENTER)) {
			      // Perform action on key press
			    	Fragment newContent = new NewsSearchFragment();
					String checkString = search.getText().toString();
					((NewsSearchFragment) newContent).setTitle(checkString);
					// Opens NewsSearchFragment titled with the typed text; returning true consumes
					// the Enter key-down.
					switchFragment(newContent, NewsSearchFragment.TAG, false);
			      return true;
			    }
			    // Other keys, and the Enter key-up, return false and fall through to default
			    // handling.
			    return false;
			}
        	
        });
        
        //Left Menu Home View and button
        TextView leftMenuHomeText = (TextView) categoryView.findViewById(R.id.leftMenuBackupCategoriesHome);
        leftMenuHomeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment newContent = new HomePageFragment();
                switchFragment(newContent, HomePageFragment.TAG, false);
			}
		});
        
        myCategoriesListView = (ListView) categoryView.findViewById(R.id.leftMenuBackupCategoriesList);
        // init runs after the list view is found, because the refreshList it triggers sets that
        // view's adapter.
        init();
    }

    private void init()
    {
    	// Kept in a field so that the delayed retry runnable restarts this same fetcher.
    	cf = new CategoriesFetch(this.getActivity().getApplicationContext());
    	cf.setOnDataUpdateListener(new CategoriesFetch.IDataUpdated() {
			
			@Override
			public void onDataUpdate(ArrayList<CategoryStruct> categories) {
				// The update callback may arrive off the UI thread, and the list adapter must be
				// replaced on it; a fragment detached meanwhile has no list to refresh.
				if (CategoryFragment.this.getActivity() == null)
					return;
				CategoryFragment.this.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						CategoryFragment.this.refreshList();
					}
				});
			}
			@Override
			public void onDataNotUpdated() {
				// Runs the fetch again after a pause, while the fragment is still attached.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						if (CategoryFragment.this.getActivity() != null)
							cf.startRetract();
					}
				}, RETRY_DELAY);
			}
		});
    	// Starts the first fetch; the list is filled from the database once onDataUpdate triggers
    	// refreshList.
    	cf.startRetract();
    	
    }
    
	protected void refreshList() {
		try
		{
			// Must run before the root query, because that query reads through the database kept
			// open by the wrapper.
			m_categoriesDB.openCursor();
			Cursor cursor = m_categoriesDB.getCursorRootCategories();
			String[] columns = new String[]{AndroNewsDBHelper.COLUMN_CATEGORIES_TITLE};
			int[] to = new int[] {R.id.leftMenuItemTitle};
			// The adapter is rebuilt on each refresh instead of swapping its cursor, and the
			// previous adapter's cursor is closed.
			if (m_cursorAdapter != null)
				m_cursorAdapter.changeCursor(null);
			// Binds each row's title column to leftMenuItemTitle; the flag registers a content
			// observer on the cursor.
			m_cursorAdapter = new SimpleCursorAdapter(this.getActivity().getApplicationContext(), R.layout.left_menu_item_list, cursor, columns, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			myCategoriesListView.setAdapter(m_cursorAdapter);
	    	// Turns off this list's role as a scroll container and its overscroll effect.
	    	myCategoriesListView.setScrollContainer(false);
	    	myCategoriesListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    	myCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Cursor cursor = m_cursorAdapter.getCursor();
					// Moves the adapter's cursor to the tapped row before its _id column is read.
					cursor.moveToPosition(position);
					Categories db = new Categories(CategoryFragment.this.getActivity().getApplicationContext());
					String childIds = db.getStringAllCategoriesIDDerived(cursor.getString(cursor.getColumnIndex(AndroNewsDBHelper.COLUMN_CATEGORIES_ID)), "-");
					// Splitting on "-" puts the tapped id first. For example, "5-7-9" gives three
					// parts, so subcategories are signalled, while "5" alone gives one part.
					String[] stringList = childIds.split("-");
                    Fragment newContent = new NewsCategoriesFragment(childIds);
                    // Only the tapped category's own id is stored globally, although the new
                    // fragment receives the whole joined string.
                    GlobalVariable.getInstance().setCurrentCategoriesId(stringList[0]);
                    if( stringList.length == 1){//No children.
                    	switchFragment(newContent,NewsCategoriesFragment.TAG, false);	
                    	}
                    else    //Has children.
                    	switchFragment(newContent,NewsCategoriesFragment.TAG, true);
                    for(NewsCategoriesListener listener:m_newsCategoriesListener){
                    	// Listeners get "0" for a leaf category and the tapped id otherwise;
                    	// ChannelFragment then lists the children of whichever id it receives.
                    	if(stringList.length == 1)//only 1, means no children
                    		listener.onCategoriesSelected("0");
                    	else
                    		listener.onCategoriesSelected(cursor.getString(cursor.getColumnIndex(AndroNewsDBHelper.COLUMN_CATEGORIES_ID)));
                    }
				}
			});
		}
		catch (SQLException sqle) {
			// Query or adapter failures are logged and not rethrown.
			String error = sqle.getMessage();
			Log.e(TAG, error);
		}
		catch(Exception e)
		{
			String error = e.getMessage();
			Log.e(TAG, error);
		}
	}
	
	private void switchFragment(Fragment fragment, String tag, boolean hasSubCategories) {
	    // Does nothing when the fragment is detached or the host is not a NewsActivity;
	    // hasSubCategories goes straight to switchContent.
	    if (getActivity() == null)
	        return;
	     
	    if (getActivity() instanceof NewsActivity) {
	        NewsActivity ra = (NewsActivity) getActivity();
	        ra.switchContent(fragment, tag, hasSubCategories);
	    }
	}
	
	/**
	 * Callbacks for other parts of the menu: onCategoriesSelected receives the parent id whose
	 * children should be listed, or "0" for a leaf.
	 */
	public interface NewsCategoriesListener
	{
		public void onCategoriesListUpdate(ArrayList<CategoryStruct> categories);
		public void onCategoriesSelected(String parent_id);
	}
}
