/*
 * Hands out increasing ints from one shared atomic counter.
 */
package com.mivorio.dev653890.app649150;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids for notifications and PendingIntent request codes. Seeded from the clock, so the codes also
 * differ from those handed out before a process restart.
 */
public class NotificationIds
{
	/**
	 * Epoch seconds fit in an int. From there the counter rises by one per call.
	 */
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	/**
	 * A new id on every call; safe from any thread.
	 */
	public static int nextId()
	{
		return next.getAndIncrement();
	}
}
