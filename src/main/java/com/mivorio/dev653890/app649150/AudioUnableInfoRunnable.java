/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the
 * Audio174560 instance as its context.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class AudioUnableInfoRunnable implements Runnable
{

	final Audio174560	audio	;

	AudioUnableInfoRunnable(Audio174560 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
