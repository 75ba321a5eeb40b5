/*
 * Shows a pull-to-refresh list of articles for a set of category ids, fetched through
 * CategoryArticlesFetch. onActivityCreated builds the image options, calls init to register the
 * fetch callbacks and start the first fetch, then wires the list's refresh listeners. Fetch
 * callbacks store each batch in a shared field and post refreshNewsCategoriesList to the UI
 * thread. That method merges the batch into one linked list, newer articles at the front and older
 * ones at the end, and records the newest and oldest publish dates that later pulls use. Each row
 * toggles between a short and a full layout, and tapping a title opens a detail fragment.
 */
package com.renverex.andronewsapp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.sync.CategoryArticlesFetch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This is the fragment responsible to show all articles based on the news categories
 *
 */
@SuppressLint("ValidFragment")
public class NewsCategoriesFragment extends Fragment {

    public static final String TAG = NewsCategoriesFragment.class.getCanonicalName();
    /**
     * Both constructors overwrite this initial value.
     */
    private String m_catids = "78";
    /**
     * Backs the adapter, newest article first; the first and last items supply m_lastUpdate and
     * m_lastOldUpdate.
     */
    private LinkedList<ArticleStruct> m_newsCategoriesListItems;
    private ArticleAdapter m_newsCategoriesAdapter;
    /**
     * Publish date of the newest shown article; the initial empty string marks that nothing has
     * been loaded yet.
     */
    private String m_lastUpdate = "";
	/**
	 * Publish date of the oldest shown article, handed to the fetcher before a pull from the
	 * bottom.
	 */
	private String m_lastOldUpdate = "";
    private CategoryArticlesFetch m_caf = null;
    /**
     * Latest batch from the fetch callback, written before the UI-thread post and read by
     * refreshNewsCategoriesList.
     */
    private ArrayList<ArticleStruct> m_newsCategoriesArticles = null;
    /**
     * Root view kept across onCreateView calls; its tag holds the outer ViewHolder.
     */
    private View newsCategoriesView = null;
    /**
     * Passed to PauseOnScrollListener: image loading goes on during normal scrolling and pauses
     * during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    /**
     * Built in onActivityCreated and read by every ArticleAdapter row when images are displayed.
     */
    DisplayImageOptions options;

    /**
     * The default constructor sets the ids to "none". setCatids must be called before the fragment
     * is shown if a real category is wanted; a fragment that the system recreates gets its ids back
     * in onCreate.
     */
    public NewsCategoriesFragment() {
        m_catids = "none";
    }

    /**
     * The ids set here survive recreation by the system only through onSaveInstanceState and
     * onCreate.
     */
    public NewsCategoriesFragment(String catids) {
        this.m_catids = catids;
    }

    public String getCatids() {
        return m_catids;
    }

