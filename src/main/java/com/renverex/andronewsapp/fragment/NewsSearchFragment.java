/*
 * Runs a title search through SearchArticlesFetch and shows the hits in a pull-to-refresh list of
 * article rows. onActivityCreated builds the adapter over a linked list, wires the pull listener,
 * gives the fetch its title and listener, and starts the first fetch while the activity's loading
 * overlay shows. Results are merged on the UI thread by addArticles: newer ones go at the head and
 * older ones at the tail. Later pulls are measured from the list's first and last items. Each row
 * has a shrunk form and an expanded form, toggled by its buttons.
 */
package com.renverex.andronewsapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.sync.SearchArticlesFetch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Articles whose title holds the searched text, in the news list's layouts: pulling from the top
 * asks for newer ones, from the bottom for older ones; rows expand and shrink, and a title opens
 * the article.
 */
public class NewsSearchFragment extends Fragment {

	public static final String TAG = NewsSearchFragment.class.getCanonicalName();

	/**
	 * Search text, empty by default. It must be set through setTitle before onActivityCreated,
	 * which hands it to the fetch only once.
	 */
	private String m_title = "";
	/**
	 * Assigned later in the same onActivityCreated call that registers the pull listener, so it is
	 * set before any pull can arrive.
	 */
	private SearchArticlesFetch m_saf = null;
	/**
	 * Backs the adapter directly. The newest article is first and the oldest is last, and both
	 * pull directions and addArticles rely on that order.
	 */
	private LinkedList<ArticleStruct> m_searchListItems = new LinkedList<ArticleStruct>();
	private ArticleAdapter m_searchAdapter = null;
	private PullToRefreshListView m_pullRefreshListView = null;
	/**
	 * Display rules shared by every row image: a placeholder while loading, separate images for an
	 * empty address and for a failed load, and caching in memory and on disk.
	 */
	private DisplayImageOptions options;

