/*
 * Hosts five sections (home, history, schedule, stop menu, settings) in a ViewPager kept in step
 * with action-bar tabs, and tells fragments derived from BaseFragment when their page becomes or
 * stops being the current one. Swiping updates the selected tab and notifies the adapter;
 * selecting a tab moves the pager. On start, if SwitchManager has no active switch token, the
 * buy-or-continue screen is launched, at most once per activity instance. Back presses are offered
 * to the current fragment first.
 */
package com.quatezo.switcher.android.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.service.SwitchManager;
import com.quatezo.switcher.android.view.TimerView;

import java.util.Locale;

public class MainActivity extends BaseAuthenticatedActivity implements ActionBar.TabListener, TimerView.TimerEventListener, HomeFragment.HomeFragmentCreateListener {

	/**
	 * Returning true means the fragment handled Back, and the activity then skips its default Back
	 * behaviour.
	 */
	public interface OnBackPressedListener {
		
		boolean onBackPressed();
	}
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * -1 means no page has been selected yet, so the first onPageSelected call sends no
		 * deselect notice.
		 */
		private int mPreviousPos = -1;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 4 must match getCount, getIconResId and getPageTitle; any other
			// position gives null here.
			switch (position) {
			case 0:
				return new HomeFragment();
			case 1:
				return new HistoryFragment();
			case 2:
				return new ScheduleFragment();
			case 3:
				return new StopMenuFragment();
			case 4:
				return new SettingsFragment();
			}
			return null;
		}

		@Override
		public int getCount() {
			return 5;
		}

		public int getIconResId(int pos) {
			switch (pos) {
			case 0:
				return R.drawable.home_state;
			case 1:
				return R.drawable.history_state;
			case 2:
				return R.drawable.schedule_state;
			case 3:
				return R.drawable.stop_menu_state;
			case 4:
				return R.drawable.settings_state;
			}
			return -1;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.home).toUpperCase(l);
			case 1:
				return getString(R.string.history).toUpperCase(l);
			case 2:
				return getString(R.string.schedule).toUpperCase(l);
			case 3:
				return getString(R.string.stop_menu).toUpperCase(l);
			case 4:
				return getString(R.string.settings).toUpperCase(l);
			}
			return null;
		}
		
		public void onPageSelected(int position) {
			// Example: moving from page 1 to page 2 calls onPageDeselected on the history fragment
			// and onPageSelected on the schedule fragment; selecting the same page again, as
			// onRestart does, only repeats onPageSelected.
			if ((mPreviousPos != -1) && (mPreviousPos != position)) {
				Fragment previousFrag = getFragment(mPreviousPos);
				if ((previousFrag != null) && (previousFrag instanceof BaseFragment)) {
					((BaseFragment) previousFrag).onPageDeselected();
				}
			}
			Fragment frag = getFragment(position);
			if ((frag != null) && (frag instanceof BaseFragment)) {
				((BaseFragment) frag).onPageSelected();
			}
			mPreviousPos = position;
		}
		
		public Fragment getFragment(int position) {
			   // Finds the page's fragment by the name built from the pager id and item id, which
			   // only works if the adapter registered it under that same name; a page not yet
			   // created gives null.
			   long tag = getItemId(position);
			   String fragId = makeFragmentName(mViewPager.getId(), tag);
			   return MainActivity.this.getFragmentManager().findFragmentByTag(fragId);
		}
	}

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	/**
	 * The adapter that provides the fragment for each tab.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	/**
	 * The pager does not fire onPageSelected for its first page, so the first onViewCreated
	 * callback sends that first notice by hand.
	 */
	private boolean mInitialized = false;
	/**
	 * Keeps the buy-or-continue screen from being launched again on every later onStart while the
	 * token is still missing.
	 */
	private boolean mWasBuyOrContinueLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Set up the action bar.
		final ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(
				new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						bar.setSelectedNavigationItem(position);
						mSectionsPagerAdapter.onPageSelected(position);
					}
				});

		// Tabs are added in adapter order, so a tab's position equals its page index, which
		// onTabSelected relies on.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			bar.addTab(bar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i))
					.setIcon(mSectionsPagerAdapter.getIconResId(i))
					.setTabListener(this));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Check if user has a switch registered. If no, start the buy-or-continue wizard.
		if (!mWasBuyOrContinueLaunched && SwitchManager.getInstance().getActiveSwitchToken(this) == null) {
			Intent buyOrContinueIntent= new Intent("android.intent.action.VIEW");
			buyOrContinueIntent.setClass(super.getApplicationContext(), BuyOrContinueActivity.class);
			super.startActivity(buyOrContinueIntent);
			mWasBuyOrContinueLaunched = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-notifies the current page when the activity comes back into view; because
		// mPreviousPos already equals this position, no deselect notice is sent.
		mSectionsPagerAdapter.onPageSelected(mViewPager.getCurrentItem());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public void onBackPressed() {
		boolean shouldContinue = true;
		Fragment currFragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
		if (currFragment instanceof OnBackPressedListener) {
			// A fragment that does not implement the interface never blocks Back.
			shouldContinue = !((OnBackPressedListener)currFragment).onBackPressed();
		}
		if (shouldContinue) {
			super.onBackPressed();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onEvent(TimerView.TimerEvent event) {
		// Only events of type 1 stop the pager from intercepting the current touch; all other
		// types are ignored.
		if (event.getType() == 1) {
			mViewPager.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		// The flag makes sure only the first callback sends the initial page-selected notice.
		if (!mInitialized) {
			mSectionsPagerAdapter.onPageSelected(mViewPager.getCurrentItem());
			mInitialized = true;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
