package com.renverex.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renverex.andronewsapp.R;

import java.util.ArrayList;

/**
 * The lint warning is suppressed for the constructor that takes the image id; the system recreates
 * the fragment with the no-argument one, and onCreate restores the id.
 */
@SuppressLint("ValidFragment")
public class HelpImageFragment extends Fragment {

	public static final String TAG = HelpImageFragment.class.getCanonicalName();
	/**
	 * This fragment's view; the detach step below lets it be replaced safely.
	 */
	private View helpImageView = null;
	
	private ArrayList<HelpListener> m_helpListener = new ArrayList<HelpListener>();
	
	private int mImageId;
	
	public HelpImageFragment()
	{
	}
	
	public HelpImageFragment(int imageId)
	{
		mImageId = imageId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mImageId = savedInstanceState.getInt("imageId");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("imageId", mImageId);
	}
	
	public void addHelpListener(HelpListener listener){
		m_helpListener.add(listener);
	}
	
	public void removeHelpListener(HelpListener listener){
		m_helpListener.remove(listener);
	}
	
	 @Override  
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	                          Bundle savedInstanceState) {
		 
		// Detach the previously created view from its old parent before reuse
	    if(helpImageView != null)  
	    {  
	    	ViewGroup parent = (ViewGroup) helpImageView.getParent();  
	        if(parent != null)  
	        	parent.removeView(helpImageView);  
	    }  
	    
	    try  
	    {  
	    	// If inflation fails, the previous view (or null) is used below and the image
	    	// is set on it.
	    	helpImageView = inflater.inflate(R.layout.help_imageview, container, false); 
	    }  
	    catch(InflateException e)  
	    {  
	        Log.e(TAG, e.getMessage());
	    } 
	    
	    HelpImageFragment.ViewHolder viewHolder = new HelpImageFragment.ViewHolder();  
	    
	    viewHolder.mImageView = (ImageView)helpImageView.findViewById(R.id.helpImageView);
	    // The image comes from the id passed to the constructor.
	    viewHolder.mImageView.setImageResource(mImageId);
        helpImageView.setTag(viewHolder); 
       
	    
	    return helpImageView;
	 }

	 @Override  
     public void onActivityCreated(Bundle savedInstanceState) {  
            super.onActivityCreated(savedInstanceState);
     }
	 private static class ViewHolder {  
         public ImageView mImageView;   
	 }
	 
	 /**
	  * Listeners can be registered, but nothing here calls them.
	  */
	 public interface HelpListener
		{
			public void onNextButtonClicked();
			public void onPreviousButtonClicked();

		}
}
