package com.mivorio.dev653890.app649150;

/**
 * Passes the fetch result for one track to the activity's track info display.
 */
final class AudioTrackLoadCallback implements ItemInfoFetcher.LoadCallback
{

	final Audio174560	audio	;
	final AudioItem item;

	AudioTrackLoadCallback(Audio174560 aaceAudio174000x, AudioItem track )
	{
		audio	= aaceAudio174000x;
		item = track;
	}

	@Override
	public void onLoaded( ItemResult result )
	{
		// The result is shown for the track given at construction.
		audio.showTrackInfo( item, result );
	}

	@Override
	public void onError( String sHtmlFile, int nExpected )
	{
		// Only return codes -3 and -1 record the HTML file
		if((-3 == nExpected) || (-1 == nExpected))
		{
			audio.lastBadHtml = sHtmlFile;
		}
	}
}
