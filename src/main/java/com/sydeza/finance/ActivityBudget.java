/*
 * Shows budgets in a tabbed pager, one FragmentBudget per budget type, and lets the user pick a
 * grouping mode, a show-all flag and the current tab, all saved in DataBase.Preferences. The
 * category, family, payee and project IDs and time shift come from the launching intent; all four
 * IDs being 0 marks the top-level screen, while onDrillDown starts a new instance of this same
 * activity with nonzero filters. Refreshes reach the visible fragment through updateData,
 * triggered by a local broadcast, a returning child activity or a menu action.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityBudget extends DrawerActivity implements Toolbar.OnMenuItemClickListener, FragmentBudget.FragmentBudgetListener {
	Toolbar Toolbar;
	private ViewPager mViewPager;
	/**
	 * Filter IDs read once in onCreate from the intent extras; 0 means no filter on that field.
	 */
	private long mCategoryID, mFamilyID, mPayeeID, mProjectID;
	/**
	 * Time offset handed to each newly built fragment; it is reset to 0 whenever the user changes
	 * tabs.
	 */
	private int mTimeShift;
	private boolean mShowAll;
	@Override
	protected void onResume() {
		// Registering in onResume and unregistering in onPause means data update broadcasts only
		// refresh the screen while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ActivityBudget.this.updateData();
		}
	};

	/**
	 * mTypes holds the type codes passed to FragmentBudget.newInstance, and they are not in
	 * tab order: code 8 sits at position 3. A tab's position and its code differ, and
	 * BudgetCurrentIndex stores the position.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		private final List<Integer> mTypes = new ArrayList<>();
		private final List<String> mFragmentTitles = new ArrayList<>();

		PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		void addFragment(int type, String title) {
			mTypes.add(type);
			mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			// The group mode and mTimeShift are read at the moment a fragment is built, so a
			// fragment created after a tab change gets shift 0 and the latest saved mode.
			return FragmentBudget.newInstance(mTypes.get(position), DataBase.Preferences.getInt("BudgetGroupMode", 0),
					mCategoryID, mFamilyID, mPayeeID, mProjectID, mTimeShift);
		}

		@Override
		public int getCount() {
			return mTypes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitles.get(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_budget);
		mCategoryID = getIntent().getLongExtra("com.sydeza.finance.categoryID", 0);
		mFamilyID = getIntent().getLongExtra("com.sydeza.finance.familyID", 0);
		mPayeeID = getIntent().getLongExtra("com.sydeza.finance.payeeID", 0);
		mProjectID = getIntent().getLongExtra("com.sydeza.finance.projectID", 0);
		mTimeShift = getIntent().getIntExtra("com.sydeza.finance.timeShift", 0);
		Toolbar = (Toolbar) findViewById(R.id.toolbar);
		Toolbar.inflateMenu(R.menu.activity_budget);
		Toolbar.setOnMenuItemClickListener(this);
		// In read-only mode the add action is hidden here, and the floating button below is
		// disabled and hidden as well.
		Toolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		pagerAdapter.addFragment(0, getResources().getString(R.string.loc_2030));
		pagerAdapter.addFragment(1, getResources().getString(R.string.loc_21012));
		pagerAdapter.addFragment(2, getResources().getString(R.string.loc_21011));
		pagerAdapter.addFragment(8,  getResources().getString(R.string.loc_26010));
		pagerAdapter.addFragment(3,  getResources().getString(R.string.loc_21013));
		pagerAdapter.addFragment(4,  getResources().getString(R.string.loc_21014));
		pagerAdapter.addFragment(5,  getResources().getString(R.string.loc_21015));
		mViewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if(DataBase.IsReadOnly()) {
			fab.setEnabled(false);
			fab.hide();
		} else
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// instantiateItem hands back the fragment the adapter already holds at the
					// current position, building it through getItem only if none exists.
					FragmentBudget f = (FragmentBudget)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
					if(f != null)
						f.addBudget();
				}
			});
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer is set up here, after onCreate has finished inflating the layout and toolbar.
		setupDrawer();
		mShowAll = DataBase.Preferences.getBoolean("BudgetShowAll", false);
		Toolbar.getMenu().findItem(R.id.action_show_all).setChecked(mShowAll);
		int groupMode = DataBase.Preferences.getInt("BudgetGroupMode", 0);
		// Only modes 0 to 4 check a menu item; any other stored value leaves all grouping items
		// unchecked.
		if(groupMode == 0) Toolbar.getMenu().findItem(R.id.action_none).setChecked(true);
		if(groupMode == 1) Toolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
		if(groupMode == 2) Toolbar.getMenu().findItem(R.id.action_family).setChecked(true);
		if(groupMode == 3) Toolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
		if(groupMode == 4) Toolbar.getMenu().findItem(R.id.action_projects).setChecked(true);

		if(mCategoryID == 0 && mFamilyID == 0 && mPayeeID == 0 && mProjectID == 0)
			Toolbar.setTitle(R.string.loc_1081);
		else {
			// A nonzero filter ID means this instance came from onDrillDown, so it gets the passed
			// title and a back arrow instead of the top-level title.
			isBackButtonHidesActivity = false;
			Toolbar.setTitle(getIntent().getStringExtra("com.sydeza.finance.budgetTitle"));
			Toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			Toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// The saved value is a tab position; the default 4 selects the fifth tab, whose type code
		// is 3.
		mViewPager.setCurrentItem(DataBase.Preferences.getInt("BudgetCurrentIndex", 4));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTimeShift = 0;
				// The intent extra is cleared too, so recreating the activity does not restore the
				// old offset.
				getIntent().putExtra("com.sydeza.finance.timeShift", 0);
				// The current item is saved as a position, matching what setCurrentItem reads back
				// above.
				DataBase.Preferences.edit().putInt("BudgetCurrentIndex", mViewPager.getCurrentItem()).apply();
				FragmentBudget f = (FragmentBudget)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
				if(f != null)
					f.updateData();
			}
		});
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The current fragment is looked up before the switch because most actions apply to it.
		FragmentBudget f = (FragmentBudget)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
		switch (item.getItemId()) {
			case R.id.action_new:
				if(f != null) f.addBudget();
				return true;
			case R.id.action_none: {
				item.setChecked(true);
				// Each grouping choice is saved first, so fragments built later through getItem
				// pick it up, then pushed to the visible fragment only.
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 0).apply();
				if(f != null) f.setGroupMode(0);
				return true;
			}
			case R.id.action_categories: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 1).apply();
				if(f != null) f.setGroupMode(1);
				return true;
			}
			case R.id.action_family: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 2).apply();
				if(f != null) f.setGroupMode(2);
				return true;
			}
			case R.id.action_payee: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 3).apply();
				if(f != null) f.setGroupMode(3);
				return true;
			}
			case R.id.action_projects: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 4).apply();
				if(f != null) f.setGroupMode(4);
				return true;
			}
			case R.id.action_show_all:
				mShowAll = !mShowAll;
				item.setChecked(mShowAll);
				// The flag is saved before the refresh, so the fragment reading it during
				// updateData sees the new value.
				DataBase.Preferences.edit().putBoolean("BudgetShowAll", mShowAll).apply();
				if(f != null) f.updateData();
				return true;
		}
		// Returning false leaves unhandled menu items to other handlers.
		return false;
	}

	@Override
	public void updateData() {
		// The visible fragment is refreshed first, then the drawer base class runs its own update.
		FragmentBudget f = (FragmentBudget) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
		if(f != null)
			f.updateData();
		super.updateData();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning child, including a drilled-down budget screen started with request code 0,
		// triggers a refresh whatever the result code.
		updateData();
	}

	@Override
	public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID, int timeShift) {
		// A new instance of this activity is started with the chosen filters, and its onCreate
		// reads back these same extra keys.
		Intent intent = new Intent(this, ActivityBudget.class);
		intent.putExtra("com.sydeza.finance.budgetTitle", title);
		intent.putExtra("com.sydeza.finance.categoryID", categoryID);
		intent.putExtra("com.sydeza.finance.familyID", familyID);
		intent.putExtra("com.sydeza.finance.payeeID", payeeID);
		intent.putExtra("com.sydeza.finance.projectID", projectID);
		intent.putExtra("com.sydeza.finance.timeShift", timeShift);
		startActivityForResult(intent, 0);
	}
}
