/*
 * Drives the notification services of all four app builds against a stub feed and checks the
 * notification each alarm posts. That notification gives the count of new articles in the chosen
 * category since the last check, a no-news text, or a failure text when the feed is down or
 * unreadable. startService stores a last check two hours back and starts the service. fireAlarm
 * sends each scheduled alarm that carries the service's notification action and waits for the
 * expected title and text. The last test checks the alarm receiver, the status notification's icon
 * and the receiver's removal on destroy.
 */
package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renverex.andronewsapp.struct.GlobalVariable;

import feedstub.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/**
	 * Both fields use the Robolectric application, so every service in a test shares one
	 * preference store and one notification manager.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private File data;

	/** Category 9 has three articles newer than two hours ago and one older. */
	@Before
	public void news() throws Exception {
		// Category 9 gets three articles within the last two hours and one 600 minutes old;
		// category 10's 20-minute-old article must not be counted.
		data = new TestSupport.FeedData().category(9, "Local", 1).category(10, "Abroad", 1)
				.article(1, 9, "Local one", minutesAgo(30), 1).article(2, 9, "Local two", minutesAgo(40), 1)
				.article(3, 9, "Local three", minutesAgo(50), 1).article(4, 9, "Local old", minutesAgo(600), 1)
				.article(5, 10, "Abroad one", minutesAgo(20), 1).serve();
		// The chosen category is 9, which matches the three new articles the alarms must report.
		GlobalVariable.getInstance().setCurrentCategoriesId("9");
	}

	@After
	public void stopFeed() {
		FeedServer.stop();
	}

	/** Starts the service with its last check two hours ago, as a user who chose category 9. */
	private void startService(Class<? extends Service> serviceClass) {
		// 120 * 60000 ms is two hours; the date and the hours-and-minutes are stored as separate
		// strings in the "yyyy-MM-dd" and "HHmm" formats.
		Date lastCheck = new Date(System.currentTimeMillis() - 120 * 60000);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_key_lastCheckDate), new SimpleDateFormat("yyyy-MM-dd").format(lastCheck))
				.putString(context.getString(R.string.pref_key_lastCheckTime), new SimpleDateFormat("HHmm").format(lastCheck))
				.commit();
		// Clearing notifications first keeps an earlier service's notification from satisfying
		// fireAlarm's wait.
		notifications.cancelAll();
		Robolectric.buildService(serviceClass).create().startCommand(0, 1);
	}

	/** Fires the service's repeating alarm and waits for the notification it posts. */
	private void fireAlarm(Class<? extends Service> serviceClass, String title, String text) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The alarm action is the service's canonical name plus ".notification", which keeps each
		// build's alarm apart from the others.
		String action = serviceClass.getCanonicalName() + ".notification";
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				alarm.operation.send();
		waitFor(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.string.news_notification);
			// The wait holds until the notification posted under the news_notification id shows
			// both the expected title and text, each compared as a string.
			return shown != null && title.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)))
					&& text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
	}

	@Test
	public void eachAlarmNotifiesTheNewArticlesOfTheCategorySinceTheLastCheck() throws Exception {
		Class<? extends Service> service = com.renverex.bpf_news.controller.NotificationService.class;
		startService(service);
		// The first alarm finds the three category 9 articles newer than the last check; the
		// second reports none, so the first must have moved the last check forward.
		fireAlarm(service, "News Update", "We have 3 new articles updated!");
		fireAlarm(service, "News Update", "No new articles updated");
		// a reply that is not the feed's JSON fails like a feed that is down
		byte[] news = Files.readAllBytes(data.toPath());
		Files.write(data.toPath(), "down for maintenance".getBytes());
		fireAlarm(service, "News Not Updated",
				"Please Check Your Internet Connection! Will try to update on next scheduled task!");
		Files.write(data.toPath(), news);
		// With the feed restored, the next alarm succeeds again but still finds nothing new.
		fireAlarm(service, "News Update", "No new articles updated");
		// Stopping the server gives the case where the feed cannot be reached at all.
		FeedServer.stop();
		fireAlarm(service, "News Not Updated",
				"Please Check Your Internet Connection! Will try to update on next scheduled task!");
	}

	@Test
	public void theOtherBuildsServicesNotifyTheSame() throws Exception {
		for (Class<? extends Service> service : java.util.Arrays.asList(
				com.renverex.kp_press.controller.NotificationService.class,
				com.renverex.rfb_news.controller.NotificationService.class,
				com.renverex.sg_insight.controller.NotificationService.class)) {
			// Each build's service starts from the same two-hour-old check, because startService
			// rewrites the preferences every time.
			startService(service);
			fireAlarm(service, "News Update", "We have 3 new articles updated!");
			fireAlarm(service, "News Update", "No new articles updated");
		}
	}

	@Test
	public void eachBuildsServiceHearsItsAlarmOnceShowsItsStatusWithAnIconAndStopsAlsoWithNewsSyncOff() throws Exception {
		for (Class<? extends Service> service : java.util.Arrays.asList(
				com.renverex.bpf_news.controller.NotificationService.class,
				com.renverex.kp_press.controller.NotificationService.class,
				com.renverex.rfb_news.controller.NotificationService.class,
				com.renverex.sg_insight.controller.NotificationService.class)) {
			// started by its own onCreate and by the app, it still listens once
			Intent alarm = new Intent(service.getCanonicalName() + ".notification");
			// Start ids 1 and 2 deliver two start commands after onCreate.
			ServiceController<? extends Service> running = Robolectric.buildService(service).create().startCommand(0, 1).startCommand(0, 2);
			// Exactly one receiver must answer the alarm action after both starts.
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).size());
			// Starting posts a notification under the news_notification id, and it must carry a
			// small icon.
			assertNotNull(shadowOf(notifications).getNotification(R.string.news_notification).getSmallIcon());
			running.destroy();
			// Destroying the service must unregister its receiver.
			assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).size());

			// With news sync switched off the service is still created, started and destroyed; the
			// test only requires that this runs without an error.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(context.getString(R.string.pref_key_newsSync), false).commit();
			Robolectric.buildService(service).create().startCommand(0, 1).destroy();
			// Clearing the preferences turns news sync back on for the next build in the loop.
			PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		}
	}
}
