/*
 * Runs a long-lived Android service that schedules a repeating alarm, checks for new articles each
 * time the alarm fires, and reports the result in one status notification. Its settings (auto
 * reconnect, sync on or off, sound, check interval, last check date and time) live in the default
 * shared preferences. Getter and setter pairs read and write them, and each getter falls back to a
 * default when the key is absent. onCreate must run first, because it fills mSP and mNM.
 * onStartCommand starts the alarm when sync is enabled, and each alarm broadcast reaches the
 * private receiver, which feeds the stored last-check values to a CategoryArticlesCheck and posts
 * a notification from its callbacks.
 */
package com.renverex.kp_press.controller;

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
	 * Built from TAG and used both for mAlarmIntent and for the receiver's IntentFilter, so the
	 * alarm broadcasts match the registered filter.
	 */
	private static final String CHECK_NEWS_UPDATE_ALARM = TAG
			+ ".notification";
	/**
	 * Start, stop and reset all use this one PendingIntent, so AlarmManager.cancel matches the
	 * alarm that setRepeating scheduled.
	 */
	private PendingIntent mPAlarmIntent;
	/**
	 * A single notification id is shared by showNotification and both receiver callbacks, so each
	 * new status replaces the previous one instead of stacking.
	 */
	private int NOTIFICATION = R.string.news_notification;
	private final IBinder mBinder = new NewsBinder();
	private List<INewsListener> mListeners = new ArrayList<INewsListener>();
	/**
	 * Both stay null until onCreate, and every preference accessor and notification call
	 * dereferences them.
	 */
	private NotificationManager mNM = null;
	private SharedPreferences mSP = null;
	private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
	private BroadcastReceiver mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
	/**
	 * Keeps registerReceiver and unregisterReceiver paired: unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean mAlarmReceiverRegistered = false;

	/**
	 * Lets an in-process client that binds get the running service instance directly.
	 */
	public class NewsBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	public interface INewsListener {

		public void onNewsNotconnected();

		public void onNewsNeedUpdate();

		public void onNewsConnected();
	}

	public void addListener(INewsListener listener) {
		if (mListeners.add(listener)) {

			Log.i(TAG, "Success to add Listener.");
		} else if (!mListeners.add(listener)) {
			Log.e(TAG, "Failed to add Listener, some function will not work!!!");
		}
	}

	public void removeListener(INewsListener listener) {
		if (mListeners.remove(listener)) {
			Log.i(TAG, "Success to remove Listener.");
		} else if (!mListeners.remove(listener)) {
			Log.e(TAG, "Failed to remove Listener.");
		}
	}

	/**
	 * The setters use commit, which writes synchronously and returns whether the write succeeded.
	 */
	public boolean setAutoReconnect(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit().putBoolean(
				getApplication().getString(R.string.pref_key_autoReconnect),
				flag);
		return editor.commit();
	}

	/**
	 * Yields true both when the key is missing and through getBoolean's default.
	 */
	public boolean getAutoReconnect() {
		boolean autoReconnect = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_autoReconnect))) {
			autoReconnect = mSP
					.getBoolean(
							getApplication().getString(
									R.string.pref_key_autoReconnect), true);
		}
		return autoReconnect;
	}

	public boolean setNewsSync(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit().putBoolean(
				getApplication().getString(R.string.pref_key_newsSync), flag);
		return editor.commit();
	}

	public boolean getNewsSync() {
		boolean newsSync = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_newsSync))) {
			newsSync = mSP.getBoolean(
					getApplication().getString(R.string.pref_key_newsSync),
					true);
		}
		return newsSync;
	}

	public boolean setSoundNotif(boolean flag) {
		SharedPreferences.Editor editor = mSP.edit().putBoolean(
				getApplication().getString(R.string.pref_key_soundNotif), flag);
		return editor.commit();
	}

	public boolean getSoundNotif() {
		boolean soundNotif = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_soundNotif))) {
			soundNotif = mSP.getBoolean(
					getApplication().getString(R.string.pref_key_soundNotif),
					true);
		}
		return soundNotif;
	}

	/**
	 * The interval is stored as a decimal string of seconds, so 300 is saved as "300".
	 */
	public boolean setCheckUpdateTimeout(long seconds) {
		SharedPreferences.Editor editor = mSP.edit().putString(
				getApplication().getString(
						R.string.pref_key_refreshTimeLineInterval),
				String.valueOf(seconds));
		return editor.commit();
	}

	/**
	 * Defaults to 300 seconds. A stored string that is not a number makes parseLong throw
	 * NumberFormatException.
	 */
	public long getCheckUpdateTimeout() {
		long checkUpdateTimeout = 300;

		if (mSP.contains(getApplication().getString(
				R.string.pref_key_refreshTimeLineInterval))) {
			checkUpdateTimeout = Long
					.parseLong(mSP
							.getString(
									getApplication()
											.getString(
													R.string.pref_key_refreshTimeLineInterval),
									"300"));
		}
		return checkUpdateTimeout;
	}

	/**
	 * Formats the current moment in the device's default time zone; Locale.US keeps the digits
	 * ASCII.
	 */
	public boolean setLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		SharedPreferences.Editor editor = mSP.edit().putString(key,
				sdf.format(new Date(System.currentTimeMillis())));
		return editor.commit();
	}
	/**
	 * Uses apply, which writes asynchronously, so unlike the no-argument overload it reports no
	 * result.
	 */
	public void setLastCheckDate(String date) {
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		
		SharedPreferences.Editor editor = mSP.edit().putString(key,
				date);
		editor.apply();
	}
	
	

	/**
	 * With no stored value it returns today's date, so a first check treats today as the last
	 * check date.
	 */
	public String getLastCheckDate() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String lastCheckDate = sdf
				.format(new Date(System.currentTimeMillis()));
		String key = getApplication().getString(R.string.pref_key_lastCheckDate);

		if (mSP.contains(key)) {
			lastCheckDate = mSP.getString(key, lastCheckDate);
		}

		return lastCheckDate;
	}

	/**
	 * Formats the time as 24-hour HHmm, so 2:05 pm is stored as "1405".
	 */
	public boolean setLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		SharedPreferences.Editor editor = mSP.edit().putString(key,
				sdf.format(new Date(System.currentTimeMillis())));
		return editor.commit();
	}
	 public boolean setLastCheckTime(String time){
		 String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		 SharedPreferences.Editor editor = mSP.edit().putString(key, time);
		return editor.commit();
		 
	 }
	
	/**
	 * Falls back to the current time, like getLastCheckDate.
	 */
	public String getLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String lastCheckTime = sdf
				.format(new Date(System.currentTimeMillis()));
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		if (mSP.contains(key)) {
			lastCheckTime = mSP.getString(key, lastCheckTime);
		}

		return lastCheckTime;
	}

	@Override
	public void onCreate() {
		// On API 10 and above, permitAll turns off the StrictMode thread-policy checks for the
		// thread running onCreate.
		if (Build.VERSION.SDK_INT > 9) {

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (mNM == null) {
			mNM = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mSP == null) {
			mSP = PreferenceManager
					.getDefaultSharedPreferences(getApplication());
		}
	

		// FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and replaces its extras.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Calling startService on itself delivers onStartCommand even when the service was created
		// only by a bind. That is where the alarm gets scheduled, and it also keeps the service
		// running after clients unbind.
		if (getAutoReconnect()) {
			Intent notificationServiceIntent = new Intent(this,
					NotificationService.class);
			startService(notificationServiceIntent);
		}

		showNotification(getString(R.string.news_notification_updating));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		if (getNewsSync()) {
			startNewsSync();
		}
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent, which the log line's string
		// concatenation tolerates.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancel runs after stopNewsSync, which posts a "stopped" notification under the same id.
		stopNewsSync();
		mNM.cancel(NOTIFICATION);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Schedules an RTC_WAKEUP alarm whose first broadcast is due at once and then repeats every
	 * getCheckUpdateTimeout seconds, converted to milliseconds (300 becomes 300000 ms). A repeated
	 * call replaces the earlier alarm because the PendingIntent is the same.
	 */
	public void startNewsSync() {
		// The receiver is registered once, however many start commands arrive; stopNewsSync
		// unregisters it.
		if (!mAlarmReceiverRegistered) {
			registerReceiver(mAlarmReceiver, new IntentFilter(CHECK_NEWS_UPDATE_ALARM));
			mAlarmReceiverRegistered = true;
		}
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
						getCheckUpdateTimeout() * 1000, mPAlarmIntent);

		showNotification(getString(R.string.news_notification_started));
	}

	/**
	 * Cancels through the shared PendingIntent, so the repeating alarm stops. onDestroy also calls
	 * this method.
	 */
	public void stopNewsSync() {
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.cancel(mPAlarmIntent);
		// Only a receiver that startNewsSync registered is unregistered; with news sync off it never
		// ran.
		if (mAlarmReceiverRegistered) {
			unregisterReceiver(mAlarmReceiver);
			mAlarmReceiverRegistered = false;
		}
		showNotification(getString(R.string.news_notification_stoped));
	}

	/**
	 * Re-reads the interval, so a changed preference takes effect without touching the receiver.
	 * Broadcasts reach the receiver only if startNewsSync has registered it.
	 */
	public void resetNewsSync() {
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.cancel(mPAlarmIntent);
		((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
						getCheckUpdateTimeout() * 1000, mPAlarmIntent);
	}

	/**
	 * Plays the default notification sound once. Callers invoke it only when getSoundNotif is
	 * true.
	 */
	private void startRingtone() {
		Uri ringtoneUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone mRingtone = RingtoneManager.getRingtone(
				getApplicationContext(), ringtoneUri);
		mRingtone.play();

	}

	/**
	 * Tapping the notification opens NewsActivity and, through setAutoCancel, removes the
	 * notification.
	 */
	private void showNotification(String status) {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NewsActivity.class), 0);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notif)
				.setContentInfo(getText(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.news_notification_label))
				.setContentText(status).setContentIntent(contentIntent)
				.setAutoCancel(true).build();

		// Send the notification.
		mNM.notify(NOTIFICATION, notification);
	}

	/**
	 * Being an inner class gives it access to mNM and the preference accessors. Its three fields
	 * are overwritten on every broadcast.
	 */
	private  class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {
		private  CategoryArticlesCheck cac;
		private  String messageTitle;
		private  String messageDetail;
		
		@Override
		public void onReceive(final Context context, Intent intent) {
		
		// Ignores broadcasts carrying any other action.
		if(CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())){
			final Context mContext=context;
			Log.d(TAG, "News Update Notification started");
			cac = new CategoryArticlesCheck(context);
			// Category ids come from the GlobalVariable singleton at the moment the alarm fires,
			// not from when sync started.
			String categoriesId = GlobalVariable.getInstance()
					.getCurrentCategoriesId();
				cac.setIds(categoriesId);
			
			// Passes the stored last-check values, or the current date and time when none are
			// stored.
			cac.setLastCheckDate(getLastCheckDate());
			cac.setLastCheckTime(getLastCheckTime());
			cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {

				@Override
				public void onDataNotUpdated() {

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
					// Adds the back stack
					stackBuilder.addParentStack(NewsActivity.class);
					// Adds the Intent to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					// Gets a PendingIntent containing the entire back stack
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.setContentIntent(resultPendingIntent);
					// Uses the same id as the service status notification, so the failure message
					// replaces it.
					mNM.notify(NOTIFICATION, mBuilder.getNotification());
					if (getSoundNotif()) {
						startRingtone();
					}
					Log.d(TAG, "News Not Update Notification updated");

				}

				@Override
				public void onDataUpdate(String categoryId, int newArticleCount) {
					// Records the current date and time as the last check before building the
					// message. A count of 3 gives "We have 3 new articles updated!", 1 gives the
					// singular wording, and 0 or less gives "No new articles updated".
					setLastCheckDate();
					setLastCheckTime();
					messageTitle = "News Update";
					if (newArticleCount > 1) {
						messageDetail = "We have " + newArticleCount
								+ " new articles updated!";
					} else if (newArticleCount == 1) {
						messageDetail = "We have " + 1
								+ " new article updated!";
					} else {
						messageDetail = "No new articles updated";
					}
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							mContext).setSmallIcon(R.drawable.notif)
							.setAutoCancel(true).setContentTitle(messageTitle)
							.setContentText(messageDetail);

					Intent resultIntent = new Intent(mContext,
							NewsActivity.class);
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.from(mContext);
					// Adds the back stack
					stackBuilder.addParentStack(NewsActivity.class);
					// Adds the Intent to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					// Gets a PendingIntent containing the entire back stack
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.setContentIntent(resultPendingIntent);
					mNM.notify(NOTIFICATION, mBuilder.getNotification());
					if (getSoundNotif()) {
						startRingtone();
					}
						
					Log.d(TAG, "News Update Notification updated");
				}
			});
			// Starts only after the listener is set, so both callbacks have a target.
			cac.startCheck();
		}
		}

	}
}
