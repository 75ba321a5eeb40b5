/*
 * Sets up an activity with a sliding menu on both sides: the behind view holds
 * LeftMenuBackupFragment and the secondary menu holds RightMenuBackupFragment. Each fragment is
 * added on a fresh start and looked up again by its container after recreation. Subclasses pass
 * the title resource that onCreate applies.
 */
package com.renverex.andronewsapp.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.renverex.andronewsapp.R;

public class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;

	protected Fragment mLeftMenuFrag;
	protected Fragment mRightMenuFrag;

	/**
	 * Android builds activities through a no-argument constructor, so a subclass provides one and
	 * passes its title resource id here.
	 */
	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		// set the Behind View
		SlidingMenu sm = getSlidingMenu();

		setBehindContentView(R.layout.left_menu_frame);
		// Only a fresh start adds the fragment. After recreation the fragment manager has already
		// restored it into the same container, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mLeftMenuFrag = new LeftMenuBackupFragment();
			t.replace(R.id.left_menu_frame, mLeftMenuFrag, "LEFT_MENU_FRAG");
			t.commit();
		} else {
			mLeftMenuFrag = this.getSupportFragmentManager().findFragmentById(
					R.id.left_menu_frame);
		}

		// customize the SlidingMenu
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setFadeDegree(0.35f);

		// set the Right Menu behind view
		sm.setSecondaryMenu(R.layout.right_menu_frame);
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mRightMenuFrag = new RightMenuBackupFragment();
			t.replace(R.id.right_menu_frame, mRightMenuFrag, "RIGHT_MENU_FRAG");
			t.commit();
		} else {
			mRightMenuFrag = this.getSupportFragmentManager().findFragmentById(
					R.id.right_menu_frame);
		}
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
	}
}
