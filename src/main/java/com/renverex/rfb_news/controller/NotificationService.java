/*
 * Runs a service that keeps a status notification up and checks for new articles on a repeating
 * wake-up alarm. startNewsSync registers an inner receiver for this class's own alarm action and
 * schedules the alarm. Each alarm runs a CategoryArticlesCheck for the current categories,
 * starting from the stored last check date and time. The check's result is then posted under the
 * same notification id. Settings live in the default SharedPreferences. Clients bind through
 * NewsBinder to call the public methods, and onCreate must run first because it sets mSP, mNM and
 * mPAlarmIntent.
 */
package com.renverex.rfb_news.controller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.andronewsapp.sync.CategoryArticlesCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationService extends Service {
	private static final String TAG = NotificationService.class
			.getCanonicalName();
	/**
	 * Built from the canonical class name, so the alarm action string belongs to this class and
	 * the receiver's filter matches only it.
	 */
	private static final String CHECK_NEWS_UPDATE_ALARM = TAG
			+ ".notification";
	/**
	 * Created once in onCreate and reused for setting and cancelling alarms, so cancel always
	 * matches the alarm that was set.
	 */
	private PendingIntent mPAlarmIntent;

	// Identifier of the service notification, used to post and cancel it.
	private int NOTIFICATION = R.string.news_notification;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new NewsBinder();

	private List<INewsListener> mListeners = new ArrayList<>();
	private NotificationManager mNM = null;
	private SharedPreferences mSP = null;
	private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
	private BroadcastReceiver mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
	/**
	 * Guards both directions: startNewsSync does not register the receiver twice, and stopNewsSync
	 * does not unregister a receiver that was never registered, which would throw
	 * IllegalArgumentException.
	 */
	private boolean mAlarmReceiverRegistered = false;

	public void addListener(INewsListener listener) {
		if (mListeners.add(listener))
			Log.i(TAG, "Success to add Listener.");
		else if (!mListeners.add(listener))
			Log.e(TAG, "Failed to add Listener, some function will not work!!!");
	}

	public void removeListener(INewsListener listener) {
		// ArrayList.remove drops only the first equal element, so a listener added twice still has
		// one entry after a single successful call.
		if (mListeners.remove(listener))
			Log.i(TAG, "Success to remove Listener.");
		else if (!mListeners.remove(listener))
			Log.e(TAG, "Failed to remove Listener.");
	}

	// =============== SharedPreferences setting =================
	public boolean setAutoReconnect(boolean flag) {
		// commit writes synchronously and returns whether the write reached storage.
		return mSP.edit().putBoolean(
				getApplication().getString(R.string.pref_key_autoReconnect),
				flag).commit();
	}

	public boolean getAutoReconnect() {
		// Defaults to true when the key has never been written, so auto reconnect is on for a
		// fresh install.
		boolean autoReconnect = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_autoReconnect))) {
			autoReconnect = mSP.getBoolean(
					getApplication()
							.getString(R.string.pref_key_autoReconnect), true);
		}

		return autoReconnect;
	}

	// =============== SharedPreferences setting =================
	public boolean setNewsSync(boolean flag) {
		return mSP.edit()
				.putBoolean(
						getApplication()
								.getString(R.string.pref_key_newsSync), flag)
				.commit();
	}

	public boolean getNewsSync() {
		// Defaults to true when unset, so onStartCommand starts the sync unless the user turned it
		// off.
		boolean newsSync = true;
		if (mSP.contains(getApplication().getString(R.string.pref_key_newsSync))) {
			newsSync = mSP.getBoolean(
					getApplication().getString(R.string.pref_key_newsSync),
					true);
		}

		return newsSync;
	}

	public boolean setSoundNotif(boolean flag) {
		return mSP.edit().putBoolean(
				getApplication().getString(R.string.pref_key_soundNotif), flag)
				.commit();
	}

	public boolean getSoundNotif() {
		// Defaults to true when unset, so both result notifications play a sound until this is
		// switched off.
		boolean soundNotif = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_soundNotif))) {
			soundNotif = mSP
					.getBoolean(getApplication().getString(
							R.string.pref_key_soundNotif), true);
		}

		return soundNotif;
	}

	public boolean setCheckUpdateTimeout(long seconds) {
		// The interval is stored as a String, and getCheckUpdateTimeout parses it back with
		// Long.parseLong.
		return mSP.edit().putString(
				getApplication().getString(
						R.string.pref_key_refreshTimeLineInterval),
				String.valueOf(seconds)).commit();
	}

	public long getCheckUpdateTimeout() {
		long checkUpdateTimeout = 300;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_refreshTimeLineInterval))) {
			// A stored value such as "600" gives 600 seconds, so the alarm repeats every 600000
			// ms. A non-numeric string makes parseLong throw NumberFormatException.
			checkUpdateTimeout = Long
					.parseLong(mSP.getString(
							getApplication().getString(
									R.string.pref_key_refreshTimeLineInterval),
							"300"));
		}

		return checkUpdateTimeout;
	}

	public boolean setLastCheckDate() {
		// Locale.US keeps the digits ASCII so the stored year-month-day text has one fixed form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		return mSP.edit().putString(key, sdf.format(new Date(System.currentTimeMillis()))).commit();
	}

	public void setLastCheckDate(String date) {
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		// apply writes asynchronously and returns nothing, unlike the commit-based overload above.
		mSP.edit().putString(key, date).apply();
	}

	public String getLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// When nothing is stored yet, the check is given today's date.
		String lastCheckDate = sdf.format(new Date(System.currentTimeMillis()));
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		if (mSP.contains(key)) {
			lastCheckDate = mSP.getString(key, lastCheckDate);
		}
		return lastCheckDate;
	}

	public boolean setLastCheckTime() {
		// 24-hour clock with no separator: 9:05 pm is stored as "2105".
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		return mSP.edit().putString(key, sdf.format(new Date(System.currentTimeMillis()))).commit();
	}

	public boolean setLastCheckTime(String time) {
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		return mSP.edit().putString(key, time).commit();
	}

	public String getLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String lastCheckTime = sdf.format(new Date(System.currentTimeMillis()));
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		if (mSP.contains(key)) {
			lastCheckTime = mSP.getString(key, lastCheckTime);
		}
		return lastCheckTime;
	}

	// ==========================================================

	@Override
	public void onCreate() {
		
		// permitAll lifts every thread-policy check on API levels above 9, so disk or network work
		// on the main thread is neither logged nor blocked.
		if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		
		if (mNM == null)
			mNM = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

		if (mSP == null)
			mSP = PreferenceManager
					.getDefaultSharedPreferences(getApplication());

		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
		// its extras instead of creating a second one.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Starting itself makes the service started, not only bound. It then survives clients
		// unbinding, and onStartCommand runs and may start the sync.
		if (getAutoReconnect()) {
			Intent notificationServiceIntent = new Intent(this,
					NotificationService.class);
			startService(notificationServiceIntent);
		}

		// Display a notification about us starting.
		showNotification(getString(R.string.news_notification_updating));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		
		// Each start command calls startNewsSync again, which keeps the one receiver registration
		// and replaces the repeating alarm with one firing now.
		if(getNewsSync())
			startNewsSync();
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// stopNewsSync unregisters the receiver if startNewsSync registered it in this instance.
		stopNewsSync();

		// Cancel the persistent notification, the "stopped" one included.
		mNM.cancel(NOTIFICATION);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same NewsBinder, which exposes this instance.
		return mBinder;
	}

	// =============== News Commmand =================

	public void startNewsSync() {
		// The receiver is a non-static inner class, so it is registered at runtime against this
		// service rather than declared statically.
		if (!mAlarmReceiverRegistered) {
			registerReceiver(mAlarmReceiver, new IntentFilter(
					CHECK_NEWS_UPDATE_ALARM));
			mAlarmReceiverRegistered = true;
		}

		// With the default of 300 seconds, the interval passed below is 300000 ms.
		AlarmManager am = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);

		// Fire now, then repeat every check-update timeout (stored in seconds).
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				getCheckUpdateTimeout()*1000, mPAlarmIntent);

		showNotification(getString(R.string.news_notification_started));
	}

	public void stopNewsSync() {
		// Cancel alarm
		AlarmManager am = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);
		// cancel removes any alarm whose intent matches mAlarmIntent, whichever method set it.
		am.cancel(mPAlarmIntent);
		
		// The receiver holds the service context, so the registration is undone here.
		if (mAlarmReceiverRegistered) {
			unregisterReceiver(mAlarmReceiver);
			mAlarmReceiverRegistered = false;
		}

		showNotification(getString(R.string.news_notification_stoped));
	}
	
	/**
	 * Only the alarm is replaced, so the receiver must already be registered by startNewsSync for
	 * the new alarms to be handled. Calling this after setCheckUpdateTimeout makes the new
	 * interval take effect at once, with a first fire now.
	 */
	public void resetNewsSync() {
		// Cancel alarm
		AlarmManager am = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);
		am.cancel(mPAlarmIntent);
		
		// Reset alarm
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				getCheckUpdateTimeout()*1000, mPAlarmIntent);
	}

	private void startRingtone() {
		// Plays the default notification sound once. The Ringtone object is local and is not kept
		// for stopping.
		Uri ringtoneUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone mRingtone = RingtoneManager.getRingtone(
				getApplicationContext(), ringtoneUri);
		mRingtone.play();
	}

	/**
	 * Show a notification while this service is running.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String status) {
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NewsActivity.class), 0);

		// Every status goes out under the single NOTIFICATION id, replacing whatever is shown,
		// including a previous update result. Auto-cancel removes it when tapped.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notif)
				.setContentInfo(getText(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.news_notification_label))
				.setContentText(status).setContentIntent(contentIntent)
				.setAutoCancel(true).build();

		// Send the notification.
		// The same id is used later to cancel it.
		mNM.notify(NOTIFICATION, notification);

	}

	/**
	 * Clients in the same process cast the binder from onBind to this class and call getService.
	 */
	public class NewsBinder extends Binder {
		public NotificationService getService() {
			// Return this instance of NotificationService so clients can call
			// public methods
			return NotificationService.this;
		}
	}

	public interface INewsListener {
		public void onNewsConnected();

		public void onNewsNotconnected();

		public void onNewsNeedUpdate();
	}

	/**
	 * Handles each alarm broadcast by starting a fresh article check, with callbacks that post the
	 * outcome.
	 */
	private class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {

		/**
		 * These three fields are overwritten on every alarm and every callback, so they hold only
		 * the latest check.
		 */
		private String messageTitle;
		private String messageDetail;
		private CategoryArticlesCheck cac;

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The action test makes the receiver ignore any broadcast other than the alarm.
			if (CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())) {
				Context mContext = context;
				Log.d(TAG, "News Update Notification started");

				cac = new CategoryArticlesCheck(context);
				// The category ids come from the GlobalVariable singleton as they stand when the
				// alarm fires.
				String categoriesId = GlobalVariable.getInstance().getCurrentCategoriesId();
				cac.setIds(categoriesId);
				// The stored stamps are read before startCheck; if nothing is stored, today's date
				// and the current time are used.
				cac.setLastCheckDate(getLastCheckDate());
				cac.setLastCheckTime(getLastCheckTime());
				cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {
					@Override
					public void onDataUpdate(String categoryId, int newArticleCount) {
						// Stamps are updated only on this path, so after a failure the next check
						// starts again from the last successful one.
						setLastCheckDate();
						setLastCheckTime();
						messageTitle = "News Update";
						// Three new articles give "We have 3 new articles updated!", one gives the
						// singular text, and zero or a negative count gives "No new articles
						// updated".
						if (newArticleCount > 1) {
							messageDetail = "We have " + newArticleCount + " new articles updated!";
						} else if (newArticleCount == 1) {
							messageDetail = "We have 1 new article updated!";
						} else {
							messageDetail = "No new articles updated";
						}
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								mContext).setSmallIcon(R.drawable.notif)
								.setAutoCancel(true).setContentTitle(messageTitle)
								.setContentText(messageDetail);
						// Creates an explicit intent for an Activity in your app
						Intent resultIntent = new Intent(mContext,
								NewsActivity.class);

						// The stack builder object will contain an artificial back stack for
						// the
						// started Activity.
						// This ensures that navigating backward from the Activity leads out
						// of
						// your app to the Home screen.
						TaskStackBuilder stackBuilder = TaskStackBuilder
								.from(mContext);
						// Adds the back stack for the Intent (but not the Intent itself)
						stackBuilder.addParentStack(NewsActivity.class);

						// Adds the Intent that starts the Activity to the top of the stack
						stackBuilder.addNextIntent(resultIntent);
						// Both callbacks use request code 0 with FLAG_UPDATE_CURRENT, so they
						// share and update one PendingIntent.
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						// The same id as the status notification is used, so this result replaces
						// the "started" or "updating" text.
						mNM.notify(NOTIFICATION, mBuilder.getNotification());
						// The sound is played separately from the notification and only while the
						// sound preference is true.
						if (getSoundNotif())
							startRingtone();
						Log.d(TAG, "News Update Notification updated");
					}

					@Override
					public void onDataNotUpdated() {
						// The last check date and time are left untouched, so the next scheduled
						// check retries the same period.
						messageTitle = "News Not Updated";
						messageDetail = "Please Check Your Internet Connection! Will try to update on next scheduled task!";
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								mContext).setSmallIcon(R.drawable.notif)
								.setAutoCancel(true).setContentTitle(messageTitle)
								.setContentText(messageDetail);

						Intent resultIntent = new Intent(mContext,
								NewsActivity.class);


						TaskStackBuilder stackBuilder = TaskStackBuilder
								.from(mContext);

						stackBuilder.addParentStack(NewsActivity.class);

						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						mNM.notify(NOTIFICATION, mBuilder.getNotification());
						if (getSoundNotif())
							startRingtone();
						Log.d(TAG, "News Not Update Notification updated");
					}
				});
				// All inputs and the listener are set above before the check is started, so the
				// callbacks see a fully configured check.
				cac.startCheck();
			}
		}
	}
}
