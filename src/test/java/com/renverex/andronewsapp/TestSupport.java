package com.renverex.andronewsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renverex.andronewsapp.fragment.CategoryFragment;
import com.renverex.andronewsapp.fragment.ChannelFragment;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.bpf_news.controller.NotificationService;

import feedstub.FeedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: data files for the feed stand-in, waiting for the app's fetches, and a
 * user's pull on a list.
 */
public class TestSupport {

	public static final File DEFAULT_DATA = new File(System.getProperty("feed.data", "stubs/feed/data.json"));

	/** A data file for the feed stand-in, beside a copy of its placeholder images. */
	public static class FeedData {
		private final JSONArray categories = new JSONArray();
		private final JSONArray articles = new JSONArray();

		public FeedData category(int id, String title, int parentId) throws Exception {
			categories.put(new JSONObject().put("id", id).put("title", title).put("parent_id", parentId));
			return this;
		}

		public FeedData article(int id, int catid, String title, String publishUp, int hits) throws Exception {
			articles.put(new JSONObject().put("id", id).put("catid", catid).put("title", title)
					.put("introtext", "<p>Intro of " + title + "</p>").put("fulltext", "<p>Body of " + title + "</p>")
					.put("publish_up", publishUp).put("hits", hits).put("image", "images/economy.png")
					.put("article_url", "index.php/" + id));
			return this;
		}

		public File save() throws Exception {
			Path dir = Files.createTempDirectory("feed");
			Files.createDirectories(dir.resolve("images"));
			for (File image : new File(DEFAULT_DATA.getParentFile(), "images").listFiles())
				Files.copy(image.toPath(), dir.resolve("images").resolve(image.getName()));
			File file = dir.resolve("data.json").toFile();
			write(file);
			return file;
		}

		public void write(File file) throws Exception {
			String json = new JSONObject().put("categories", categories).put("articles", articles).toString();
			Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		}

		public File serve() throws Exception {
			File file = save();
			FeedServer.start(file);
			return file;
		}
	}

	/**
	 * Starts the app as Android would: the notification service that it starts and binds is
	 * created and started, then the activity is opened.
	 */
	public static ActivityController<NewsActivity> startApp() {
		return startApp(null);
	}

	/** The same, as the build of that app name (null: this build's own). */
	public static ActivityController<NewsActivity> startApp(String appName) {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
				service.onBind(null));
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).create();
		if (appName != null)
			GlobalVariable.getInstance().setAppName(appName);
		return controller.start().postCreate(null).resume().visible();
	}

	/**
	 * Each test has a new application, as a new process would; the app's process-wide singletons
	 * are cleared to match, since the test classes share one class loader.
	 */
	private static void newProcess() {
		try {
			for (Class<?> type : new Class<?>[] { CategoryFragment.class, ChannelFragment.class, GlobalVariable.class }) {
				java.lang.reflect.Field instance = type.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	/** The local time that many minutes ago, as the feed writes it. */
	public static String minutesAgo(long minutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000));
	}

	/** Runs the main looper until the condition holds, while the fetches work in the background. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(15, condition);
	}

	public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** A finger pulling the list down from its top, or up from its bottom, and letting go. */
	public static void pull(PullToRefreshListView list, boolean fromTop) {
		int x = list.getWidth() / 2;
		int from = fromTop ? list.getHeight() / 10 : list.getHeight() * 9 / 10;
		int step = fromTop ? list.getHeight() / 8 : -list.getHeight() / 8;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 6; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, x, from + 6 * step, 0));
	}

	/** How many rows the list of that id holds, or -1 while there is no such list or adapter. */
	public static int rows(android.app.Activity activity, int listId) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) activity.findViewById(listId);
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	public static android.support.v4.app.Fragment content(NewsActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static String text(android.app.Activity activity, int id) {
		android.widget.TextView view = (android.widget.TextView) activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
