package com.renverex.bpf_news.controller;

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

/**
 * Background Service used to update the news on currently selected Category,
 * and send notification if any news are updated
 * 
 * 
 */
public class NotificationService extends Service {
	private static final String TAG = NotificationService.class
			.getCanonicalName();
	private static final String CHECK_NEWS_UPDATE_ALARM = TAG + ".notification";

	private PendingIntent mPAlarmIntent;
	private int NOTIFICATION = R.string.news_notification;
	private final IBinder mBinder = new NewsBinder();
	private List<INewsListener> mListeners = new ArrayList<INewsListener>();
	private NotificationManager mNM = null;
	private SharedPreferences mSP = null;

	private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
	private BroadcastReceiver mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
	private boolean mAlarmReceiverRegistered = false;

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class NewsBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	/**
	 * Register a listener on Notification Updates
	 * 
	 * @param listener
	 *            news listener interface implementor
	 */
	public void addListener(INewsListener listener) {
		// List.add on an ArrayList always returns true, so listeners are appended even when
		// already present and the same listener may be notified twice.
		if (mListeners.add(listener)) {
			Log.i(TAG, "Success to add Listener.");
		} else {
			if (!mListeners.add(listener)) {
				Log.e(TAG, "Failed to add Listener, some function will not work!!!");
			}
		}
	}

	/**
	 * Remove a listener on Notification Updates
	 * 
	 * @param listener
	 *            news listener interface implementor
	 */
	public void removeListener(INewsListener listener) {
		// Only the first matching entry is removed on each call; the else branch tries a second
		// remove, which can take out a duplicate entry.
		if (mListeners.remove(listener)) {
			Log.i(TAG, "Success to remove Listener.");
		} else {
			if (!mListeners.remove(listener)) {
				Log.e(TAG, "Failed to remove Listener.");
			}
		}
	}

	/**
	 * Interface to define Listeners on News processor, such as when connected
	 * to net, when news need to be updated, when not connected to net.
	 * 
	 * 
	 */
	public interface INewsListener {
		public void onNewsNeedUpdate();

		public void onNewsConnected();

		public void onNewsNotconnected();
	}

	/**
	 * Set the status of Notification service to auto reconnect on app startup
	 * 
	 * @param flag
	 *            is autoreconnect set to true or not
	 * @return true if success to save preference
	 */
	public boolean setAutoReconnect(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit();
		editor.putBoolean(
				getApplication().getString(R.string.pref_key_autoReconnect),
				flag);
		return editor.commit();
	}

