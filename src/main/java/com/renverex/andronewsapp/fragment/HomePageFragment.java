/*
 * Fills the home page with two article lists fetched in the background, one for headlines and one
 * for the most read, each reporting through its own listener. Both listeners share two paths.
 * Articles become rows of title and time on the UI thread, and a false fetch status swaps the
 * content for a ReloadFragment through NewsActivity.switchContent. Tapping a row opens that
 * article's detail page by the same route.
 */
package com.renverex.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.sync.HeadlineArticlesFetch;
import com.renverex.andronewsapp.sync.PopularArticlesFetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * First page of the app: the feed's headlines above its most read articles, each with its title
 * and time; a tap opens the article.
 */
public class HomePageFragment extends Fragment {

	public static final String TAG = HomePageFragment.class.getCanonicalName();

	/**
	 * The inflated layout, kept so that onActivityCreated can find both lists in it.
	 */
	private View homePageView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		homePageView = inflater.inflate(R.layout.home_page_layout, container, false);
		return homePageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lists are looked up only after the view exists, and are final so the listeners below
		// can fill them.
		final ListView headlinesList = (ListView) homePageView.findViewById(R.id.homeHeadlinesList);
		final ListView popularsList = (ListView) homePageView.findViewById(R.id.homePopularsList);

		HeadlineArticlesFetch haf = new HeadlineArticlesFetch(getActivity());
		haf.setOnDataUpdateListener(new HeadlineArticlesFetch.IHeadlineDataUpdated() {

			@Override
			public void onDataUpdate(ArrayList<ArticleStruct> articles) {
				showArticles(headlinesList, articles);
			}

			// Both fetches route their status to the same reload check. switchContent returns
			// early when a ReloadFragment is already shown, so a second failure does not stack
			// another one.
			@Override
			public void onDataUpdateStatus(Boolean retractStatus) {
				showReloadOnFailure(retractStatus);
			}

			@Override
			public void onDataNotUpdated() {
			}
		});

		PopularArticlesFetch paf = new PopularArticlesFetch(getActivity());
		paf.setOnDataUpdateListener(new PopularArticlesFetch.IPopularDataUpdated() {

			@Override
			public void onDataUpdate(ArrayList<ArticleStruct> articles) {
				showArticles(popularsList, articles);
			}

			@Override
			public void onDataUpdateStatus(Boolean retractStatus) {
				showReloadOnFailure(retractStatus);
			}

			@Override
			public void onDataNotUpdated() {
			}
		});

		// The two fetches run together and may finish in either order; each fills only its own
		// list.
		haf.startRetract();
		paf.startRetract();
	}

	/**
	 * Called from the fetch's worker thread, so the list is filled on the UI thread.
	 */
	private void showArticles(final ListView list, final ArrayList<ArticleStruct> articles) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// One map per article, keyed "title" and "time". The adapter below binds these
				// keys to text1 and text2 of the two-line list item.
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (ArticleStruct article : articles) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("title", article.getTitle());
					row.put("time", article.getAndroid_date());
					rows.add(row);
				}
				list.setAdapter(new SimpleAdapter(list.getContext(), rows,
						android.R.layout.simple_list_item_2, new String[] { "title", "time" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes the same articles list the rows were built from, so
						// row n opens article n, passing its id as text.
						Fragment newContent = new NewsDetailFragment(String.valueOf(articles
								.get(position).getId()));
						switchFragment(newContent, NewsDetailFragment.TAG);
					}
				});
			}
		});
	}

	/**
	 * Only a false status acts; a true one leaves the page as it is.
	 */
	private void showReloadOnFailure(Boolean retractStatus) {
		if (!retractStatus) {
			Fragment reloadFragment = new ReloadFragment();
			switchFragment(reloadFragment, ReloadFragment.TAG);
		}
	}

	/**
	 * Does nothing when the host is not a NewsActivity. The false flag also makes switchContent
	 * close the sliding menu.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() instanceof NewsActivity) {
			NewsActivity fca = (NewsActivity) getActivity();
			fca.switchContent(fragment, tag, false);
		}
	}
}
