/*
 * Failure end of a track-info lookup, run against an Audio174561 activity; it holds no item
 * because nothing about the track is displayed.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows only a toast; no track-info dialog is opened.
 */
final class Audio174563TrackInfoFailedRunnable implements Runnable {
  final Audio174561 audio;
  
  Audio174563TrackInfoFailedRunnable(Audio174561 activity) {
    audio = activity;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
