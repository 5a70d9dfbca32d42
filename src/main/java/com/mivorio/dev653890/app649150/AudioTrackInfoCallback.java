package com.mivorio.dev653890.app649150;

/**
 * Fills the track info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class AudioTrackInfoCallback implements ItemCallback
{

	final Audio174559	audio	;
	final AudioItem item;

	AudioTrackInfoCallback(Audio174559 aaceAudio174000x, AudioItem track )
	{
		audio	= aaceAudio174000x;
		item = track;
	}

	@Override
	public void onItemInfo( ItemInfo info )
	{
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// With null info, artist, album and year are blank, and title and description still come
		// from the item.
		if(null != info)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		// Called after the fields are set. AudioTrackInfoRunnable calls it before.
		audio.prepareTrackInfo();
		audio.showDialog( 2 );
	}

}
