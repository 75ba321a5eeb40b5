/*
 * Binds three checkboxes and an interval field to the notification service held by NewsActivity.
 * Each current value is read into the view, and each change is written straight back. The service
 * is fetched once, when the activity is created; if the host is not a NewsActivity or the service
 * is not bound yet, the controls keep their layout defaults and do nothing.
 */
package com.renverex.andronewsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.bpf_news.controller.NotificationService;

/**
 * The notification service's settings, read and saved through the bound service's own getters
 * and setters; turning the news check off and on stops and starts it, and a new interval resets
 * it.
 */
public class SettingsPageFragment extends Fragment {

	public static final String TAG = SettingsPageFragment.class.getCanonicalName();

	private View settingsView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		settingsView = inflater.inflate(R.layout.settings_page_layout, container, false);
		return settingsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!(getActivity() instanceof NewsActivity))
			return;
		// Final so the listeners keep this reference. getNotificationService returns null until
		// onServiceConnected has run, which may come after this point.
		final NotificationService service = ((NewsActivity) getActivity()).getNotificationService();
		if (service == null)
			return;

		CheckBox autoReconnect = (CheckBox) settingsView.findViewById(R.id.settingsAutoReconnect);
		// The state is set before the listener is attached, so loading it does not write it back
		// to the service.
		autoReconnect.setChecked(service.getAutoReconnect());
		autoReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				service.setAutoReconnect(isChecked);
			}
		});

		CheckBox newsSync = (CheckBox) settingsView.findViewById(R.id.settingsNewsSync);
		newsSync.setChecked(service.getNewsSync());
		newsSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is saved first, then syncing is started or stopped to match it.
				service.setNewsSync(isChecked);
				if (isChecked)
					service.startNewsSync();
				else
					service.stopNewsSync();
			}
		});

		CheckBox soundNotif = (CheckBox) settingsView.findViewById(R.id.settingsSoundNotif);
		soundNotif.setChecked(service.getSoundNotif());
		soundNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				service.setSoundNotif(isChecked);
			}
		});

		final EditText interval = (EditText) settingsView.findViewById(R.id.settingsCheckInterval);
		interval.setText(String.valueOf(service.getCheckUpdateTimeout()));
		settingsView.findViewById(R.id.settingsSaveInterval).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// "30" parses to 30 and resets the sync if setCheckUpdateTimeout accepts it.
					// "0" or "-5" parse but are ignored and stay in the field. Text that is not a
					// number, including empty text, restores the stored interval.
					long seconds = Long.parseLong(interval.getText().toString());
					if (seconds > 0 && service.setCheckUpdateTimeout(seconds))
						service.resetNewsSync();
				} catch (NumberFormatException e) {
					interval.setText(String.valueOf(service.getCheckUpdateTimeout()));
				}
			}
		});
	}
}
