/*
 * Drives NewsActivity's left menu end to end against a stub feed server. Root categories are
 * listed, and a category with children turns the menu's pager to its channels and shows that
 * category's news while the menu stays open. A channel's news closes the menu, and the back and
 * home buttons return. The tests also check that a later start refreshes stored categories in
 * place, that a failed categories fetch is retried after a delay, and that a recreated activity
 * still reaches the channels.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.content;
import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static com.renverex.andronewsapp.TestSupport.rows;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.renverex.andronewsapp.database.AndroNewsDBHelper;
import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.fragment.NewsCategoriesFragment;
import com.renverex.andronewsapp.struct.GlobalVariable;

import feedstub.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoryMenuTest {

	private ActivityController<NewsActivity> controller;

	/**
	 * Relies on each test having stored its controller. Tears the activity down through pause,
	 * stop and destroy, in lifecycle order, then stops the feed server.
	 */
	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	/**
	 * Economy, Markets and the sports category have parent 1 and are the three roots; Stocks and
	 * Forex are children of Markets. Each category gets one article whose id is ten times its own:
	 * category 3, for example, gets article 30, titled "News of 3" and dated 180 minutes ago.
	 */
	private static TestSupport.FeedData categories(String sportsTitle) throws Exception {
		TestSupport.FeedData data = new TestSupport.FeedData().category(2, "Economy", 1).category(3, "Markets", 1)
				.category(4, "Stocks", 3).category(5, "Forex", 3).category(6, sportsTitle, 1);
		for (int id = 2; id <= 6; id++)
			data.article(id * 10, id, "News of " + id, minutesAgo(id * 60), id);
		return data;
	}

	private static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			titles.append(((Cursor) list.getAdapter().getItem(i)).getString(1)).append('|');
		return titles.toString();
	}

	private NewsActivity openLeftMenu() throws Exception {
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		// Item 1 is MENU_CATEGORIES, which opens the left menu.
		shadowOf(activity).clickMenuItem(1);
		// The menu fills its list asynchronously, so the test polls until the three roots appear.
		waitFor(() -> rows(activity, R.id.leftMenuBackupCategoriesList) == 3);
		return activity;
	}

	@Test
	public void listsRootCategoriesTurnsToTheChannelsOfOneWithChildrenAndOpensTheirNews() throws Exception {
		File data = categories("Sports").serve();
		final NewsActivity activity = openLeftMenu();
		ListView categories = (ListView) activity.findViewById(R.id.leftMenuBackupCategoriesList);
		assertEquals("Economy|Markets|Sports|", titles(categories));

		// Position 1 is Markets, the only root with children. It should show channels Stocks and
		// Forex on pager page 1 and content for ids "3-4-5", and the menu stays open.
		categories.performItemClick(null, 1, 0);
		waitFor(() -> rows(activity, R.id.leftMenuBackupChannelList) == 2);
		assertEquals("Stocks|Forex|", titles((ListView) activity.findViewById(R.id.leftMenuBackupChannelList)));
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.leftMenuBackupViewPager)).getCurrentItem());
		assertEquals("3-4-5", ((NewsCategoriesFragment) content(activity)).getCatids());
		assertEquals("3", GlobalVariable.getInstance().getCurrentCategoriesId());
		assertTrue(activity.findViewById(R.id.left_menu_frame).isShown());

		((ListView) activity.findViewById(R.id.leftMenuBackupChannelList)).performItemClick(null, 1, 0);
		// Picking Forex at position 1 shows only category 5's news, and this time the menu closes.
		waitFor(() -> content(activity) instanceof NewsCategoriesFragment
				&& "5".equals(((NewsCategoriesFragment) content(activity)).getCatids()));
		assertEquals("5", GlobalVariable.getInstance().getCurrentCategoriesId());
		assertFalse(activity.findViewById(R.id.left_menu_frame).isShown());

		// Reopens the menu. The back button returns the pager to the categories page, and the home
		// button puts HomePageFragment back into the shown content.
		shadowOf(activity).clickMenuItem(1);
		activity.findViewById(R.id.leftMenuBackupChannelBack).performClick();
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.leftMenuBackupViewPager)).getCurrentItem());
		activity.findViewById(R.id.leftMenuBackupCategoriesHome).performClick();
		waitFor(() -> content(activity) instanceof HomePageFragment);
		assertTrue(activity.findViewById(R.id.content_frame).isShown());

		// the next start fetches the categories again: the stored rows are updated, not copied
		controller.pause().stop().destroy();
		// Rewrites the served data with the sports category renamed. After a fresh start the new
		// title must appear, and the table must still hold five rows, one per id.
		categories("Sports News").write(data);
		final NewsActivity again = openLeftMenu();
		waitFor(() -> titles((ListView) again.findViewById(R.id.leftMenuBackupCategoriesList)).contains("Sports News"));
		assertEquals(5, DatabaseUtils.queryNumEntries(new AndroNewsDBHelper(again).getReadableDatabase(),
				AndroNewsDBHelper.TABLE_CATEGORIES));
	}

	@Test
	public void categoriesThatTheFeedCannotServeAreFetchedAgainAfterAPause() throws Exception {
		TestSupport.FeedData feed = categories("Sports");
		File data = feed.save();
		// The file is overwritten with text that is not feed data, so the first categories request
		// fails.
		Files.write(data.toPath(), "down for maintenance".getBytes());
		FeedServer.start(data);
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> FeedServer.requests("/datafetch/categories.php") == 1);
		// Half a second with no second request shows the failure is not retried at once.
		Thread.sleep(500);
		assertEquals(1, FeedServer.requests("/datafetch/categories.php"));

		feed.write(data);
		// With the data restored, advancing the main looper by five seconds lets the retry run.
		// That retry must be the second and last request before the roots appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> rows(activity, R.id.leftMenuBackupCategoriesList) == 3);
		assertEquals(2, FeedServer.requests("/datafetch/categories.php"));
	}

	@Test
	public void aRecreatedActivityStillTurnsToTheChannelsOfACategoryWithChildren() throws Exception {
		categories("Sports").serve();
		openLeftMenu();
		// recreate rebuilds the activity from saved state, so NewsActivity picks up the existing
		// content fragment instead of adding a new home page. The menu must still reach the
		// channels page.
		final NewsActivity activity = controller.recreate().get();
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> rows(activity, R.id.leftMenuBackupCategoriesList) == 3);
		((ListView) activity.findViewById(R.id.leftMenuBackupCategoriesList)).performItemClick(null, 1, 0);
		waitFor(() -> rows(activity, R.id.leftMenuBackupChannelList) == 2);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.leftMenuBackupViewPager)).getCurrentItem());
	}
}
