/*
 * Repeats a given Runnable every 500 ms on the main looper until stopped. start posts the loop
 * once, and the loop reposts itself after each tick while running stays true. stop clears the flag
 * and removes any queued loop, so no tick follows.
 */
package com.mivorio.dev653890.app649150;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between {@link #start()} and {@link #stop()}; the
 * screens use it to blink the time view. The screens restore the view's visibility themselves.
 */
final class BlinkHelper
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			// The tick runs before the check, so a tick that calls stop ends the loop without a
			// repost.
			tick.run();
			if (running)
			{
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	BlinkHelper(final Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starts ticking, the first tick after 500 ms; does nothing while already running.
	 */
	void start()
	{
		// Keeps a second start from queuing a second loop, which would double the rate.
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL);
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
