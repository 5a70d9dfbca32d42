/*
 * A plain two-value enum with no fields or methods of its own.
 */
package com.mivorio.dev653890.app649150;

/**
 * How podcast tracks are played: streamed from the network, or downloaded first. Stored by name in the
 * default preferences (see PodcastPreferences).
 */
public enum PlayerMode
{
	STREAM, DOWNLOAD
}
