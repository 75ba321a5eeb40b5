/*
 * Shows one news article, fetched by id, and lets the user share its title and link through a set
 * of share buttons. The article id comes from a constructor or from saved state, onCreateView
 * inflates the layout and stores its widgets in a ViewHolder kept as the view's tag, and
 * onActivityCreated tells the host activity that loading has begun, starts the fetch through init,
 * and wires the touch and share listeners. When the fetch delivers an article, the UI thread fills
 * in the title, date, image and HTML body, records the URL that the share handlers read, and tells
 * the host that loading is done. A failed fetch status swaps this fragment for a ReloadFragment,
 * and every host call is skipped unless the activity is a NewsActivity.
 */
package com.renverex.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.controller.LoadImageFromUrl;
import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.andronewsapp.sync.ArticleFetch;

/**
 * The lint check is suppressed for the constructors that take an argument; the system recreates
 * the fragment with the no-argument one, and onCreate restores its article id.
 */
@SuppressLint("ValidFragment")
public class NewsDetailFragment extends Fragment {
	/**
	 * Log tag, set to the class's fully qualified name.
	 */
	public static final String TAG = NewsDetailFragment.class.getCanonicalName();
	
	/**
	 * Created anew by each call to init, which also registers the listener on it.
	 */
	private ArticleFetch m_af = null;
	/**
	 * Written by onDataUpdate before the UI runnable is posted; the runnable reads this field, not
	 * the listener's parameter.
	 */
	private ArticleStruct m_article;
	
	/**
	 * This fragment's inflated view. All handlers below reach their widgets through this field and
	 * its tag.
	 */
	private View newsDetailView = null;

	/**
	 * String id handed to the fetch in init and saved under the key "articleId", so it survives
	 * the fragment being recreated.
	 */
	private String m_articleId;
	
	/**
	 * The system recreates the fragment with this constructor; onCreate restores its article id.
	 */
	public NewsDetailFragment(){
	}
	
	/**
	 * String.valueOf turns the article's id into the same string form the other constructor takes,
	 * so an id of 42 is stored as "42".
	 */
	public NewsDetailFragment(ArticleStruct article){
		this.m_articleId = String.valueOf(article.getId());
	}
	
