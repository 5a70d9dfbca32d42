/*
 * Describes one playlist track as a Parcelable: url, title, description, optional tags and a
 * TrackType. The parcel order is url, title, description, artist, album, year and then the type
 * name, and CREATOR reads in that same order. The type is parsed back case-insensitively and falls
 * back to FILE. Identity goes by url alone, so items with equal urls match whatever their texts,
 * and a null url matches nothing.
 */
package com.mivorio.dev653890.app649150;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from, its texts and its type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * How a track is played. FEED entries are expandable: an expansion replaces them by their episodes.
	 */
	public enum TrackType
	{
		ASSET, FILE, LIVE, FEED, PLAYLIST;

		/**
		 * True for an endless radio stream.
		 */
		public boolean isLiveStream()
		{
			return this == LIVE;
		}

		/**
		 * The type named by a track-types entry, ignoring case; FILE for a missing or unknown name.
		 */
		static TrackType parse(String name)
		{
			// A null or unknown name falls through to FILE, e.g. "live" gives LIVE and "video"
			// gives FILE.
			if (name != null)
			{
				for (TrackType type : values())
				{
					if (type.name().equalsIgnoreCase(name))
						return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its null url makes isSameTrack false against every item, including itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads in writeToParcel's order, so a change to one side must be made to the other.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.parse(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	/** URL, or for an ASSET the path relative to the playlist's folder; the track's identity and cache key. */
	public String url;
	public String title;
	public String description;
	/** Optional tags, null when unknown. */
	public String artist;
	public String album;
	public String year;
	/** Never null. */
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for no track; it matches no track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True when both are the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// False when a is null; a null b gives false through isSameTrack.
		return a != null && a.isSameTrack(b);
	}

	/**
	 * True when the url is http(s), so it can be shared.
	 */
	public boolean isStream()
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * True for an on-demand file on the web, which can be downloaded into the cache.
	 */
	public boolean isCacheable()
	{
		// Only FILE qualifies, so LIVE, FEED and PLAYLIST urls over http are never cacheable.
		return type == TrackType.FILE && isStream();
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isSameTrack(AudioItem o)
	{
		return o != null && url != null && url.equals(o.url);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// Relies on type never being null; a null type would throw here.
		dest.writeString(type.name());
	}
}
