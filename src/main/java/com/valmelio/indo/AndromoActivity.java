/*
 * Base for the app's screens. onCreate asks the subclass to set its layout, then installs
 * R.id.toolbar as the action bar when the subclass enables it, and shows the Up arrow for detail
 * screens or screens whose parent is reachable. Subclasses supply the layout, parent list, flags
 * and analytics labels through the abstract methods. Up either returns to the package's launch
 * activity or just closes the screen.
 */
package com.valmelio.indo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: builds the content view through the {@link #setContentView()} hook, sets up
 * the toolbar and handles Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's parent, the dashboard that lists it, can be reached. */
	public static class NavigationChecker {
		public boolean isReachable(AndromoActivity activity, String flavour) {
			// Reachable when this screen's own class name is among the names that
			// getParentClassNamesArray returns.
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the toolbar lookup, because findViewById needs the layout to be in place.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Finishes building the menu that the screen inflated; the menu is always shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		if (!isDetailActivity() && isParentReachable()) {
			// Uses the package's launch intent with CLEAR_TOP and SINGLE_TOP, so an existing
			// launcher instance is brought forward instead of a new one being stacked. A null
			// intent just skips this step.
			Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (up != null) {
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
			}
		}
		// Runs in every Up case, so the screen closes even when no parent is started.
		finish();
		return true;
	}
}