	public void setTitle(String title) {
		m_title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_pullRefreshListView = (PullToRefreshListView) inflater.inflate(
				R.layout.news_categories_layout, container, false);
		return m_pullRefreshListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_noimage)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// The field outlives the view. Without this clear, a fragment whose view is rebuilt would
		// show its old hits again alongside the new first fetch.
		m_searchListItems.clear();
		m_searchAdapter = new ArticleAdapter(getActivity(), m_searchListItems);
		m_pullRefreshListView.setAdapter(m_searchAdapter);
		// BOTH lets the list be pulled from the top and from the bottom; the current mode inside
		// onRefresh tells which one fired.
		m_pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		m_pullRefreshListView.setShowIndicator(false);
		m_pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull from the top asks for newer results and passes no date.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					m_saf.startNewRetract();
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END
						&& !m_searchListItems.isEmpty()) {
					// The last item is the oldest one shown, so its publish date is where the
					// older search continues. With an empty list, no fetch is started.
					m_saf.setLastOldDate(m_searchListItems.getLast().getPublish_date());
					m_saf.startOldRetract();
				}
			}
		});

		// Shows the activity's loading overlay until the fetch reports a status.
		if (getActivity() instanceof NewsActivity)
			((NewsActivity) getActivity()).loadingContent();
		m_saf = new SearchArticlesFetch(getActivity());
		m_saf.setTitle(m_title);
		m_saf.setOnDataUpdateListener(new SearchArticlesFetch.IDataUpdated() {

			@Override
			public void onDataUpdate(final boolean isNew, final ArrayList<ArticleStruct> articles) {
				// The merge goes through runOnUiThread because the adapter's list may only change
				// on the UI thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						addArticles(isNew, articles);
					}
				});
			}

			// Any status, success or failure, hides the loading overlay. Unlike the home page, a
			// failed search does not switch to a ReloadFragment.
			@Override
			public void onDataUpdateStatus(Boolean retractStatus) {
				if (getActivity() instanceof NewsActivity)
					((NewsActivity) getActivity()).finishLoadingContent();
			}

			@Override
			public void onDataSetChanged() {
			}

			// Ends the refresh indicator, whichever direction started it.
			@Override
			public void onRefreshCompleted() {
				m_pullRefreshListView.onRefreshComplete();
			}
		});
		m_saf.startFirstRetract();
	}

	/**
	 * Newer articles go on top, only those after the newest shown; older ones go below.
	 */
	private void addArticles(boolean isNew, ArrayList<ArticleStruct> articles) {
		// Older results are appended in the order received, after the oldest one shown.
		if (!isNew) {
			m_searchListItems.addAll(articles);
		} else if (m_searchListItems.isEmpty()) {
			m_searchListItems.addAll(articles);
		} else {
			// A newer article is kept only if it has a date that is not at or before the current
			// first item's. For example, with the first item at 2014-03-05 10:00:00, an article
			// dated 10:00:00 is dropped and one dated 10:00:01 is kept. A date CheckDates cannot
			// read also counts as newer.
			String lastUpdate = m_searchListItems.getFirst().getPublish_date();
			ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
			for (ArticleStruct article : articles) {
				if (article.getPublish_date() != null
						&& !NewsCategoriesFragment.CheckDates(article.getPublish_date(), lastUpdate))
					newList.add(article);
			}
			// The kept articles are inserted at index 0 as a block, in their received order.
			m_searchListItems.addAll(0, newList);
		}
		// A single notify after whichever branch ran redraws the list.
		m_searchAdapter.notifyDataSetChanged();
	}

	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() instanceof NewsActivity)
			((NewsActivity) getActivity()).switchContent(fragment, tag, false);
	}

	/**
	 * The news list's rows: a shrunk row with the intro, and an expanded one with the full text.
	 */
	class ArticleAdapter extends ArrayAdapter<ArticleStruct> {

		/**
		 * Resource id 0 is passed because getView inflates the row layout itself.
		 */
		public ArticleAdapter(Context context, List<ArticleStruct> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// A new row view looks up its children once and stores them in a holder; a recycled
			// view takes its holder back from the tag.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.articles_layout, parent, false);
				holder = new ViewHolder();
				holder.layoutExpand = (LinearLayout) view.findViewById(R.id.articleLinearLayoutExpand);
				holder.imageExpand = (ImageView) view.findViewById(R.id.articleImageExpand);
				holder.titleExpand = (TextView) view.findViewById(R.id.articleTitleTextExpand);
				holder.timeExpand = (TextView) view.findViewById(R.id.articleTimeTextExpand);
				holder.detailExpand = (WebView) view.findViewById(R.id.articleDetailTextExpand);
				holder.buttonExpand = (Button) view.findViewById(R.id.articleExpandButton);
				holder.layoutShrink = (LinearLayout) view.findViewById(R.id.articleLinearLayoutShrink);
				holder.imageShrink = (ImageView) view.findViewById(R.id.articleImageShrink);
				holder.titleShrink = (TextView) view.findViewById(R.id.articleTitleTextShrink);
				holder.timeShrink = (TextView) view.findViewById(R.id.articleTimeTextShrink);
				holder.detailShrink = (TextView) view.findViewById(R.id.articleDetailTextShrink);
				holder.buttonShrink = (Button) view.findViewById(R.id.articleShrinkButton);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The holder records the position it now shows. The title listener reads it at click
			// time, so a reused view opens the article it currently displays.
			holder.index = position;
			ArticleStruct article = getItem(position);
			View.OnClickListener openDetail = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switchFragment(new NewsDetailFragment(String.valueOf(getItem(holder.index).getId())),
							NewsDetailFragment.TAG);
				}
			};
			holder.titleExpand.setText(article.getTitle());
			holder.titleExpand.setOnClickListener(openDetail);
			holder.titleShrink.setText(article.getTitle());
			holder.titleShrink.setOnClickListener(openDetail);
			holder.timeExpand.setText(article.getAndroid_date());
			holder.timeShrink.setText(article.getAndroid_date());
			// The full text is HTML rendered by the WebView of the expanded form; the intro is
			// converted to styled text for the TextView of the shrunk form.
			holder.detailExpand.loadData(article.getFulltext(), "text/html", "utf-8");
			holder.detailShrink.setText(Html.fromHtml(article.getIntrotext()));
			ImageLoader.getInstance().displayImage(article.getImageIntroThumb(), holder.imageExpand, options);
			ImageLoader.getInstance().displayImage(article.getImageIntroThumb(), holder.imageShrink, options);
			holder.buttonExpand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showExpanded(holder, true);
				}
			});
			holder.buttonShrink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showExpanded(holder, false);
				}
			});
			return view;
		}

		/**
		 * true shows the expanded layout and the shrink button and hides the rest; false does the
		 * reverse. Either way, exactly one layout and one button are visible.
		 */
		private void showExpanded(ViewHolder holder, boolean expanded) {
			holder.buttonExpand.setVisibility(expanded ? View.GONE : View.VISIBLE);
			holder.layoutExpand.setVisibility(expanded ? View.VISIBLE : View.GONE);
			holder.buttonShrink.setVisibility(expanded ? View.VISIBLE : View.GONE);
			holder.layoutShrink.setVisibility(expanded ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Static so it holds no reference to the fragment. index is the position most recently bound
	 * into this row view.
	 */
	private static class ViewHolder {
		int index;
		TextView titleExpand, titleShrink;
		TextView timeExpand, timeShrink;
		WebView detailExpand;
		TextView detailShrink;
		ImageView imageExpand, imageShrink;
		Button buttonExpand, buttonShrink;
		LinearLayout layoutExpand, layoutShrink;
	}
}
