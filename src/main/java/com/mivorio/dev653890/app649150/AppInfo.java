/*
 * Resolves the app's display name, either from a given string resource or from the application
 * label read through the package manager; getNameId supplies the id to pass in.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;

/**
 * The app's display name, used in the share text ("Listening to ...").
 */
final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The string {@code nameId}, or the application label when it is 0.
	 */
	static String getName(final Context context, final int nameId)
	{
		// A nonzero id is looked up directly, while 0 falls back to loadLabel, which also covers a
		// label given as literal text.
		return nameId != 0 ? context.getString(nameId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The string id of the application label (0 for a literal label).
	 */
	static int getNameId(final Context context)
	{
		return context.getApplicationInfo().labelRes;
	}
}
