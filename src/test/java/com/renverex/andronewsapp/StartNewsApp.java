package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import feedstub.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the feed stand-in (the data file of the
 * feed.data setting), and prints what each of its screens shows: the home page, the left menu and
 * the right menu. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsApp {

	@Test
	public void start() throws Exception {
		FeedServer.start(TestSupport.DEFAULT_DATA);
		final NewsActivity activity = TestSupport.startApp().get();
		waitFor(() -> TestSupport.rows(activity, R.id.homeHeadlinesList) >= 0
				&& TestSupport.rows(activity, R.id.homePopularsList) >= 0);
		print(activity, "Home page");
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> TestSupport.rows(activity, R.id.leftMenuBackupCategoriesList) > 0);
		print(activity, "Left menu");
		shadowOf(activity).clickMenuItem(2);
		waitFor(() -> true);
		print(activity, "Right menu");
		FeedServer.stop();
	}

	private static void print(NewsActivity activity, String screen) {
		StringBuilder text = new StringBuilder("==== " + activity.getTitle() + ": " + screen + " ====\n");
		collect(activity.getWindow().getDecorView(), text);
		System.out.println(text);
	}

	private static void collect(View view, StringBuilder text) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
