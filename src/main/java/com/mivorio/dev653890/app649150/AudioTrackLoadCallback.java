/*
 * Sends a finished info load for one track to Audio174560.showTrackInfo. On an error it does not
 * update the display at all.
 */
package com.mivorio.dev653890.app649150;

final class AudioTrackLoadCallback implements ItemInfoFetcher.LoadCallback
{

	final Audio174560	audio	;
	final AudioItem item;

	AudioTrackLoadCallback(Audio174560 audio, AudioItem track )
	{
		this.audio = audio;
		item = track;
	}

	@Override
	public void onLoaded( ItemResult result )
	{
		audio.showTrackInfo( item, result );
	}

	@Override
	public void onError( String url, int errorCode )
	{
		// Only error codes -3 and -1 record the URL
		if((-3 == errorCode) || (-1 == errorCode))
		{
			audio.lastBadHtml = url;
		}
	}
}
