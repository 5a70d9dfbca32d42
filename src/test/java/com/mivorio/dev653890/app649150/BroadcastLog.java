/*
 * Test helper that registers itself with LocalBroadcastManager for the given actions and keeps
 * every matching intent in arrival order. Tests look up an intent with find, or wait for one with
 * await while the main looper is pumped. The registration lasts until unregister is called, so
 * callers call it in their teardown.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions (category DEFAULT, as the services send them).
 */
final class BroadcastLog extends BroadcastReceiver
{
	/**
	 * Package-visible so tests can assert on the whole list, for example that it is empty.
	 */
	final List<Intent> received = new ArrayList<>();
	private final Context context;

	BroadcastLog(final Context context, final String... actions)
	{
		this.context = context;
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		received.add(intent);
	}

	/**
	 * Returns the earliest received intent with the action, or null if there is none.
	 */
	Intent find(final String action)
	{
		for (Intent intent : received)
		{
			if (action.equals(intent.getAction()))
			{
				return intent;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper (and eachRound) until a broadcast of the action arrives, for at most 10 s.
	 */
	Intent await(final String action, final Runnable eachRound) throws InterruptedException
	{
		// Uses a wall-clock deadline of 10000 ms and polls every 5 ms. eachRound runs first, so
		// callers can push work, and the idle then delivers pending local broadcasts before the
		// lookup.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			eachRound.run();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent intent = find(action);
			if (intent != null)
			{
				return intent;
			}
		}
		// On timeout the test fails and the message lists everything received so far; the return
		// after fail exists only so the method compiles.
		fail("No broadcast " + action + " in " + received);
		return null;
	}

	void unregister()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
