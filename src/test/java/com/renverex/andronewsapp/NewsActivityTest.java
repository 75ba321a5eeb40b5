/*
 * Starts the app under Robolectric with the default feed data and walks its main screen. It checks
 * the app name and screen size held by the global singleton, the home page in the content frame,
 * the left menu's category list and the right menu's clocks. It also checks the notification
 * service that the activity starts and binds. The before step starts the feed server, and the
 * after step tears down the activity and stops the server.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.bpf_news.controller.NotificationService;

import feedstub.FeedServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private ActivityController<NewsActivity> controller;

	@Before
	public void startFeed() throws Exception {
		FeedServer.start(TestSupport.DEFAULT_DATA);
	}

	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	@Test
	public void startsWithHomePageBothMenusAndTheNotificationService() throws Exception {
		controller = TestSupport.startApp();
		final NewsActivity activity = controller.get();

		assertEquals("BPF-NEWS", activity.getTitle().toString());
		assertEquals("BPF-NEWS", GlobalVariable.getInstance().getAppName());
		// Screen width and height must already be recorded as positive values once the activity
		// has started.
		assertTrue(GlobalVariable.getInstance().getScreenWidth() > 0 && GlobalVariable.getInstance().getScreenHeight() > 0);

		final ListView headlines = (ListView) activity.findViewById(R.id.homeHeadlinesList);
		// Item 0 is read only after the headlines adapter has been set.
		waitFor(() -> headlines.getAdapter() != null);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomePageFragment);
		assertEquals("Market outlook for the new year", ((Map<?, ?>) headlines.getAdapter().getItem(0)).get("title"));

		// Menu item 1 opens the left menu; its category list is backed by a cursor whose column 1
		// holds the category name, three of them in the default data.
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> TestSupport.rows(activity, R.id.leftMenuBackupCategoriesList) == 3);
		ListView categories = (ListView) activity.findViewById(R.id.leftMenuBackupCategoriesList);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < 3; i++)
			titles.append(((Cursor) categories.getAdapter().getItem(i)).getString(1)).append(' ');
		assertEquals("Economy Markets Sports ", titles.toString());

		// Menu item 2 opens the right menu, whose four clocks must each show two digits, a colon
		// and two digits.
		shadowOf(activity).clickMenuItem(2);
		for (int clock : new int[] { R.id.rightMenuBackupClock1, R.id.rightMenuBackupClock2,
				R.id.rightMenuBackupClock3, R.id.rightMenuBackupClock4 })
			assertTrue(((TextView) activity.findViewById(clock)).getText().toString().matches("\\d\\d:\\d\\d"));

		// The activity must have started the notification service and left exactly one service
		// connection bound on the application.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
	}
}
