/*
 * Failure path of a track-info lookup on an Audio174561: it drops dialog 3 and tells the user with
 * a long toast, opening no info dialog.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class Audio174561TrackInfoFailedRunnable implements Runnable {
    final Audio174561 audio;

    Audio174561TrackInfoFailedRunnable(Audio174561 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
