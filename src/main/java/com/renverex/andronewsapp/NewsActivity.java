package com.renverex.andronewsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renverex.andronewsapp.fragment.HomePageFragment;
import com.renverex.andronewsapp.fragment.ReloadFragment;
import com.renverex.andronewsapp.slidingmenu.BaseActivity;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.bpf_news.controller.NotificationService;

/**
 * The app's only activity: the news content in the middle, the categories in the left menu and
 * the clocks and settings in the right one. It starts and binds this build's NotificationService.
 */
public class NewsActivity extends BaseActivity {

	private static final int MENU_CATEGORIES = 1;
	private static final int MENU_MORE = 2;

	private Fragment mContent = null;
	private String mContentTag = null;
	private NotificationService mNotificationService = null;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mNotificationService = ((NotificationService.NewsBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mNotificationService = null;
		}
	};

	public NewsActivity() {
		super(R.string.app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menus read these once their fragments are created, which happens after onCreate.
		GlobalVariable.getInstance().setAppName(getString(R.string.app_name));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GlobalVariable.getInstance().setScreenWidth(metrics.widthPixels);
		GlobalVariable.getInstance().setScreenHeight(metrics.heightPixels);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		setContentView(R.layout.content_frame);
		if (savedInstanceState == null) {
			switchContent(new HomePageFragment(), HomePageFragment.TAG, false);
		} else {
			mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}

		Intent serviceIntent = new Intent(this, NotificationService.class);
		startService(serviceIntent);
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * The bound notification service, or null while it is not bound.
	 */
	public NotificationService getNotificationService() {
		return mNotificationService;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CATEGORIES, Menu.NONE, R.string.menu_categories)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_MORE, Menu.NONE, R.string.menu_more)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CATEGORIES:
			getSlidingMenu().showMenu();
			return true;
		case MENU_MORE:
			getSlidingMenu().showSecondaryMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Puts the fragment in the content; the menu stays open for a category with sub categories,
	 * so that its channels can be picked. A ReloadFragment keeps the page that failed, to load it
	 * again.
	 */
	public void switchContent(Fragment fragment, String tag, boolean hasSubCategories) {
		if (fragment instanceof ReloadFragment) {
			if (mContent instanceof ReloadFragment)
				return;
			((ReloadFragment) fragment).setFailedContent(mContent, mContentTag);
			finishLoadingContent();
		}
		mContent = fragment;
		mContentTag = tag;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment, tag).commit();
		if (!hasSubCategories)
			getSlidingMenu().showContent();
	}

	public void loadingContent() {
		findViewById(R.id.contentLoading).setVisibility(View.VISIBLE);
	}

	public void finishLoadingContent() {
		findViewById(R.id.contentLoading).setVisibility(View.GONE);
	}

	public Intent findFacebookClient() {
		return findClient("com.facebook.katana");
	}

	public Intent findTwitterClient() {
		return findClient("com.twitter.android");
	}

	public Intent findBBMClient() {
		return findClient("com.bbm");
	}

	public Intent findLineClient() {
		return findClient("jp.naver.line.android");
	}

	public Intent findWhatsappClient() {
		return findClient("com.whatsapp");
	}

	public Intent findGMailClient() {
		return findClient("com.google.android.gm");
	}

	public Intent findYMailClient() {
		return findClient("com.yahoo.mobile.client.android.mail");
	}

	/**
	 * A text ACTION_SEND intent aimed at the installed app of that package, or null when it is
	 * not installed.
	 */
	private Intent findClient(String packageName) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		for (ResolveInfo info : getPackageManager().queryIntentActivities(sendIntent, 0)) {
			if (packageName.equals(info.activityInfo.packageName)) {
				sendIntent.setClassName(packageName, info.activityInfo.name);
				return sendIntent;
			}
		}
		return null;
	}
}
