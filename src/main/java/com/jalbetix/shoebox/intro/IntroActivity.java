/*
 * Shows a five-page swipeable tour with login and signup buttons to users who are not logged in,
 * and sends logged-in users straight to MainActivity. onCreate checks login first and builds the
 * pager, page indicator and buttons only when the tour stays open. IntroPagerAdapter turns each
 * page position into an IntroFragment, choosing between a normal and a compact layout from the
 * static fragmentList by screen height. Page flips and button presses are reported through
 * Metrics.
 */
package com.jalbetix.shoebox.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.utils.Metrics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class IntroActivity extends FragmentActivity {
	/**
	 * getItem indexes fragmentList by position, so this count must not exceed the list's five
	 * entries.
	 */
	public static final int NUM_ITEMS = 5;

	/**
	 * Pairs the layout for taller screens with the compact variant of the same page.
	 */
	private static class IntroIdHolder {
		int normalFragmentLayout;
		int compatFragmentLayout;
		
		public IntroIdHolder(int normalFragmentLayout,
				int compatFragmentLayout) {
			super();
			this.normalFragmentLayout = normalFragmentLayout;
			this.compatFragmentLayout = compatFragmentLayout;
		}
	}

	static private ArrayList<IntroIdHolder> fragmentList = new ArrayList<IntroIdHolder>();
	static {
		fragmentList.add(new IntroIdHolder(R.layout.intro_fragment_1, R.layout.intro_fragment_1_compat));
		fragmentList.add(new IntroIdHolder(R.layout.intro_fragment_2, R.layout.intro_fragment_2_compat));
		fragmentList.add(new IntroIdHolder(R.layout.intro_fragment_3, R.layout.intro_fragment_3_compat));
		fragmentList.add(new IntroIdHolder(R.layout.intro_fragment_4, R.layout.intro_fragment_4_compat));
		fragmentList.add(new IntroIdHolder(R.layout.intro_fragment_5, R.layout.intro_fragment_5_compat));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Authentication.isLoggedIn(this)) {
			// User is already logged in. The tour closes, so back from the main screen does not
			// return to it.
			Intent entryIntent = new Intent(this, MainActivity.class);
			entryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(entryIntent);
			finish();
			// Returning here skips all layout and listener setup for an activity that is already
			// finishing.
			return;
		}
		
		// requestWindowFeature has to run before setContentView, which the Android framework
		// enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);
		Metrics.track(IntroActivity.class, "Open");

		ViewPager pager = (ViewPager) findViewById(R.id.introViewPager);
		IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		final CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
		circleIndicator.setViewPager(pager);

		// The pager holds a single page-change listener, so this one forwards each callback to the
		// indicator to keep its dots in step while also logging page flips.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				circleIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			
			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so the first page is reported as Page No 1.
				Metrics.track(IntroActivity.class, "Flip Tour Page", "{'Page No': '" + (position+1) + "'}");
				circleIndicator.onPageSelected(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				circleIndicator.onPageScrollStateChanged(state);
			}
		});
		
		Button loginButton = (Button)findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.track(IntroActivity.class, "Click Login/Signup Button", "{'Type': 'Login'}");
				Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		
		Button signupButton = (Button)findViewById(R.id.signup_button);
		signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.track(IntroActivity.class, "Click Login/Signup Button", "{'Type': 'Signup'}");
				Intent intent = new Intent(IntroActivity.this, SignupActivity.class);
				startActivity(intent);
			}
		});
	}

	public class IntroPagerAdapter extends FragmentPagerAdapter {
		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			boolean compatibilityMode;
			
			// Height in density-independent pixels: 800 px at density 2.0 is 400 dp, 480 or less,
			// so the compact layout is used; 1920 px at 3.0 is 640 dp and gets the normal one.
			if(metrics.heightPixels / metrics.density > 480) {
				compatibilityMode = false;
			} else {
				compatibilityMode = true;
			}
				
			// The list order is the tour's page order, since position indexes it directly.
			IntroIdHolder fragmentIds = fragmentList.get(position);
			
			final int layoutId;
			if(compatibilityMode) {
				layoutId = fragmentIds.compatFragmentLayout;
			} else {
				layoutId = fragmentIds.normalFragmentLayout;
			}
				
			return IntroFragment.newInstance(layoutId);
		}
	}
}
