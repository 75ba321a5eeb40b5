/*
 * Checks the per-category news list against a stub feed. It covers paging, pull-to-refresh from
 * both ends, expanding and shrinking a row, thumbnail loading and opening the detail page. It also
 * covers two lists shown side by side, activity recreation, and a pull whose results arrive after
 * the user has left. worldAndTech builds the feed, openWorld starts the app and taps the left
 * menu's first category, and titles reads the shown titles through the list's adapter. Each test
 * therefore serves data, opens the list and compares title strings. The titles helpers are also
 * used by the search tests.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static com.renverex.andronewsapp.TestSupport.rows;
import static com.renverex.andronewsapp.TestSupport.text;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.fragment.NewsCategoriesFragment;
import com.renverex.andronewsapp.struct.ArticleStruct;

import feedstub.FeedServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewsCategoriesFragmentTest {

	private ActivityController<NewsActivity> controller;

	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	/** World (7) has an article a day for twelve days, Tech (8) three. */
	private static TestSupport.FeedData worldAndTech() throws Exception {
		TestSupport.FeedData data = new TestSupport.FeedData().category(7, "World", 1).category(8, "Tech", 1);
		// World article ids are 700 + day, with hits equal to the day; a day is 1440 minutes, so
		// World 0 is 30 minutes old and World 11 is 11*1440 + 30 = 15870 minutes old.
		for (int day = 0; day < 12; day++)
			data.article(700 + day, 7, "World " + day, minutesAgo(day * 1440 + 30), day);
		// Each Tech article is 20 minutes into its day rather than 30, so it is newer than the
		// World article of the same day.
		for (int day = 0; day < 3; day++)
			data.article(800 + day, 8, "Tech " + day, minutesAgo(day * 1440 + 20), day);
		return data;
	}

	/** Opens the news of the left menu's first category. */
	private PullToRefreshListView openWorld() throws Exception {
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(1);
		// Waits until both served categories are listed before tapping row 0, which the tests then
		// expect to be World.
		waitFor(() -> rows(activity, R.id.leftMenuBackupCategoriesList) == 2);
		((ListView) activity.findViewById(R.id.leftMenuBackupCategoriesList)).performItemClick(null, 0, 0);
		// Returns only once some title shows, so callers start with the first page already loaded.
		waitFor(() -> titles(activity).length() > 0);
		return (PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView);
	}

	/** The titles that the news list shows, in order. */
	static String titles(NewsActivity activity) {
		return titles(activity.findViewById(R.id.content_frame));
	}

	static String titles(View page) {
		// Each step allows for a missing view, list or adapter, so the helper returns an empty
		// string instead of throwing while a page is still loading.
		PullToRefreshListView list = page == null ? null : (PullToRefreshListView) page.findViewById(R.id.newsCategoriesListView);
		ListAdapter adapter = list == null ? null : list.getRefreshableView().getAdapter();
		// The pull-to-refresh list wraps its adapter for header and footer views; unwrapping keeps
		// those extra rows out of the count and out of the cast to ArticleStruct.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		StringBuilder titles = new StringBuilder();
		// Each title is followed by '|', so three articles give "A|B|C|" and no articles give an
		// empty string.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.append(((ArticleStruct) adapter.getItem(i)).getTitle()).append('|');
		return titles.toString();
	}

	@Test
	public void listsTheCategoryPullsNewerAndOlderExpandsRowsLoadsThumbnailsAndOpensTheDetail() throws Exception {
		TestSupport.FeedData feed = worldAndTech();
		File data = feed.serve();
		PullToRefreshListView list = openWorld();
		final NewsActivity activity = controller.get();
		// The first page shows ten of the twelve World articles, newest first; World 10 and 11
		// wait for a pull from the bottom.
		assertEquals("World 0|World 1|World 2|World 3|World 4|World 5|World 6|World 7|World 8|World 9|",
				titles(activity));

		// A one-minute-old World article is added and the file is rewritten while the app runs, so
		// only a fresh fetch can show it.
		feed.article(750, 7, "World newest", minutesAgo(1), 0).write(data);
		TestSupport.pull(list, true);
		waitFor(() -> titles(activity).startsWith("World newest|World 0|World 1|"));
		// Ten shown plus the new one; split drops the empty string after the trailing bar, so the
		// count is 11.
		assertEquals(11, titles(activity).split("\\|").length);

		ListView rows = list.getRefreshableView();
		// Scrolls one list height per check until the last row is visible, so the bottom pull
		// starts from the end of the list.
		waitFor(() -> {
			rows.scrollListBy(rows.getHeight());
			return rows.getLastVisiblePosition() == rows.getCount() - 1;
		});
		TestSupport.pull(list, false);
		// The bottom pull appends the two oldest World articles, which makes all twelve show along
		// with the newest one.
		waitFor(() -> titles(activity).endsWith("World 10|World 11|"));

		waitFor(() -> {
			rows.scrollListBy(-rows.getHeight());
			return rows.getFirstVisiblePosition() == 0;
		});
		// findViewById returns the first expand button found in the list, and its parent is taken
		// as the row that holds both the expanded and the shrunk layouts.
		View row = (View) rows.findViewById(R.id.articleExpandButton).getParent();
		row.findViewById(R.id.articleExpandButton).performClick();
		assertTrue(row.findViewById(R.id.articleLinearLayoutExpand).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.articleLinearLayoutShrink).getVisibility() == View.GONE);
		row.findViewById(R.id.articleShrinkButton).performClick();
		assertTrue(row.findViewById(R.id.articleLinearLayoutExpand).getVisibility() == View.GONE
				&& row.findViewById(R.id.articleLinearLayoutShrink).getVisibility() == View.VISIBLE);

		// the placeholders are 48 px squares; the feed's thumbnail is not
		ImageView thumbnail = (ImageView) row.findViewById(R.id.articleImageShrink);
		// Polls until the drawable is a bitmap whose width differs from the placeholder's, which
		// means the feed's thumbnail has replaced it.
		waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() != 48);

		// Tapping the title opens the detail page, which must show the same title.
		row.findViewById(R.id.articleTitleTextShrink).performClick();
		String title = ((android.widget.TextView) row.findViewById(R.id.articleTitleTextShrink)).getText().toString();
		waitFor(() -> title.equals(text(activity, R.id.articleBackupTitleText)));
	}

	@Test
	public void aPullFromTheTopAddsNoArticleThatIsAlreadyShown() throws Exception {
		worldAndTech().serve();
		PullToRefreshListView list = openWorld();
		final NewsActivity activity = controller.get();
		// The feed is unchanged, so the top pull must find nothing new and leave the titles as
		// they were.
		String shown = titles(activity);
		TestSupport.pull(list, true);
		// Checks that the pull really started, so the wait below watches a real refresh come to an
		// end.
		assertTrue(list.isRefreshing());
		waitFor(() -> !list.isRefreshing());
		assertEquals(shown, titles(activity));
		// Tech articles are newer than most World ones but belong to another category, so none may
		// appear in the World list.
		assertFalse(shown.contains("Tech"));
	}

	@Test
	public void twoListsShownAtOnceKeepTheirOwnArticlesAndARecreatedActivityListsTheSameCategory() throws Exception {
		worldAndTech().serve();
		openWorld();
		NewsActivity activity = controller.get();
		// A second list for category 8 goes into the right menu frame while World fills the
		// content frame; each must keep its own articles.
		final NewsCategoriesFragment tech = new NewsCategoriesFragment("8");
		activity.getSupportFragmentManager().beginTransaction().add(R.id.right_menu_frame, tech).commit();
		waitFor(() -> titles(tech.getView()).equals("Tech 0|Tech 1|Tech 2|"));
		assertTrue(titles(activity).startsWith("World 0|World 1|"));

		// recreate rebuilds the activity, and the new activity's content frame must again list
		// World.
		final NewsActivity recreated = controller.recreate().get();
		waitFor(() -> titles(recreated).startsWith("World 0|World 1|"));
	}

	@Test
	public void aPullThatEndsAfterTheUserHasLeftTheListChangesNothing() throws Exception {
		worldAndTech().serve();
		PullToRefreshListView list = openWorld();
		final NewsActivity activity = controller.get();
		// AsyncTask background work is queued in a paused executor, so the test decides when the
		// fetch runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		TestSupport.pull(list, true);
		// Waits until the pull's fetch is queued but has not yet run.
		waitFor(() -> background.hasQueuedTasks());
		// The articles arrive while the list is shown; the user leaves before the UI thread runs
		// what they posted.
		background.runAll();
		// Switching to the home page and executing the transaction at once removes the list before
		// the posted results get to run.
		activity.switchContent(new HomePageFragment(), HomePageFragment.TAG, false);
		activity.getSupportFragmentManager().executePendingTransactions();
		// Idling the main looper runs the posted results; the test passes only if they neither
		// throw nor bring the list back.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.content(activity) instanceof HomePageFragment);
	}
}
