/*
 * Fills the right menu with four clocks for fixed GMT offsets and with menu items whose behaviour
 * depends on the app name from GlobalVariable. The clocks are set once in onActivityCreated, then
 * refreshed by a Timer that onStart creates and onStop cancels, so the ticks run only while the
 * fragment is started. A ViewHolder stored as the root view's tag carries the clock views from
 * onActivityCreated to the timer's update. Settings always opens SettingsPageFragment through
 * NewsActivity, and the two feature items open a web page fixed per app name.
 */
package com.renverex.andronewsapp.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renverex.andronewsapp.NewsActivity;
import com.renverex.andronewsapp.R;
import com.renverex.andronewsapp.fragment.HelpPageFragment;
import com.renverex.andronewsapp.fragment.SettingsPageFragment;
import com.renverex.andronewsapp.struct.GlobalVariable;
import com.renverex.andronewsapp.utils.cTimeUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RightMenuBackupFragment extends Fragment {

	private static final String TAG = RightMenuBackupFragment.class.getCanonicalName();

	/**
	 * Detached from its old parent on reinflation, as in the left menu.
	 */
	private View rightMenuView = null;

	/**
	 * Set in onStart and cleared in onStop. A cancelled Timer cannot take new tasks, so each start
	 * builds a fresh one.
	 */
	private Timer clockTimer = null;

	public RightMenuBackupFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rightMenuView != null) {
			ViewGroup parent = (ViewGroup) rightMenuView.getParent();
			if (parent != null)
				parent.removeView(rightMenuView);
		}
		try {
			// As on the left, an inflation error is only logged, and the previous view, possibly
			// null, is returned.
			rightMenuView = inflater.inflate(
					R.layout.right_menu_backup, container, false);
		} catch (InflateException ie) {
			Log.e(TAG, ie.getMessage());
		}
		return rightMenuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The holder is tagged onto the root view so that the timer's update in onStart can find
		// the clocks.
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.clock1 = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupClock1);
		// Each clock is filled at once, so it shows the time before the first tick.
		viewHolder.clock1.setText(cTimeUtils
				.getCurrentTime("GMT+7"));
		viewHolder.clock2 = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupClock2);
		viewHolder.clock2.setText(cTimeUtils
				.getCurrentTime("GMT+09"));
		viewHolder.clock3 = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupClock3);
		viewHolder.clock3.setText(cTimeUtils
				.getCurrentTime("GMT+01"));
		viewHolder.clock4 = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupClock4);
		viewHolder.clock4.setText(cTimeUtils
				.getCurrentTime("GMT-5"));
		
		// set the tag to the view's groups
		rightMenuView.setTag(viewHolder);
		
		// compareTo(...) == 0 is an exact, case-sensitive match. Four of the five listed app names
		// hide the help item and the fifth makes it open HelpPageFragment. Any other name leaves
		// the item shown with no click handler.
		if (GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS") == 0) {
			TextView helpMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountHelp);
			helpMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO") == 0) {
			TextView helpMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountHelp);
			helpMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS") == 0) {
			TextView helpMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountHelp);
			helpMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS") == 0) {
			TextView helpMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountHelp);
			helpMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT") == 0) {
			TextView helpMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountHelp);
			helpMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// set the Above View
					Fragment newContent = new HelpPageFragment();
					switchFragment(newContent, HelpPageFragment.TAG);
				}

			});
		}

		// The test item is hidden for each of the five listed app names and stays visible for any
		// other name.
		if (GlobalVariable.getInstance().getAppName().compareTo("BPF-NEWS") == 0) {
			TextView testMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountTest);
			testMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("EWF-PRO") == 0) {
			TextView testMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountTest);
			testMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS") == 0) {
			TextView testMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountTest);
			testMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("RFB-NEWS") == 0) {
			TextView testMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountTest);
			testMenu.setVisibility(View.GONE);
		} else if (GlobalVariable.getInstance().getAppName().compareTo("SG-INSIGHT") == 0) {
			TextView testMenu = (TextView) rightMenuView
					.findViewById(R.id.rightMenuBackupAccountTest);
			testMenu.setVisibility(View.GONE);
		}

		TextView settingsMenu = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupAccountSettings);
		// Unlike the items above, settings does not depend on the app name.
		settingsMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// set the Above View
				Fragment newContent = new SettingsPageFragment();
				switchFragment(newContent, SettingsPageFragment.TAG);
			}

		});

		TextView marketStudiesMenu = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupFeature1);
		marketStudiesMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the web page set for the current app name with an ACTION_VIEW intent,
				// handled by whichever app takes the link. An app name outside the five makes the
				// tap do nothing.
				if (GlobalVariable.getInstance().getAppName()
						.compareTo("BPF-NEWS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-alpha.example/index.php/771-market-studies");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("EWF-PRO") == 0) {
					Uri uri = Uri
							.parse("http://www.site-beta.example/index.php/utilities/1277-market-studies");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("KP-PRESS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-gamma.example/index.php/market-studies");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("RFB-NEWS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-delta.example/index.php/market-studies");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("SG-INSIGHT") == 0) {
					Uri uri = Uri
							.parse("http://www.site-epsilon.example/index.php/trade-tools/239-market-studies");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}

		});
		TextView calculatorMenu = (TextView) rightMenuView
				.findViewById(R.id.rightMenuBackupFeature2);
		calculatorMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same choice by app name as the first feature item, with a second page per name.
				if (GlobalVariable.getInstance().getAppName()
						.compareTo("BPF-NEWS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-alpha.example/index.php/772-calculator");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("EWF-PRO") == 0) {
					Uri uri = Uri
							.parse("http://www.site-beta.example/index.php/utilities/1276-calculator");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("KP-PRESS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-gamma.example/index.php/pivot-point-calculator");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("RFB-NEWS") == 0) {
					Uri uri = Uri
							.parse("http://www.site-delta.example/index.php/pivot-point-calculator");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (GlobalVariable.getInstance().getAppName()
						.compareTo("SG-INSIGHT") == 0) {
					Uri uri = Uri
							.parse("http://www.site-epsilon.example/index.php/trade-tools/105-pivot-point-calculator");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}

		});
		

	}
	
	@Override
	public void onStart() {
		super.onStart();

		clockTimer = new Timer("DigitalClock");

		// first tick comes when the current minute ends
		final Calendar calendar = Calendar.getInstance();
		// Runs on the UI thread and posts the clock update once more. It is skipped when the
		// fragment is detached or the host is not a NewsActivity.
		final Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null)
					return;

				if (getActivity() instanceof NewsActivity) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The holder comes from the tag set in onActivityCreated, and each
							// clock is rewritten with the time for its offset.
							ViewHolder viewHolder = (ViewHolder) rightMenuView.getTag();
							viewHolder.clock1.setText(cTimeUtils
									.getCurrentTime("GMT+7"));
							viewHolder.clock2.setText(cTimeUtils
									.getCurrentTime("GMT+09"));
							viewHolder.clock3.setText(cTimeUtils
									.getCurrentTime("GMT+01"));
							viewHolder.clock4.setText(cTimeUtils
									.getCurrentTime("GMT-5"));
						}
					});
				}
			}
		};
		// Delay to the first tick, e.g. at 10.250 s into the minute: 59999 - 10000 - 250 = 49749
		// ms, so each tick follows a change of minute.
		final int msec = 59999 - calendar.get(Calendar.SECOND) * 1000 - calendar
				.get(Calendar.MILLISECOND);

		// The timer's worker thread does not touch views; every tick runs on the UI thread.
		clockTimer.scheduleAtFixedRate(new TimerTask() {
			// Fixed rate keeps the ticks on a 60000 ms grid from the first one, so a late run is
			// followed by a quicker one rather than drifting. At 59.999 s into the minute the
			// first delay is 0.
			@Override
			public void run() {
				// A tick after detaching finds no activity and is skipped.
				Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(updateTask);
			}
		}, msec, 60000);
	}

	@Override
	public void onStop() {
		super.onStop();

		// cancel stops later ticks, purge drops the cancelled task from the queue, and the null
		// marks that onStart must build a new timer.
		clockTimer.cancel();
		clockTimer.purge();
		clockTimer = null;
	}
	
	/**
	 * Same guard as the left menu: no activity, or a host other than NewsActivity, means no
	 * switch.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NewsActivity) {
			NewsActivity ra = (NewsActivity) getActivity();
			ra.switchContent(fragment, tag, false);
		}
	}
	
	/**
	 * clock1 to clock4 show GMT+7, GMT+09, GMT+01 and GMT-5 in that order, each set through
	 * cTimeUtils.getCurrentTime.
	 */
	private static class ViewHolder {
		public TextView clock1;
		public TextView clock2;
		public TextView clock3;
		public TextView clock4;
	}
}
