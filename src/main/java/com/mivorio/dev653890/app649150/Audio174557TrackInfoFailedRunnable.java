/*
 * Failure path of a track-info lookup: it removes the pending dialog 3 from the activity and
 * reports through a toast, never opening dialog 2.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class Audio174557TrackInfoFailedRunnable
  implements Runnable
{
  final Audio174557 audio;

  Audio174557TrackInfoFailedRunnable(Audio174557 audio)
  {
    this.audio = audio;
  }

  /**
   * Closes dialog 3, then reports the failure with a long toast.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
