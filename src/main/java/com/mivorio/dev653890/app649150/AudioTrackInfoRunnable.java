/*
 * Shows track info made only of the track's title and description, with artist, album, year and
 * shoutcast left empty. It removes dialog 3 before showing dialog 2.
 */
package com.mivorio.dev653890.app649150;

final class AudioTrackInfoRunnable  implements Runnable
{

	final Audio174560	audio	;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio174560 audio, AudioItem track )
	{
		this.audio = audio;
		item = track;
	}

	@Override
	public void run()
	{
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		// Unlike AudioTrackInfoCallback, this calls prepareTrackInfo before the fields are filled.
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
