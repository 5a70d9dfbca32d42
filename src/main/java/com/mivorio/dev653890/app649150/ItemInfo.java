/*
 * Holds the four text tags of one track as public mutable fields; the constructor stores its
 * arguments unchanged, including null.
 */
package com.mivorio.dev653890.app649150;

/**
 * The tags of a file or asset; the fetchers give "" for a missing tag.
 */
class ItemInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;

	ItemInfo(final String title, final String artist, final String album, final String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