	public NewsDetailFragment(String articleId){
		this.m_articleId = articleId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the bundle is null and the id set by the constructor is kept.
		if (savedInstanceState != null)
			m_articleId = savedInstanceState.getString("articleId");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate, or a recreated fragment starts with a null
		// id.
		outState.putString("articleId", m_articleId);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from an earlier creation may still sit in its old parent; it is detached there
		// before a new view replaces the field.
		if (newsDetailView!=null){
			ViewGroup parent = (ViewGroup) newsDetailView.getParent();
			if (parent!=null){
				parent.removeView(newsDetailView);
			}
		}
		try
		{
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			newsDetailView = inflater.inflate(R.layout.article_backup_layout,container,false);

		}
		catch ( InflateException ie )
		{
			Log.e ( TAG, ie.getMessage() );
		}
		// Each widget is looked up once here, so the listeners and the update runnable can reach
		// it through the tag without searching again.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.articleTitleText = (TextView)newsDetailView.findViewById(R.id.articleBackupTitleText);
		viewHolder.articleTimeText = (TextView)newsDetailView.findViewById(R.id.articleBackupTimeText);
		viewHolder.articleImage = (ImageView)newsDetailView.findViewById(R.id.articleBackupImage);
		viewHolder.articleDetailText = (WebView)newsDetailView.findViewById(R.id.articleBackupDetailText);
		viewHolder.articleScrollView = (ScrollView)newsDetailView.findViewById(R.id.articleBackupScrollViewLayout);
		viewHolder.articleRelativeLayout	= (RelativeLayout)newsDetailView.findViewById(R.id.articleBackupRelativeLayout);
		viewHolder.shareButtonLayout = (LinearLayout)newsDetailView.findViewById(R.id.shareButtonLayout);
		viewHolder.facebookButton = (ImageButton)newsDetailView.findViewById(R.id.facebookBtn);
		viewHolder.twitterButton = (ImageButton)newsDetailView.findViewById(R.id.twitterBtn);
		viewHolder.bbmButton = (ImageButton)newsDetailView.findViewById(R.id.bbmBtn);
		viewHolder.lineButton = (ImageButton)newsDetailView.findViewById(R.id.lineBtn);
		viewHolder.whatsappButton = (ImageButton)newsDetailView.findViewById(R.id.whatsappBtn);
		viewHolder.gmailButton = (ImageButton)newsDetailView.findViewById(R.id.gmailBtn);
		viewHolder.ymailButton = (ImageButton)newsDetailView.findViewById(R.id.ymailBtn);

		// Every later handler gets its widgets from this tag, so it must be set before the view is
		// returned.
		newsDetailView.setTag(viewHolder);

		return newsDetailView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // With no activity attached, nothing is set up: no fetch starts and no listeners are
        // attached.
        if (this.getActivity() != null) {
	        if(this.getActivity() instanceof NewsActivity){
	        	NewsActivity fca = (NewsActivity)this.getActivity();
	        	// Paired with finishLoadingContent, which the update runnable calls once the
	        	// article is shown.
	        	fca.loadingContent();
	        }
	        
	        // init only starts the fetch; the article widgets stay empty until onDataUpdate runs
	        // later.
	        init();
	        ViewHolder holder = (ViewHolder)newsDetailView.getTag();
	        // show the share buttons on touch, then fade them out again
	        holder.articleScrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// Fade-in runs from 0 to 1000 ms, and its start listener makes the button row
					// visible so the fade can be seen.
					AlphaAnimation fade_in = new AlphaAnimation( 0.0f , 1.0f );
					fade_in.setDuration(1000);
					fade_in.setStartOffset(0);
					fade_in.setAnimationListener( new Animation.AnimationListener() {
		                public void onAnimationStart( Animation arg0 ) {
		                	ViewHolder holder = (ViewHolder)newsDetailView.getTag();
		                	holder.shareButtonLayout.setVisibility(View.VISIBLE);
		                }

		                public void onAnimationRepeat( Animation arg0 ){
		                }

		                public void onAnimationEnd( Animation arg0 ){
		                }
					});
					ViewHolder holder = (ViewHolder)newsDetailView.getTag();
					// A view runs one animation at a time, so both fades go in one set.
					AnimationSet fade = new AnimationSet(false);
					fade.addAnimation(fade_in);
					
					// Fade-out begins 3000 ms after the set starts and ends at 4000 ms; its end
					// listener then sets the row to GONE so it takes no space.
					AlphaAnimation fade_out = new AlphaAnimation( 1.0f , 0.0f );
					fade_out.setDuration(1000);
					fade_out.setStartOffset(3000);
					fade_out.setAnimationListener( new Animation.AnimationListener() { 
		                     @Override
		                     public void onAnimationStart( Animation arg0 )
		                     {
		                     }

		                     @Override
		                     public void onAnimationRepeat( Animation arg0 )
		                     { 
		                     }

		                     @Override
		                     public void onAnimationEnd( Animation arg0 )
		                     {
		                    	ViewHolder holder = (ViewHolder)newsDetailView.getTag();
		                    	holder.shareButtonLayout.setVisibility(View.GONE);
		                     }
					});
					fade.addAnimation(fade_out);
					// Every touch event, moves included, restarts the whole set, so the buttons
					// stay up for as long as the user keeps touching.
					holder.shareButtonLayout.startAnimation(fade);
					
					// Returning false leaves the event unconsumed, so the scroll view still
					// scrolls.
					return false;
				}
			});
	        holder.facebookButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Each share handler follows the same gate: the host must be a NewsActivity
					// and its find method must return an intent; otherwise the click does nothing.
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findFacebookClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							FacebookDialog.ShareDialogBuilder facebookShare = new FacebookDialog.ShareDialogBuilder(NewsDetailFragment.this.getActivity());
							// articleUrl is only set once the article has loaded; before that it
							// is null.
							facebookShare.setLink(holder.articleUrl);
							facebookShare.setName(holder.articleTitleText.getText().toString());
							// Ties the dialog to this fragment rather than only to the hosting
							// activity.
							facebookShare.setFragment(NewsDetailFragment.this);
							// When the dialog cannot be presented, the click does nothing and
							// gives no message.
							if (facebookShare.canPresent())
							{
								facebookShare.build().present();
							}
						}
					}
				}
			});
	        holder.twitterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findTwitterClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							sendIntent.putExtra(Intent.EXTRA_STREAM, R.drawable.twitter);
							try {
								// startActivity throws ActivityNotFoundException when no app
								// handles the intent; it is caught here and a toast is shown.
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no Twitter clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
					
				}
			});
	        // Same pattern as the Twitter handler, without the stream extra; the catch only shows
	        // a different toast message.
	        holder.bbmButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findBBMClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no BBM clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
	        holder.lineButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findLineClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no Line Messengers clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
	        holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findWhatsappClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no Whatsapp clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
	        holder.gmailButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findGMailClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no Google Mail clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
	        holder.ymailButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (NewsDetailFragment.this.getActivity() instanceof NewsActivity){
						NewsActivity fca = (NewsActivity)NewsDetailFragment.this.getActivity();
						Intent sendIntent = fca.findYMailClient();
						if (sendIntent!=null){
							ViewHolder holder = (ViewHolder)newsDetailView.getTag();
							String bodyText = holder.articleTitleText.getText().toString()+" : "+holder.articleUrl;
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(sendIntent);
							} catch ( ActivityNotFoundException e ) {
							    Toast.makeText(NewsDetailFragment.this.getActivity(), "There are no Yahoo Mail clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
        }
	}
	
	private void init(){
        // Passes the current activity to the fetcher; init is only reached after onActivityCreated
        // has checked that an activity is attached.
        m_af = new ArticleFetch(getActivity());
        m_af.setOnDataUpdateListener(new ArticleFetch.IArticleDataUpdated() {
			
			@Override
			public void onDataUpdate(ArticleStruct article) {
				NewsDetailFragment.this.m_article = article;
				// The fetch reports back through this listener, and it may do so off the main
				// thread. Views may only be touched on the UI thread, so all widget updates are
				// posted here, while the fragment is still attached.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ViewHolder holder = (ViewHolder)newsDetailView.getTag();
						// Title and date are shown as strings, exactly as the article gives them.
						holder.articleTitleText.setText(m_article.getTitle());
						holder.articleTimeText.setText(m_article.getAndroid_date());
						
						//load Image
						new LoadImageFromUrl(holder.articleImage,holder.articleBitmap).execute(
								 m_article.getImageFullText()
								);
						
						// The image box is sized from the screen width at a 4:3 ratio, with 10 px
						// taken off each side; for a 1080 px screen, width is 1070 and height is
						// 1070*3/4 = 802 (integer division) minus 10, giving 792.
						int width = GlobalVariable.getInstance().getScreenWidth()-10;
						int height = width*3/4 -10;
						holder.articleImage.getLayoutParams().height = height;
						holder.articleImage.getLayoutParams().width = width;
						// FIT_CENTER keeps the image's own aspect ratio inside that box.
						holder.articleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
								
						// The share handlers read this field, so sharing uses the link of the last
						// loaded article.
						holder.articleUrl = m_article.getWeburl();
						
						//load text
						String body = m_article.getIntrotext()+m_article.getFulltext();
						holder.articleDetailText.loadData(body, "text/html", "utf-8");
						
						// Checked again because the fragment may have been detached before this
						// runnable ran.
						if (getActivity() != null && getActivity() instanceof NewsActivity){
			        		NewsActivity fca = (NewsActivity)getActivity();
			        		fca.finishLoadingContent();
			        	}
					}
				});
			}

			@Override
			public void onDataUpdateStatus(Boolean retractStatus) {
				// Only a false status acts here: it replaces this fragment with a ReloadFragment;
				// a true status does nothing.
				if (!retractStatus){
			        Fragment reloadFragment = new ReloadFragment();
			        switchFragment(reloadFragment,ReloadFragment.TAG);
				}
			}
		});
        // The id must be set before startRetract, which starts the fetch whose results reach the
        // listener above.
        m_af.setArticleId(m_articleId);
        m_af.startRetract();
	}
	
	/**
	 * Does nothing unless the host is a NewsActivity; the tag and the false flag are passed to
	 * switchContent unchanged.
	 */
	private void switchFragment(Fragment fragment,String tag){
        if (getActivity() != null && getActivity() instanceof NewsActivity){
        	NewsActivity fca = (NewsActivity)getActivity();
        	fca.switchContent(fragment,tag,false);
        }
	}
	
	
	/**
	 * This holds the widgets of the view, plus the current article URL, so they are looked
	 * up by id only once per inflation.
	 */
	private static class ViewHolder{
		TextView	articleTitleText;
		TextView	articleTimeText;
		ImageView	articleImage;
		WebView articleDetailText;
		ScrollView articleScrollView;
		RelativeLayout articleRelativeLayout;
		LinearLayout shareButtonLayout;
		/**
		 * Passed to LoadImageFromUrl together with the image view; it starts out null.
		 */
		Bitmap articleBitmap = null;
		ImageButton facebookButton;
		ImageButton twitterButton;
		ImageButton bbmButton;
		ImageButton lineButton;
		ImageButton whatsappButton;
		ImageButton gmailButton;
		ImageButton ymailButton;
		/**
		 * Null until the first onDataUpdate runs; all of the share handlers read it.
		 */
		String articleUrl;
	}

}
