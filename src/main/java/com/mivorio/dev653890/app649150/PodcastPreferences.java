/*
 * Reads the player mode from the default SharedPreferences by its enum name, with STREAM as the
 * fallback.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the default SharedPreferences.
 */
public class PodcastPreferences
{
	public static final String PREF_PLAYER_MODE = "player_mode";

	/**
	 * The stored player mode; STREAM when none is stored or the stored name is unknown.
	 */
	public static PlayerMode getPlayerMode(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_MODE, null);
		for (PlayerMode mode : PlayerMode.values())
		{
			// The match is exact and case-sensitive; a missing value leaves name null, which
			// matches no mode, so the loop falls through to STREAM.
			if (mode.name().equals(name))
			{
				return mode;
			}
		}
		return PlayerMode.STREAM;
	}
}
