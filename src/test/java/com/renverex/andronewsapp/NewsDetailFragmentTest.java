package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.rows;
import static com.renverex.andronewsapp.TestSupport.text;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renverex.andronewsapp.fragment.NewsDetailFragment;
import com.renverex.andronewsapp.fragment.ReloadFragment;

import feedstub.FeedServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailFragmentTest {

	private ActivityController<NewsActivity> controller;
	private NewsActivity activity;

	@Before
	public void openArticle() throws Exception {
		// Article 42 is the newer of the two, so it heads the headline list and is the row tapped
		// below.
		new TestSupport.FeedData().category(2, "Economy", 1)
				.article(42, 2, "Harbour reopens", "2026-12-01 09:05:00", 10)
				.article(43, 2, "Bridge closes", "2026-11-30 10:00:00", 5).serve();
		controller = TestSupport.startApp();
		activity = controller.get();
		waitFor(() -> rows(activity, R.id.homeHeadlinesList) == 2);
		((ListView) activity.findViewById(R.id.homeHeadlinesList)).performItemClick(null, 0, 0);
		waitFor(() -> "Harbour reopens".equals(text(activity, R.id.articleBackupTitleText)));
	}

	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	private void touchPage() {
		// Down time and event time are both the current uptime, which gives a single fresh
		// ACTION_DOWN at (10, 10) with no move or up event.
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.articleBackupScrollViewLayout)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void showsTitleTimeImageAndBodyAndATouchFadesTheShareBarInThenOut() throws Exception {
		// The time is shown as hour:minute followed by day-month-year, built from the feed's
		// timestamp.
		assertEquals("09:05 01-12-2026", text(activity, R.id.articleBackupTimeText));
		ImageView image = (ImageView) activity.findViewById(R.id.articleBackupImage);
		// The image loads asynchronously, so the test waits for any drawable to appear.
		waitFor(() -> image.getDrawable() != null);
		// The body is the article's intro and body paragraphs from the feed, loaded into the web
		// view as data.
		assertEquals("<p>Intro of Harbour reopens</p><p>Body of Harbour reopens</p>",
				shadowOf((WebView) activity.findViewById(R.id.articleBackupDetailText)).getLastLoadData().data);

		// each touch shows the share bar for a while, then it fades out and is gone
		final View shareBar = activity.findViewById(R.id.shareButtonLayout);
		// A one-element array lets the lambda count the layouts in which the share bar is visible.
		final int[] layoutsShown = { 0 };
		shareBar.getViewTreeObserver().addOnGlobalLayoutListener(() -> layoutsShown[0] += shareBar.isShown() ? 1 : 0);
		for (int touch = 0; touch < 2; touch++) {
			int before = layoutsShown[0];
			touchPage();
			// Five seconds of main-looper time covers both the showing and the fading out, after
			// which the bar must be GONE.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// The bar must have been laid out visible at least once during this touch; the second
			// round proves that a new touch shows it again after it has gone.
			assertTrue(layoutsShown[0] > before);
			assertEquals(View.GONE, shareBar.getVisibility());
		}
	}

	private ComponentName install(String packageName) throws Exception {
		// Registers an activity in the given package that accepts ACTION_SEND with text/plain, so
		// a share button aimed at that package finds a target.
		ComponentName app = new ComponentName(packageName, packageName + ".ShareActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, send);
		return app;
	}

	@Test
	public void aShareButtonSendsTitleAndLinkToItsInstalledAppAndNothingWithoutOne() throws Exception {
		ComponentName twitter = install("com.twitter.android");
		ComponentName line = install("jp.naver.line.android");
		// with the Facebook app but no Facebook platform to answer the SDK, its button does nothing
		install("com.facebook.katana");

		// The touch brings up the share bar before its buttons are clicked.
		touchPage();
		activity.findViewById(R.id.whatsappBtn).performClick();
		activity.findViewById(R.id.facebookBtn).performClick();
		// Neither click may start an activity: the first button's package is never installed here,
		// and the second has no platform to answer it.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Each of the two remaining buttons must send to its own installed package.
		assertSharesTitleAndLink(R.id.twitterBtn, twitter);
		assertSharesTitleAndLink(R.id.lineBtn, line);
	}

	private void assertSharesTitleAndLink(int button, ComponentName app) {
		activity.findViewById(button).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app, sent.getComponent());
		// The shared text is the title, then " : ", then the article's link, which ends in its id
		// 42.
		assertEquals("Harbour reopens : http://www.newsportal.example/index.php/42", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anArticleThatTheFeedDoesNotHaveShowsTheReloadPage() throws Exception {
		// Id 999 is not in the served feed, so loading it fails; the page must be replaced by the
		// reload page, with an "Error" toast.
		activity.switchContent(new NewsDetailFragment("999"), NewsDetailFragment.TAG, false);
		waitFor(() -> TestSupport.content(activity) instanceof ReloadFragment);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	private static String title(android.support.v4.app.Fragment fragment) {
		// Reads the title from the given fragment's own view rather than the activity's, so that
		// two detail pages can be told apart.
		return ((android.widget.TextView) fragment.getView().findViewById(R.id.articleBackupTitleText)).getText().toString();
	}

	@Test
	public void twoArticlesShownAtOnceKeepTheirOwnViewsAndARecreatedActivityShowsTheArticleAgain() throws Exception {
		final NewsDetailFragment first = (NewsDetailFragment) TestSupport.content(activity);
		final NewsDetailFragment second = new NewsDetailFragment("43");
		// A second detail page, for article 43, goes into the right menu frame while article 42
		// stays in the content frame.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.right_menu_frame, second).commit();
		waitFor(() -> "Bridge closes".equals(title(second)));
		assertEquals("Harbour reopens", title(first));

		// After recreation the test holds the new activity, which must show article 42 again.
		activity = controller.recreate().get();
		waitFor(() -> "Harbour reopens".equals(text(activity, R.id.articleBackupTitleText)));
	}
}
