/*
 * Runs the app under Robolectric against a stub feed and checks the home page. It covers the
 * headline list and the most-read list, opening a tapped article, showing the reload page until
 * the feed is served, and listing the same rows under a locale that writes other digits. Each test
 * builds on the shared data field and serves it, or leaves it unserved, before starting the
 * activity, then waits for the lists to fill. The after step tears the activity down and stops the
 * feed server.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.content;
import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static com.renverex.andronewsapp.TestSupport.rows;
import static com.renverex.andronewsapp.TestSupport.text;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.fragment.ReloadFragment;

import feedstub.FeedServer;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

	private ActivityController<NewsActivity> controller;
	private TestSupport.FeedData data;

	@Before
	public void data() throws Exception {
		// Every test starts from one category, id 2, holding five articles; whether and when the
		// feed is served is left to each test.
		data = new TestSupport.FeedData().category(2, "Economy", 1);
		// five articles: newest first 1, 2, 3, 4, 5; most read first 5, 3, 1, 4, 2
		int[] hits = { 300, 10, 400, 200, 500 };
		// Article i is i*600 minutes old and gets hits[i-1]; for example, article 3 is 1800
		// minutes old with 400 hits, which gives the two orders in the comment above.
		for (int i = 1; i <= 5; i++)
			data.article(i, 2, "Article " + i, minutesAgo(i * 600), hits[i - 1]);
	}

	@After
	public void closeApp() {
		// Runs after every test, so each test must assign controller; the activity goes through
		// pause, stop and destroy in lifecycle order before the feed server stops.
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	private static String titleAt(ListView list, int position) {
		// The list adapters hold maps, and each row's title is read from its "title" key.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("title");
	}

	@Test
	public void listsNewestHeadlinesAndMostReadArticlesAndOpensTheTappedOne() throws Exception {
		data.serve();
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		// Only waits on both home lists before they are read; the exact counts are asserted below.
		waitFor(() -> rows(activity, R.id.homeHeadlinesList) >= 0 && rows(activity, R.id.homePopularsList) >= 0);

		ListView headlines = (ListView) activity.findViewById(R.id.homeHeadlinesList);
		ListView populars = (ListView) activity.findViewById(R.id.homePopularsList);
		// Five articles are served but the headline list shows four, the newest ones; article 5,
		// the oldest, is left out.
		assertEquals(4, headlines.getCount());
		assertEquals("Article 1|Article 2|Article 3|Article 4", titleAt(headlines, 0) + "|" + titleAt(headlines, 1)
				+ "|" + titleAt(headlines, 2) + "|" + titleAt(headlines, 3));
		// The most-read list keeps all five rows; only its top three are checked against the hits
		// order.
		assertEquals(5, populars.getCount());
		assertEquals("Article 5|Article 3|Article 1", titleAt(populars, 0) + "|" + titleAt(populars, 1) + "|"
				+ titleAt(populars, 2));

		// Position 1 of the most-read list is Article 3 (400 hits), so the detail page must show
		// that title.
		populars.performItemClick(null, 1, 0);
		waitFor(() -> "Article 3".equals(text(activity, R.id.articleBackupTitleText)));
	}

	@Test
	public void showsTheReloadPageWhenTheFeedIsDownAndLoadsAgainOnceItIsBack() throws Exception {
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		// No data has been served yet, so the app must land on the reload page instead of the home
		// page.
		waitFor(() -> content(activity) instanceof ReloadFragment);

		// Serving the data before the click lets the reload succeed, which brings back the home
		// page with 4 headlines and all 5 most-read rows.
		data.serve();
		activity.findViewById(R.id.reloadButton).performClick();
		waitFor(() -> content(activity) instanceof HomePageFragment && rows(activity, R.id.homeHeadlinesList) == 4
				&& rows(activity, R.id.homePopularsList) == 5);
	}

	@Test
	public void listsTheSameArticlesOnADeviceWhoseLocaleWritesOtherDigits() throws Exception {
		data.serve();
		Locale locale = Locale.getDefault();
		// ar-EG formats numbers with Arabic-Indic digits; the same 4 and 5 rows must still appear.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			controller = TestSupport.startApp();
			final NewsActivity activity = controller.get();
			waitFor(() -> rows(activity, R.id.homeHeadlinesList) == 4 && rows(activity, R.id.homePopularsList) == 5);
		} finally {
			// Restored in finally so that a failing wait does not leave this locale in place for
			// later tests.
			Locale.setDefault(locale);
		}
	}
}