	/**
	 * Get the status of Notification service to auto reconnect on app startup
	 * 
	 * @return status of autoreconnect
	 */
	public boolean getAutoReconnect() {
		// Defaults to true when the key has never been saved.
		boolean autoReconnect = true;

		if (mSP.contains(getApplication().getString(
				R.string.pref_key_autoReconnect))) {
			autoReconnect = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_autoReconnect), true);
		}

		return autoReconnect;
	}

	/**
	 * Set the status of Notification service to auto sync/read news on app
	 * startup
	 * 
	 * @param flag
	 *            is autosync of news set to true or not
	 * @return true if success to save preference
	 */
	public boolean setNewsSync(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit();
		editor.putBoolean(
				getApplication().getString(R.string.pref_key_newsSync), flag);
		return editor.commit();
	}

	/**
	 * Get the status of Notification service to auto sync/read news on app
	 * startup
	 * 
	 * @return status of autosync
	 */
	public boolean getNewsSync() {
		// Defaults to true when the key has never been saved.
		boolean newsSync = true;

		if (mSP.contains(getApplication().getString(R.string.pref_key_newsSync))) {
			newsSync = mSP.getBoolean(
					getApplication().getString(R.string.pref_key_newsSync),
					true);
		}

		return newsSync;
	}

	/**
	 * Set the status of sound notification
	 * 
	 * @param flag
	 *            true if it is set, otherwise no
	 * @return true if success to save preference
	 */
	public boolean setSoundNotif(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit();
		editor.putBoolean(
				getApplication().getString(R.string.pref_key_soundNotif), flag);
		return editor.commit();
	}

	/**
	 * Get the status of sound notification
	 * 
	 * @return true if it will create sound
	 */
	public boolean getSoundNotif() {
		// Sound is on by default when the key has never been saved.
		boolean soundNotif = true;

		if (mSP.contains(getApplication().getString(
				R.string.pref_key_soundNotif))) {
			soundNotif = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_soundNotif), true);
		}

		return soundNotif;
	}

	/**
	 * Function to set the news check interval
	 * 
	 * @param seconds
	 *            the refresh interval in seconds
	 * @return true if successful
	 */
	public boolean setCheckUpdateTimeout(long seconds) {
		SharedPreferences.Editor editor = mSP.edit();
		// Stored as a string, so a preference screen can edit it; the getter parses it back.
		editor.putString(
				getApplication().getString(
						R.string.pref_key_refreshTimeLineInterval),
				String.valueOf(seconds));
		return editor.commit();
	}

	/**
	 * Function to get the news check interval
	 * 
	 * @return the refresh interval in seconds, 300 if never set
	 */
	public long getCheckUpdateTimeout() {
		// 300 seconds is five minutes between checks when nothing has been saved.
		long checkUpdateTimeout = 300;

		if (mSP.contains(getApplication().getString(
				R.string.pref_key_refreshTimeLineInterval))) {
			// Long.parseLong throws NumberFormatException if the stored text is not a whole
			// number.
			checkUpdateTimeout = Long.parseLong(mSP.getString(
					getApplication().getString(
							R.string.pref_key_refreshTimeLineInterval),
					"300"));
		}

		return checkUpdateTimeout;
	}

	/**
	 * Function to set the last news check Date
	 * 
	 * @return true if successful
	 */
	public boolean setLastCheckDate() {
		// Uses the device's local time zone for the date, in the digits that the feed reads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(key, sdf.format(new Date(System.currentTimeMillis())));
		return editor.commit();
	}

	/**
	 * Function to set the last News check date
	 * 
	 * @param date
	 *            the date string in format "yyyy-MM-dd"
	 */
	public void setLastCheckDate(String date) {
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(key, date);
		// apply writes asynchronously and reports no result, unlike the other setters, which
		// commit and return its outcome.
		editor.apply();
	}

	/**
	 * Function to get the last News check date
	 * 
	 * @return Date of last News checked, or the current date if never
	 *         checked, in format "yyyy-MM-dd"
	 */
	public String getLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		// When no date has been saved, the current date is returned, so a first check only asks
		// for today's news.
		String lastCheckDate = sdf.format(new Date(System.currentTimeMillis()));

		String key = getApplication().getString(R.string.pref_key_lastCheckDate);

		if (mSP.contains(key)) {
			lastCheckDate = mSP.getString(key, lastCheckDate);
		}

		return lastCheckDate;
	}

	/**
	 * Function to set News last Check Time to the current time, in format
	 * HHmm, ex: 5:32 get : 0532
	 * 
	 * @return true if successful
	 */
	public boolean setLastCheckTime() {
		// "HHmm" is a 24-hour format with no separator, e.g. 17:05 becomes "1705".
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(key, sdf.format(new Date(System.currentTimeMillis())));
		return editor.commit();
	}

	/**
	 * Function to set News last Check Time given time data in string
	 * 
	 * @param time
	 *            set the last Check Time, must be in format HHmm, ex: 5:32 get
	 *            : 0532
	 * @return true if successful
	 */
	public boolean setLastCheckTime(String time) {
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(key, time);
		return editor.commit();
	}

	/**
	 * Function to get News last Check Time
	 * 
	 * @return Last News Check time, if none, return current time in format HHmm
	 *         , ex: 5:32 get : 0532
	 */
	public String getLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		// Without a saved time, the current time is used, so the first check sees nothing older
		// than now.
		String lastCheckTime = sdf.format(new Date(System.currentTimeMillis()));

		String key = getApplication().getString(R.string.pref_key_lastCheckTime);

		if (mSP.contains(key)) {
			lastCheckTime = mSP.getString(key, lastCheckTime);
		}

		return lastCheckTime;
	}

	@Override
	public void onCreate() {
		// Set Policy for HTTP Connectivity in UI thread
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		if (null == mNM) {
			mNM = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
		}

		if (null == mSP) {
			mSP = PreferenceManager.getDefaultSharedPreferences(getApplication());
		}

		// FLAG_UPDATE_CURRENT keeps one PendingIntent for this action, so start and cancel act on
		// the same alarm.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Starting itself keeps the service running after bound clients unbind, instead of living
		// only while bound.
		if (getAutoReconnect()) {
			Intent notificationServiceIntent = new Intent(this,
					NotificationService.class);
			startService(notificationServiceIntent);
		}

		// The status notification shares the NOTIFICATION id with the update notifications, so
		// each replaces the previous one.
		showNotification(getString(R.string.news_notification_updating));
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		if (getNewsSync()) {
			startNewsSync();
		}

		// START_STICKY asks the system to restart the service after it is killed; the intent may
		// then be null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Disconnect News Sync
		stopNewsSync();

		// Cancel the notification, the "stopped" one included
		mNM.cancel(NOTIFICATION);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Starts the pending alarm
	 */
	public void startNewsSync() {
		// The receiver is registered once, and before the alarm fires, or the first broadcast is
		// missed.
		if (!mAlarmReceiverRegistered) {
			registerReceiver(mAlarmReceiver, new IntentFilter(
					CHECK_NEWS_UPDATE_ALARM));
			mAlarmReceiverRegistered = true;
		}

		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis(), getCheckUpdateTimeout() * 1000,
						mPAlarmIntent);

		showNotification(getString(R.string.news_notification_started));
	}

	/**
	 * Stops the pending alarm
	 */
	public void stopNewsSync() {
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.cancel(mPAlarmIntent);

		// Only a receiver that startNewsSync registered is unregistered.
		if (mAlarmReceiverRegistered) {
			unregisterReceiver(mAlarmReceiver);
			mAlarmReceiverRegistered = false;
		}

		showNotification(getString(R.string.news_notification_stoped));
	}

	/**
	 * Stops and start the pending alarm with new data
	 */
	public void resetNewsSync() {
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.cancel(mPAlarmIntent);

		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis(), getCheckUpdateTimeout() * 1000,
						mPAlarmIntent);
	}

	/**
	 * Play the default notification sound
	 */
	private void startRingtone() {
		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone mRingtone = RingtoneManager.getRingtone(getApplicationContext(),
				ringtoneUri);
		// getRingtone can return null when no default sound is set, which would make play throw.
		mRingtone.play();
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification(String status) {
		// The PendingIntent to launch our activity if the user selects
		// this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NewsActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notif)
				.setContentInfo(getText(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.news_notification_label))
				.setContentText(status).setContentIntent(contentIntent)
				.setAutoCancel(true).build();

		// Send the notification.
		// We use a string id because it is a unique number. We use it later to
		// cancel.
		mNM.notify(NOTIFICATION, notification);
	}

	/**
	 * Broadcast Receiver for Service, this will receive Alarm Broadcasting from
	 * system alarm, and start a connection to News Host to read some News newer
	 * than the last news received time.
	 * 
	 * 
	 */
	private class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {
		private String messageTitle;
		private String messageDetail;

		private CategoryArticlesCheck cac;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the alarm action is handled; other broadcasts are ignored.
			if (CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())) {
				final Context mContext = context;

				Log.d(TAG, "News Update Notification started");

				// A new checker is made on every alarm, and the field holds only the latest one.
				cac = new CategoryArticlesCheck(context);

				String categoriesId = GlobalVariable.getInstance()
						.getCurrentCategoriesId();
				cac.setIds(categoriesId);

				// Only articles newer than the stored last date and time are checked.
				cac.setLastCheckDate(getLastCheckDate());
				cac.setLastCheckTime(getLastCheckTime());

				cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {

					@Override
					public void onDataUpdate(String categoryId,
							int newArticleCount) {
						// The last check date and time are moved forward only on success, so a
						// failed check is retried from the same point next time.
						setLastCheckDate();
						setLastCheckTime();

						messageTitle = "News Update";

						// Zero or a negative count gives the "No new articles" text.
						if (newArticleCount > 1) {
							messageDetail = "We have " + newArticleCount
									+ " new articles updated!";
						} else if (newArticleCount == 1) {
							messageDetail = "We have 1 new article updated!";
						} else {
							messageDetail = "No new articles updated";
						}

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								mContext).setSmallIcon(R.drawable.notif)
								.setAutoCancel(true).setContentTitle(messageTitle)
								.setContentText(messageDetail);
						// Creates an explicit intent for an Activity in your
						// app
						Intent resultIntent = new Intent(mContext,
								NewsActivity.class);

						// The stack builder object will contain an artificial
						// back stack for the
						// started Activity.
						// This ensures that navigating backward from the
						// Activity leads out of
						// your app to the Home screen.
						TaskStackBuilder stackBuilder = TaskStackBuilder
								.from(mContext);

						// Adds the back stack for the Intent (but not the
						// Intent itself)
						stackBuilder.addParentStack(NewsActivity.class);
						// Adds the Intent that starts the Activity to the top
						// of the stack
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);

						mBuilder.setContentIntent(resultPendingIntent);

						// The shared NOTIFICATION id means this replaces the running status
						// notification instead of adding a new one.
						mNM.notify(NOTIFICATION, mBuilder.getNotification());

						if (getSoundNotif()) {
							startRingtone();
						}

						Log.d(TAG, "News Update Notification updated");
					}

					@Override
					public void onDataNotUpdated() {
						// The last check time is not moved here, so the next alarm asks again for
						// the same window.
						messageTitle = "News Not Updated";
						messageDetail = "Please Check Your Internet Connection! Will try to update on next scheduled task!";

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								mContext).setSmallIcon(R.drawable.notif)
								.setAutoCancel(true).setContentTitle(messageTitle)
								.setContentText(messageDetail);
						// Creates an explicit intent for an Activity in your
						// app
						Intent resultIntent = new Intent(mContext,
								NewsActivity.class);

						// The stack builder object will contain an artificial
						// back stack for the
						// started Activity.
						// This ensures that navigating backward from the
						// Activity leads out of
						// your app to the Home screen.
						TaskStackBuilder stackBuilder = TaskStackBuilder
								.from(mContext);

						// Adds the back stack for the Intent (but not the
						// Intent itself)
						stackBuilder.addParentStack(NewsActivity.class);
						// Adds the Intent that starts the Activity to the top
						// of the stack
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);

						mBuilder.setContentIntent(resultPendingIntent);

						mNM.notify(NOTIFICATION, mBuilder.getNotification());

						if (getSoundNotif()) {
							startRingtone();
						}

						Log.d(TAG, "News Not Update Notification updated");
					}
				});

				cac.startCheck();
			}
		}
	}

}
