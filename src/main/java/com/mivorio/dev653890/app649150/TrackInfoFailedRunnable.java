/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio174558 audio;

    TrackInfoFailedRunnable(Audio174558 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
