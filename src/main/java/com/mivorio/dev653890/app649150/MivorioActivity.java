/*
 * onCreate lays out the screen through setContentView and installs the toolbar as the support
 * action bar, showing Up when isParentReachable allows it. It tints the status bar on Lollipop and
 * later when the subclass asks, and posts onDelayedAdLoad so it runs after onCreate has returned.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady. A press on Up resolves
 * the parent through getParentClassNamesArray and PackageManager lookups, starts it with CLEAR_TOP
 * and finishes this screen either way.
 */
package com.mivorio.dev653890.app649150;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view and the toolbar, offers Up to a parent
 * screen of this app, and calls the delayed-ad and toolbar-colour hooks once.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Tells whether an activity has a parent screen in this app to go Up to.
	 */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		/**
		 * True if {@code activity} names a parent class that is an activity of this app.
		 * {@code styleKey} is not used.
		 */
		public boolean isReachable(final Activity activity, final String styleKey)
		{
			// Other activities have no list of parent names, so they count as having no parent.
			if (!(activity instanceof MivorioActivity))
			{
				return false;
			}
			return findParent((MivorioActivity) activity) != null;
		}
	}

	/**
	 * The first class name of {@link #getParentClassNamesArray()} that is an activity of this app.
	 */
	private static ComponentName findParent(final MivorioActivity activity)
	{
		String[] names = activity.getParentClassNamesArray();
		// A subclass returning null means no parent at all.
		if (names == null)
		{
			return null;
		}
		for (String name : names)
		{
			// The component is built in this app's package. getActivityInfo throws
			// NameNotFoundException when no such activity is declared, so the loop moves on and
			// the first declared name wins.
			ComponentName component = new ComponentName(activity, name);
			try
			{
				activity.getPackageManager().getActivityInfo(component, 0);
				return component;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not an activity of this app
			}
		}
		return null;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Layouts without a view with this id keep the theme's own action bar, and Up is then
			// not switched on here.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// setStatusBarColor exists only from API 21, hence the version check.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		// Posting to the main looper defers the hook to a later pass of the message loop, after
		// onCreate has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// the controls strip takes the toolbar colour; -1: icons keep the toolbar theme's colours
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the screen's layout; called once by {@link #onCreate(Bundle)}.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(final int resId)
	{
		// Null when no toolbar was installed and the theme has no action bar. The activity title
		// is set instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * The base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addBaseItems)
	{
		return true;
	}

	/**
	 * Runs once, posted by {@link #onCreate(Bundle)}.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Runs once from {@link #onPostCreate(Bundle)}; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
	{
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The same lookup as isReachable, repeated at press time.
			ComponentName parent = findParent(this);
			if (parent != null)
			{
				// CLEAR_TOP: if the parent is already in the task, the activities above it are
				// closed and it comes to the front.
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Runs even when no parent was found, so Up always leaves this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();
}