    /**
     * Takes effect only if called before init, which hands the ids to the fetcher once through
     * setIds.
     */
    public void setCatids(String catids) {
        this.m_catids = catids;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in onSaveInstanceState; a restored value replaces
        // whatever a constructor set.
        if (savedInstanceState != null)
            m_catids = savedInstanceState.getString("catids");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("catids", m_catids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view left from an earlier creation of this fragment's view may still be attached to its
        // old parent. It is detached here before a new one is inflated.
        if (newsCategoriesView != null) {
            ViewGroup parent = (ViewGroup) newsCategoriesView.getParent();
            if (parent != null)
                parent.removeView(newsCategoriesView);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            newsCategoriesView = inflater.inflate(R.layout.news_categories_layout, container,
                    false);

        } catch (InflateException ie) {
            // On failure newsCategoriesView keeps its previous value, possibly null, and that is
            // what gets returned.
            Log.e(TAG, ie.getMessage());
        }
        return newsCategoriesView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows show placeholder drawables while loading, for an empty URI and on failure, cache
        // images in memory and on disc, and draw them with corners rounded by 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_noimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        if (getActivity() != null) {

            if (getActivity() instanceof NewsActivity) {
                NewsActivity fca = (NewsActivity) getActivity();
                // Starts the host's loading state; the data callback in init ends it with
                // finishLoadingContent.
                fca.loadingContent();
            }
            // init starts the first fetch here, before the list view's listeners are set below.
            this.init();

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.m_pullRefreshListView = (PullToRefreshListView) newsCategoriesView.findViewById(R.id.newsCategoriesListView);
            // BOTH allows pulls from the top and from the bottom, which onRefresh tells apart by
            // the current mode.
            viewHolder.m_pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            viewHolder.m_pullRefreshListView.setShowIndicator(false);
            viewHolder.m_pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(newsCategoriesView.getContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // A pull from the top asks for newer articles; a pull from the bottom first
                    // passes the oldest shown date so the fetch continues past the list's end.
                    if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
                        m_caf.startNewRetract();
                    }else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
                        m_caf.setLastOldDate(m_lastOldUpdate);
                        m_caf.startOldRetract();
                    }
                }
            });
            viewHolder.m_pullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    // Shown each time the last row becomes visible, not only once.
                    Toast.makeText(newsCategoriesView.getContext(), "End of List!", Toast.LENGTH_SHORT).show();
                }
            });
            // The first batch from the fetcher is added into this list by
            // refreshNewsCategoriesList.
            this.m_newsCategoriesListItems = new LinkedList<ArticleStruct>();
            // refreshNewsCategoriesList and onRefreshCompleted read this holder back from the tag.
            newsCategoriesView.setTag(viewHolder);
        }
    }

    private void init() {
        // A fresh fetcher is made on each activity creation; the listener below is its only link
        // back to this fragment.
        this.m_caf = new CategoryArticlesFetch(getActivity());
        this.m_caf.setOnDataUpdateListener(new CategoryArticlesFetch.IDataUpdated() {
            @Override
            public void onDataUpdate(boolean isNewArticle, ArrayList<ArticleStruct> articles) {
                m_newsCategoriesArticles = articles;
                final boolean newArticle = isNewArticle;
                // The update callback may arrive off the UI thread, so list changes are posted to
                // it. The articles reference is stored first so that refreshNewsCategoriesList can
                // read it. A fragment detached meanwhile has no list to refresh.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The fragment may have left between the post and this run.
                        if (getActivity() == null)
                            return;
                        refreshNewsCategoriesList(newArticle);
                        if (getActivity() != null) {
                            if (getActivity() instanceof NewsActivity) {
                                NewsActivity fca = (NewsActivity) getActivity();
                                fca.finishLoadingContent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onDataSetChanged() {
                // The adapter is null until the first refresh builds it, so there is nothing to
                // notify before then.
                if (m_newsCategoriesAdapter != null) {
                    m_newsCategoriesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRefreshCompleted() {
                // onRefreshComplete touches the list view, so it runs on the UI thread, while the
                // fragment is still attached.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewHolder holder = (ViewHolder) newsCategoriesView.getTag();
                        holder.m_pullRefreshListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onDataUpdateStatus(boolean retractStatus) {
                // A failed fetch replaces this fragment with ReloadFragment through the host
                // activity.
                if(!retractStatus){
                    Fragment reloadFragment = new ReloadFragment();
                    switchFragment(reloadFragment, ReloadFragment.TAG);
                }
            }
        });
        // The ids must be set before the first fetch starts.
        this.m_caf.setIds(this.m_catids);
        this.m_caf.startFirstRetract();
    }

    /**
     * Merges m_newsCategoriesArticles into the shown list in one of three ways: a first load
     * appends everything, a newer batch is filtered and prepended, an older batch is appended. It
     * then rebuilds the adapter over the same list.
     */
    private void refreshNewsCategoriesList(boolean isNewArticle) {
        if (m_newsCategoriesArticles != null) {
            ViewHolder holder = (ViewHolder) newsCategoriesView.getTag();
            // m_lastUpdate still being empty means no batch has been shown yet, so the whole batch
            // is taken as it comes.
            if (m_lastUpdate == "") {
                m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
            } else {
                // Keeps only articles published strictly after m_lastUpdate, since CheckDates is
                // true for earlier or equal dates. With m_lastUpdate at 10:00:00, an article at
                // 10:00:00 is dropped and one at 10:05:00 is kept; articles with no publish date
                // are skipped.
                if (isNewArticle) {
                    ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
                    for (ArticleStruct article : m_newsCategoriesArticles) {
                        String checkDate = article.getPublish_date();
                        if (checkDate != null) {
                            if (!CheckDates(checkDate, this.m_lastUpdate)) {
                                newList.add(article);
                            }
                        }
                    }

                    // Inserted at index 0 in batch order, so the filtered batch goes above every
                    // article already shown.
                    this.m_newsCategoriesListItems.addAll(0, newList);
                } else {
                    // An older batch goes after the last shown article, unfiltered.
                    m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
                }
            }

            // The first item gives the newest date for the next top pull and the last item gives
            // the oldest date for the next bottom pull.
            if (this.m_newsCategoriesListItems.size() != 0) {
                this.m_lastUpdate = m_newsCategoriesListItems.getFirst().getPublish_date();
                this.m_lastOldUpdate = m_newsCategoriesListItems.getLast().getPublish_date();
            } else {
                // Reached only with an empty list, so this adds the batch whenever the batch
                // itself is not empty.
                if (this.m_newsCategoriesListItems.size() != 0
                        || m_newsCategoriesArticles.size() != 0) {
                    if (this.m_newsCategoriesListItems.size() == 0) {
                        m_newsCategoriesListItems.addAll(m_newsCategoriesArticles);
                        this.m_lastUpdate = m_newsCategoriesListItems.getFirst().getPublish_date();
                        this.m_lastOldUpdate = m_newsCategoriesListItems.getLast().getPublish_date();
                    }
                }
            }

            // A new adapter is built on each refresh over the same list, then set on the list view
            // again.
            m_newsCategoriesAdapter = new ArticleAdapter(getActivity(),
                    this.m_newsCategoriesListItems);
            holder.m_pullRefreshListView.setAdapter(m_newsCategoriesAdapter);
            // The scroll listener is set again with each new adapter.
            holder.m_pullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        }
    }

    /**
     * Holds the pull-to-refresh list view; stored as the tag of the fragment's root view.
     */
    private static class ViewHolder {
        public PullToRefreshListView m_pullRefreshListView;
    }

    /**
     * An inner class, so rows can read options and call switchFragment on the fragment.
     */
    class ArticleAdapter extends ArrayAdapter<ArticleStruct> {

        /**
         * One listener per adapter, though the set of already shown image URIs it keeps is static
         * and shared.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public ArticleAdapter(Context context) {
            super(context, 0);
        }

        public ArticleAdapter(Context context, List<ArticleStruct> objects) {
            super(context, 0, objects);
        }

        /**
         * Reuses the holder stored on a recycled row and rebinds every field and listener, so
         * nothing from the row's previous article carries over in text, images or click targets.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.articles_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.layoutExpand = (LinearLayout) view.findViewById(R.id.articleLinearLayoutExpand);
                viewHolder.imageExpand = (ImageView) view.findViewById(R.id.articleImageExpand);
                viewHolder.titleExpand = (TextView) view.findViewById(R.id.articleTitleTextExpand);
                viewHolder.timeExpand = (TextView) view.findViewById(R.id.articleTimeTextExpand);
                viewHolder.detailExpand = (WebView) view.findViewById(R.id.articleDetailTextExpand);
                viewHolder.buttonExpand = (Button)view.findViewById(R.id.articleExpandButton);
                viewHolder.layoutShrink = (LinearLayout) view.findViewById(R.id.articleLinearLayoutShrink);
                viewHolder.imageShrink = (ImageView) view.findViewById(R.id.articleImageShrink);
                viewHolder.titleShrink = (TextView) view.findViewById(R.id.articleTitleTextShrink);
                viewHolder.timeShrink = (TextView) view.findViewById(R.id.articleTimeTextShrink);
                viewHolder.detailShrink = (TextView) view.findViewById(R.id.articleDetailTextShrink);
                viewHolder.buttonShrink = (Button)view.findViewById(R.id.articleShrinkButton);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Click listeners read the index at click time, so they open the article the row shows
            // then.
            viewHolder.index = position;
            viewHolder.titleExpand.setText(getItem(position).getTitle());
            viewHolder.titleExpand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the detail view for this article's id, passed as a string.
                    Fragment newContent = new NewsDetailFragment(String.valueOf(getItem(viewHolder.index)
                            .getId()));
                    switchFragment(newContent, NewsDetailFragment.TAG);
                }
            });
            viewHolder.titleShrink.setText(getItem(position).getTitle());
            viewHolder.titleShrink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Fragment newContent = new NewsDetailFragment(String.valueOf(getItem(viewHolder.index)
                            .getId()));
                    switchFragment(newContent, NewsDetailFragment.TAG);
                }
            });

            viewHolder.timeExpand.setText(getItem(position).getAndroid_date());
            viewHolder.timeShrink.setText(getItem(position).getAndroid_date());
            // The full text is rendered as HTML in the WebView of the expanded layout; the intro
            // text is parsed with Html.fromHtml for the short layout.
            viewHolder.detailExpand.loadData(getItem(position).getFulltext(), "text/html", "utf-8");
            viewHolder.detailShrink.setText(Html.fromHtml(getItem(position).getIntrotext()));
            // The same thumbnail URI is loaded into both layouts' image views with the shared
            // options.
            ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), viewHolder.imageExpand, options, animateFirstListener);
            ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), viewHolder.imageShrink, options, animateFirstListener);
            // Expanding hides the short layout and the expand button and shows the full layout
            // with its shrink button; the shrink button below reverses all four.
            viewHolder.buttonExpand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    System.out.println("Show button");
                    viewHolder.buttonExpand.setVisibility(View.GONE);
                    viewHolder.layoutExpand.setVisibility(View.VISIBLE);
                    viewHolder.buttonShrink.setVisibility(View.VISIBLE);
                    viewHolder.layoutShrink.setVisibility(View.GONE);
                }

            });
            viewHolder.buttonShrink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    viewHolder.buttonExpand.setVisibility(View.VISIBLE);
                    viewHolder.layoutExpand.setVisibility(View.GONE);
                    viewHolder.buttonShrink.setVisibility(View.GONE);
                    viewHolder.layoutShrink.setVisibility(View.VISIBLE);
                }

            });
            return view;
        }

        /**
         * Shadows the outer ViewHolder inside the adapter; holds the views of both the expanded
         * and the short layout of one row.
         */
        private class ViewHolder {
            public int index;
            public TextView titleExpand, titleShrink;
            public TextView timeExpand, timeShrink;
            public WebView detailExpand;
            public TextView detailShrink;
            public ImageView imageExpand, imageShrink;
            public Button buttonExpand, buttonShrink;
            public LinearLayout layoutExpand, layoutShrink;
        }

    }

    /**
     * Does nothing if the fragment is detached or the host is not a NewsActivity.
     */
    private void switchFragment(Fragment fragment, String tag) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof NewsActivity) {
            NewsActivity fca = (NewsActivity) getActivity();
            fca.switchContent(fragment, tag, false);
        }
    }
    
    /**
     * Returns true when startDate is before or equal to endDate, and false when it is later or
     * either string fails to parse, after printing the stack trace. For "10:00:00" against
     * "10:05:00" on the same day it gives true; swapped it gives false.
     */
    public static boolean CheckDates(String startDate, String endDate) {
        // Both strings must match this pattern exactly, including seconds; a new formatter is made
        // per call.
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        boolean b = false;
        try {
            if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
                b = true;// If start date is before end date
            } else if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
                b = true;// If two dates are equal
            } else {
                b = false; // If start date is after the end date
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Fades an image in only the first time its URI finishes loading; later loads of that URI show
     * it at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of shown URIs is shared by every adapter and fragment and is never
         * cleared. Each call is synchronized, but the contains and add below are two separate
         * calls.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 500 milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
