/*
 * Immutable except through the constructor. The six counts are kept as the status page gives them,
 * and a null title is stored as "".
 */
package com.mivorio.dev653890.app649150;

/**
 * The figures of a live stream's status page, in page order.
 */
class ItemResult
{
	/**
	 * All zeros and an empty title. Callers tell it apart from a real result with the same values
	 * only by identity, which is why empty() hands out this one instance.
	 */
	private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ItemResult(final int currentListeners, final int streamStatus, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Turning null into "" here is what makes getSongTitle's promise hold for every instance.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one shared "no result" instance; the screens compare with it by reference.
	 */
	static ItemResult empty()
	{
		return EMPTY;
	}

	/**
	 * Never null.
	 */
	String getSongTitle()
	{
		return songTitle;
	}
}
