/*
 * Names the stages a playlist manager passes through while loading, expanding and saving its
 * playlist, plus their errors and cancellations.
 */
package com.mivorio.dev653890.app649150;

/**
 * Where a playlist manager stands with its playlist. Stored by name in the manager's preferences and sent
 * with its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
