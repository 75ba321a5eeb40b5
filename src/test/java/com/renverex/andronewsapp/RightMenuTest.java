package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.content;
import static com.renverex.andronewsapp.TestSupport.text;
import static com.renverex.andronewsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.renverex.andronewsapp.fragment.HelpImageFragment;
import com.renverex.andronewsapp.fragment.HelpPageFragment;
import com.renverex.andronewsapp.fragment.SettingsPageFragment;
import com.renverex.bpf_news.controller.NotificationService;

import feedstub.FeedServer;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RightMenuTest {

	private ActivityController<NewsActivity> controller;
	private NewsActivity activity;

	@Before
	public void startFeed() throws Exception {
		FeedServer.start(TestSupport.DEFAULT_DATA);
	}

	@After
	public void closeApp() {
		controller.pause().stop().destroy();
		FeedServer.stop();
	}

	private void openRightMenu(String appName) {
		controller = TestSupport.startApp(appName);
		activity = controller.get();
		shadowOf(activity).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean showsTimeAt(String clock, int offsetHours) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(offsetHours));
		return clock.equals(format.format(now)) || clock.equals(format.format(now.minusMinutes(1)));
	}

	@Test
	public void showsFourClocksUpdatedEachMinuteHidesHelpInThisBuildAndOpensTheWebPages() throws Exception {
		openRightMenu(null);
		final String first = text(activity, R.id.rightMenuBackupClock1);
		assertTrue(showsTimeAt(first, 7));
		assertTrue(showsTimeAt(text(activity, R.id.rightMenuBackupClock2), 9));
		assertTrue(showsTimeAt(text(activity, R.id.rightMenuBackupClock3), 1));
		assertTrue(showsTimeAt(text(activity, R.id.rightMenuBackupClock4), -5));
		assertEquals(View.GONE, activity.findViewById(R.id.rightMenuBackupAccountHelp).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rightMenuBackupAccountTest).getVisibility());

		activity.findViewById(R.id.rightMenuBackupFeature1).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.site-alpha.example/index.php/771-market-studies", page.getDataString());
		activity.findViewById(R.id.rightMenuBackupFeature2).performClick();
		assertEquals("http://www.site-alpha.example/index.php/772-calculator",
				shadowOf(activity).getNextStartedActivity().getDataString());

		waitFor(125, () -> !first.equals(text(activity, R.id.rightMenuBackupClock1)));
		assertTrue(showsTimeAt(text(activity, R.id.rightMenuBackupClock1), 7));
	}

	@Test
	public void settingsAreSavedThroughTheServiceAndStopStartAndResetTheCheck() throws Exception {
		openRightMenu(null);
		activity.findViewById(R.id.rightMenuBackupAccountSettings).performClick();
		waitFor(() -> content(activity) instanceof SettingsPageFragment);
		NotificationService service = activity.getNotificationService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		CheckBox sync = (CheckBox) activity.findViewById(R.id.settingsNewsSync);
		CheckBox sound = (CheckBox) activity.findViewById(R.id.settingsSoundNotif);
		CheckBox autoReconnect = (CheckBox) activity.findViewById(R.id.settingsAutoReconnect);
		EditText interval = (EditText) activity.findViewById(R.id.settingsCheckInterval);
		assertTrue(sync.isChecked() && sound.isChecked() && autoReconnect.isChecked());
		assertEquals("300", interval.getText().toString());

		sound.performClick();
		autoReconnect.performClick();
		assertEquals(false, service.getSoundNotif());
		assertEquals(false, service.getAutoReconnect());

		interval.setText("120");
		activity.findViewById(R.id.settingsSaveInterval).performClick();
		assertEquals(120, service.getCheckUpdateTimeout());
		assertEquals(120000, alarms.getNextScheduledAlarm().getIntervalMs());

		sync.performClick();
		assertEquals(false, service.getNewsSync());
		assertEquals(0, alarms.getScheduledAlarms().size());
		sync.performClick();
		assertEquals(true, service.getNewsSync());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void helpOfTheSgInsightAppPagesThroughTheHelpImages() throws Exception {
		openRightMenu("SG-INSIGHT");
		activity.findViewById(R.id.rightMenuBackupAccountHelp).performClick();
		waitFor(() -> content(activity) instanceof HelpPageFragment && helpImage() == R.drawable.help1);
		activity.findViewById(R.id.helpNextButton).performClick();
		waitFor(() -> helpImage() == R.drawable.help2);
		activity.findViewById(R.id.helpNextButton).performClick();
		activity.findViewById(R.id.helpNextButton).performClick();
		waitFor(() -> helpImage() == R.drawable.help3);
		activity.findViewById(R.id.helpPreviousButton).performClick();
		waitFor(() -> helpImage() == R.drawable.help2);

		// a second help image beside the page keeps a view of its own, and so does the page
		final HelpImageFragment other = new HelpImageFragment(R.drawable.help3);
		activity.getSupportFragmentManager().beginTransaction().add(R.id.left_menu_frame, other).commit();
		waitFor(() -> helpImage(other.getView()) == R.drawable.help3);
		assertEquals(R.drawable.help2, helpImage(content(activity).getView()));

		activity = controller.recreate().get();
		waitFor(() -> content(activity) instanceof HelpPageFragment && helpImage() == R.drawable.help1);
	}

	private int helpImage() {
		return helpImage(activity.getWindow().getDecorView());
	}

	private static int helpImage(View page) {
		ImageView image = page == null ? null : (ImageView) page.findViewById(R.id.helpImageView);
		return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
