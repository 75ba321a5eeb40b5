package com.renverex.andronewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renverex.andronewsapp.slidingmenu.LeftMenuFragment;
import com.renverex.andronewsapp.slidingmenu.RightMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older twins of the menus, in an activity that hosts them side by side. */
@RunWith(RobolectricTestRunner.class)
public class OlderMenusTest {

	@Test
	public void theLeftMenuBuildsItsPagesAndTheRightMenuKeepsItsListWhenItsViewIsRecreated() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout frames = new LinearLayout(activity);
		FrameLayout left = new FrameLayout(activity);
		left.setId(1);
		frames.addView(left);
		FrameLayout right = new FrameLayout(activity);
		right.setId(2);
		frames.addView(right);
		activity.setContentView(frames);

		RightMenuFragment rightMenu = new RightMenuFragment();
		activity.getSupportFragmentManager().beginTransaction().add(1, new LeftMenuFragment(), "LEFT_MENU_FRAG")
				.add(2, rightMenu).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ViewPager) left.findViewById(R.id.leftMenuBackupViewPager)).getChildCount());
		assertNotNull(((ListView) right.findViewById(R.id.channelList)).getAdapter());

		activity.getSupportFragmentManager().beginTransaction().detach(rightMenu).commit();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().beginTransaction().attach(rightMenu).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ListView) right.findViewById(R.id.channelList)).getAdapter());
	}
}
