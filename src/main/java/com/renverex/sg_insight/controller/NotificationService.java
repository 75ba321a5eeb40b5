/*
 * Runs a sticky Android service that arms a repeating wake-up alarm and, on each alarm broadcast,
 * asks CategoryArticlesCheck whether the current categories changed since the stored last-check
 * date and time, then posts a status notification. Settings live in the default shared preferences
 * and fall back to defaults when absent: auto reconnect, sync on or off, sound, the check interval
 * in seconds, and the last check date and time. onCreate must run first, because it sets mNM, mSP
 * and mPAlarmIntent, which the other methods use. startNewsSync, stopNewsSync and resetNewsSync
 * arm, disarm and re-arm the alarm, and clients reach the service through NewsBinder.
 */
package com.renverex.sg_insight.controller;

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
	 * Action string for the alarm broadcast; mAlarmIntent and the receiver's IntentFilter both use
	 * it, so alarms only reach CheckNewsUpdateAlarmReceiver while the two match.
	 */
	private static final String CHECK_NEWS_UPDATE_ALARM = TAG + ".notification";
	/**
	 * Built once in onCreate from mAlarmIntent; the same object is handed to setRepeating and to
	 * cancel, so cancel finds exactly the alarm that was set.
	 */
	private PendingIntent mPAlarmIntent;

	/**
	 * Notification id shared by every post in this service, so the updating, started, stopped and
	 * result notifications replace one another in a single slot.
	 */
	private int NOTIFICATION = R.string.news_notification;

	/**
	 * Handed to clients from onBind; its getService returns this running instance.
	 */
	private final IBinder mBinder = new NewsBinder();

	private List<INewsListener> mListeners = new ArrayList<INewsListener>();

	private NotificationManager mNM = null;

	private SharedPreferences mSP = null;

	private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
	private BroadcastReceiver mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
	/**
	 * Guards registerReceiver and unregisterReceiver so repeated start or stop calls don't
	 * register twice or unregister a receiver that isn't registered, which throws
	 * IllegalArgumentException.
	 */
	private boolean mAlarmReceiverRegistered = false;

	public interface INewsListener {
		public void onNewsConnected();

		public void onNewsNeedUpdate();

		public void onNewsNotconnected();
	}

	public class NewsBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	/**
	 * ArrayList.add returns true, so the success branch is taken and the same listener can be held
	 * more than once.
	 */
	public void addListener(INewsListener listener) {
		if (mListeners.add(listener)) {
			Log.i(TAG, "Success to add Listener.");
		} else {
			if (!mListeners.add(listener)) {
				Log.e(TAG, "Failed to add Listener, some function will not work!!!");
			}
		}
	}

	/**
	 * List.remove drops only the first matching entry; when the listener isn't held, removal is
	 * tried a second time before the error is logged.
	 */
	public void removeListener(INewsListener listener) {
		if (mListeners.remove(listener)) {
			Log.i(TAG, "Success to remove Listener.");
		} else {
			if (!mListeners.remove(listener)) {
				Log.e(TAG, "Failed to remove Listener.");
			}
		}
	}

	/**
	 * Written with commit, so the write is synchronous and the result is false if storage fails.
	 */
	public boolean setAutoReconnect(boolean flag) {
		return mSP.edit().putBoolean(
				this.getApplication()
						.getString(R.string.pref_key_autoReconnect), flag)
				.commit();
	}

	/**
	 * Defaults to true when the key has never been stored; the same pattern serves the sync and
	 * sound flags below.
	 */
	public boolean getAutoReconnect() {
		boolean autoReconnect = true;

		if (mSP.contains(this.getApplication().getString(
				R.string.pref_key_autoReconnect))) {
			autoReconnect = mSP
					.getBoolean(this.getApplication().getString(
							R.string.pref_key_autoReconnect), true);
		}

		return autoReconnect;
	}

	public boolean setNewsSync(boolean flag) {
		return mSP.edit().putBoolean(
				this.getApplication().getString(R.string.pref_key_newsSync),
				flag).commit();
	}

	public boolean getNewsSync() {
		boolean newsSync = true;

		if (mSP.contains(this.getApplication().getString(
				R.string.pref_key_newsSync))) {
			newsSync = mSP
					.getBoolean(
							this.getApplication().getString(
									R.string.pref_key_newsSync), true);
		}

		return newsSync;
	}

	public boolean setSoundNotif(boolean flag) {
		return mSP.edit().putBoolean(
				this.getApplication()
						.getString(R.string.pref_key_soundNotif), flag)
				.commit();
	}

	public boolean getSoundNotif() {
		boolean soundNotif = true;

		if (mSP.contains(this.getApplication().getString(
				R.string.pref_key_soundNotif))) {
			soundNotif = mSP.getBoolean(this.getApplication().getString(
					R.string.pref_key_soundNotif), true);
		}

		return soundNotif;
	}

	/**
	 * Stored as a decimal string because getCheckUpdateTimeout reads it with getString and
	 * parseLong, e.g. 600 becomes "600".
	 */
	public boolean setCheckUpdateTimeout(long seconds) {
		return mSP.edit().putString(
				this.getApplication().getString(
						R.string.pref_key_refreshTimeLineInterval),
				String.valueOf(seconds)).commit();
	}

	/**
	 * Falls back to 300 seconds; a stored value that isn't a whole number makes parseLong throw
	 * NumberFormatException. Callers multiply by 1000 for the alarm, so 300 gives 300000 ms.
	 */
	public long getCheckUpdateTimeout() {
		long checkUpdateTimeout = 300;

		if (mSP.contains(this.getApplication().getString(
				R.string.pref_key_refreshTimeLineInterval))) {

			checkUpdateTimeout = Long
					.parseLong(mSP
							.getString(this.getApplication().getString(
									R.string.pref_key_refreshTimeLineInterval),
									"300"));

		}

		return checkUpdateTimeout;
	}

	
	/**
	 * Records today's date as four-digit year, two-digit month and two-digit day joined by dashes,
	 * formatted in the device's default time zone.
	 */
	public boolean setLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckDate);

		return mSP.edit().putString(key,
				sdf.format(new Date(System.currentTimeMillis()))).commit();
	}
	
	/**
	 * Uses apply, so the write is asynchronous and no success flag is returned, unlike the
	 * commit-based setters.
	 */
	public void setLastCheckDate(String date) {
		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckDate);

		mSP.edit().putString(key, date).apply();
	}

	/**
	 * With nothing stored, returns today's date in the same yyyy-MM-dd form that setLastCheckDate
	 * writes.
	 */
	public String getLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

		String lastCheckDate = sdf
				.format(new Date(System.currentTimeMillis()));

		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckDate);

		if (mSP.contains(key)) {
			lastCheckDate = mSP.getString(key, lastCheckDate);
		}

		return lastCheckDate;
	}
	
	/**
	 * HHmm is 24-hour time without a separator, so five past nine in the evening is stored as
	 * "2105".
	 */
	public boolean setLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm",
				Locale.US);

		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckTime);

		return mSP.edit().putString(key,
				sdf.format(new Date(System.currentTimeMillis()))).commit();
	}
	
	public boolean setLastCheckTime(String time) {
		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckTime);

		return mSP.edit().putString(key, time).commit();
	}

	/**
	 * With nothing stored, returns the current time in HHmm form.
	 */
	public String getLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm",
				Locale.US);

		String lastCheckTime = sdf
				.format(new Date(System.currentTimeMillis()));

		String key = this.getApplication().getString(
				R.string.pref_key_lastCheckTime);

		if (mSP.contains(key)) {
			lastCheckTime = mSP.getString(key, lastCheckTime);
		}

		return lastCheckTime;
	}

	@Override
	public void onCreate() {
		
		// A permit-all thread policy lets disk and network calls run on the main thread without
		// StrictMode penalties; it is applied only when the SDK level is above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Null checks keep an already-set manager or preferences instance if onCreate runs again
		// on the same object.
		if (mNM == null) {
			mNM = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
		}

		if (mSP == null) {
			mSP = PreferenceManager.getDefaultSharedPreferences(getApplication());
		}

		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent identity on each
		// creation, so alarms set earlier can still be cancelled with this one.
		mPAlarmIntent = PendingIntent.getBroadcast(NotificationService.this, 0,
				mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Starting itself makes the service a started service, not only a bound one, so
		// onStartCommand runs and START_STICKY applies.
		if (getAutoReconnect()) {
			Intent notificationServiceIntent = new Intent(this,
					NotificationService.class);

			startService(notificationServiceIntent);
		}

		showNotification(this.getString(R.string.news_notification_updating));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		// Sync defaults to on, so a fresh install begins checking as soon as the service is
		// started.
		if (getNewsSync()) {
			startNewsSync();
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * The notification is cancelled after stopNewsSync, which posts a stopped notification under
	 * the same id.
	 */
	@Override
	public void onDestroy() {
		// Cancels the alarm and unregisters the receiver so no broadcast reaches the receiver
		// after the service is gone.
		stopNewsSync();

		// Cancel the persistent notification, the "stopped" one included.
		mNM.cancel(NOTIFICATION);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Because the first trigger is the current time, a check fires right away; calling again with
	 * the same PendingIntent replaces the existing alarm instead of adding another.
	 */
	public void startNewsSync() {
		if (!mAlarmReceiverRegistered) {
			registerReceiver(mAlarmReceiver, new IntentFilter(
					CHECK_NEWS_UPDATE_ALARM));
			mAlarmReceiverRegistered = true;
		}

		AlarmManager alarmManager = (AlarmManager) this.getApplication()
				.getSystemService(Context.ALARM_SERVICE);

		// The interval is read at arm time, so a changed preference only takes effect after
		// resetNewsSync or another start.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				getCheckUpdateTimeout() * 1000,
				mPAlarmIntent);

		showNotification(this.getString(R.string.news_notification_started));
	}

	/**
	 * Cancelling before unregistering stops new alarm broadcasts from arriving while the receiver
	 * is being removed.
	 */
	public void stopNewsSync() {
		AlarmManager alarmManager = (AlarmManager) this.getApplication()
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(mPAlarmIntent);

		if (mAlarmReceiverRegistered) {
			unregisterReceiver(mAlarmReceiver);
			mAlarmReceiverRegistered = false;
		}

		showNotification(this.getString(R.string.news_notification_stoped));
	}

	/**
	 * Re-arms the alarm with the current interval but leaves receiver registration and the
	 * notification alone, so it only delivers checks after startNewsSync has registered the
	 * receiver.
	 */
	public void resetNewsSync() {
		AlarmManager alarmManager = (AlarmManager) this.getApplication()
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(mPAlarmIntent);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				getCheckUpdateTimeout() * 1000,
				mPAlarmIntent);
	}

	/**
	 * Plays the device's default notification sound once through a Ringtone, separate from the
	 * notification itself.
	 */
	private void startRingtone() {
		// play default sound
		Uri ringtoneUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone mRingtone = RingtoneManager.getRingtone(
				getApplicationContext(), ringtoneUri);
		mRingtone.play();
	}

	/**
	 * Tapping opens NewsActivity, and setAutoCancel clears the notification on that tap; posting
	 * under the shared id replaces whatever status was shown before.
	 */
	private void showNotification(String status) {
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NewsActivity.class), 0);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notif)
				.setContentInfo(this.getText(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.news_notification_label))
				.setContentText(status) // the status text
				.setContentIntent(contentIntent).setAutoCancel(true).build();

		// Send the notification.
		mNM.notify(NOTIFICATION, notification);
	}

	/**
	 * Runs one article check per alarm broadcast and reports the outcome in the shared
	 * notification slot.
	 */
	private class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {
		private String messageDetail;
		private String messageTitle;
		private CategoryArticlesCheck cac;

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The filter already limits the action, so this check only guards against other
			// intents delivered to the same receiver.
			if (CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())) {
				final Context mContext = context;
				Log.d(TAG, "News Update Notification started");
				// A fresh checker is built for each alarm; the field holds the latest one, and
				// category ids are read from the global singleton at alarm time.
				cac = new CategoryArticlesCheck(context);
				String categoriesId = GlobalVariable.getInstance().getCurrentCategoriesId();
				cac.setIds(categoriesId);
				// Passing the stored date and time lets the checker count only articles newer than
				// the last successful check.
				cac.setLastCheckDate(getLastCheckDate());
				cac.setLastCheckTime(getLastCheckTime());
				
				cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {
					
					@Override
					public void onDataUpdate(String categoriesId, int newDataCount) {
						
						/*
						 * update local last check date
						 * */
						setLastCheckDate();
						// Both date and time move to now, so the next alarm counts from this
						// point.
						setLastCheckTime();
						
						messageTitle = "News Update";
						
						// For example, 3 gives "We have 3 new articles updated!", 1 gives the
						// singular text, and 0 or a negative count gives "No new articles
						// updated".
						if (newDataCount > 1)
							messageDetail = "We have " + newDataCount + " new articles updated!";
						else if (newDataCount == 1)
							messageDetail = "We have 1 new article updated!";
						else
							messageDetail = "No new articles updated";
						
						// create notification in notification bar
						// using support library NotificationCompat
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(mContext)
								.setSmallIcon(R.drawable.notif)
								.setAutoCancel(true) // when user click on notification, it will be cleared
								.setContentTitle(messageTitle)
								.setContentText(messageDetail);
						// addParentStack adds the activity's declared parents, so pressing Back
						// after tapping walks up that hierarchy instead of leaving the app.
						Intent resultIntent = new Intent(mContext, NewsActivity.class);
						TaskStackBuilder stackBuilder = TaskStackBuilder.from(mContext);
						stackBuilder.addParentStack(NewsActivity.class);
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent =
								stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						// Posts under the shared id, replacing the started or updating status with
						// this result.
						mNM.notify(NOTIFICATION, mBuilder.getNotification());

						if (getSoundNotif()) {
							startRingtone();
						}
						
						Log.d(TAG, "News Update Notification updated");
					}

					@Override
					public void onDataNotUpdated() {
						// last check datetime is not updated because nothing was refreshed
						
						messageTitle = "News Not Updated";
						// Only the message changes here; the stored check date and time stay as
						// they were, so the next alarm covers the same span again.
						messageDetail = "Please Check Your Internet Connection! " +
								"Will try to update on next scheduled task!";

						// create notification in notification bar
						// using support library NotificationCompat
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(mContext)
								.setSmallIcon(R.drawable.notif)
								.setAutoCancel(true) // when user click on notification, it will be cleared
								.setContentTitle(messageTitle)
								.setContentText(messageDetail);
						Intent resultIntent = new Intent(mContext, NewsActivity.class);
						TaskStackBuilder stackBuilder = TaskStackBuilder.from(mContext);
						stackBuilder.addParentStack(NewsActivity.class);
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent =
								stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						mNM.notify(NOTIFICATION, mBuilder.getNotification());

						if (getSoundNotif()) {
							startRingtone();
						}
						
						Log.d(TAG, "News Not Update Notification updated");
					}
				});

				// The update listener is set before this call so whichever outcome
				// CategoryArticlesCheck reports is handled.
				cac.startCheck();
			}
		}
	}
}
