/*
 * Holds the error code and reason that a failed track-info fetch sets before its doInBackground
 * returns null.
 */
package com.mivorio.dev653890.app649150;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. A subclass works in {@code doInBackground}, returning null on
 * failure with {@link #errorCode} and {@link #errorReason} set, and delivers its result from the
 * main-thread callbacks, so every listener runs on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	protected int errorCode;
	protected String errorReason;
}
