/*
 * Checks that a search from the left menu lists the matching articles on a search page and opens
 * one when it is tapped. It also checks that a search with no match shows an error toast and no
 * rows. The search helper types into the left menu's search box and presses Enter, and the titles
 * helper from the category tests reads the results.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.NewsCategoriesFragmentTest.titles;
import static com.renverex.andronewsapp.TestSupport.content;
import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static com.renverex.andronewsapp.TestSupport.text;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renverex.andronewsapp.fragment.NewsSearchFragment;

import feedstub.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsSearchFragmentTest {

	private ActivityController<NewsActivity> controller;

	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	private static void search(NewsActivity activity, String text) {
		EditText box = (EditText) activity.findViewById(R.id.leftMenuBackupSearchEditText);
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void listsTheArticlesWhoseTitleHoldsTheTextAndOpensOne() throws Exception {
		// Two of the three titles contain "bank", one capitalised and one in another category, so
		// matching must ignore case and span categories; the club article has no match.
		new TestSupport.FeedData().category(2, "Economy", 1).category(6, "Sports", 1)
				.article(1, 2, "Bank lifts its rates", minutesAgo(60), 1)
				.article(2, 6, "Club signs a sponsor", minutesAgo(90), 1)
				.article(3, 6, "The bank of the river hosts the race", minutesAgo(3000), 1).serve();
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> TestSupport.rows(activity, R.id.leftMenuBackupCategoriesList) == 2);

		search(activity, "bank");
		waitFor(() -> content(activity) instanceof NewsSearchFragment && titles(activity).length() > 0);
		// Results come newest first: the 60-minute-old article before the 3000-minute-old one.
		assertEquals("Bank lifts its rates|The bank of the river hosts the race|", titles(activity));

		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView)).getRefreshableView();
		// Waits until the first result row is laid out, then taps its title, which must open the
		// detail page showing that same title.
		waitFor(() -> rows.findViewById(R.id.articleTitleTextShrink) != null);
		View title = rows.findViewById(R.id.articleTitleTextShrink);
		String titleText = ((android.widget.TextView) title).getText().toString();
		title.performClick();
		waitFor(() -> titleText.equals(text(activity, R.id.articleBackupTitleText)));

		// The left menu is reopened for a second search; a term with no match must give an "Error"
		// toast and an empty list.
		shadowOf(activity).clickMenuItem(1);
		search(activity, "volcano");
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", titles(activity));
	}
}
