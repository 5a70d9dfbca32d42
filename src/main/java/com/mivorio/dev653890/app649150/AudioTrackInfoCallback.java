/*
 * Takes the fetched info for one track and fills the Audio174560 track-info fields from the track
 * and the info. When the info is null it leaves artist, album and year empty, and then it removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev653890.app649150;

final class AudioTrackInfoCallback implements ItemCallback
{

	final Audio174560	audio	;
	final AudioItem item;

	AudioTrackInfoCallback(Audio174560 audio, AudioItem track )
	{
		this.audio = audio;
		item = track;
	}

	@Override
	public void onItemInfo( ItemInfo info )
	{
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if(null != info)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// prepareTrackInfo runs after all the fields are filled.
		audio.prepareTrackInfo();
		audio.showDialog( 2 );
	}

}
