package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class Audio174561TrackInfoFailedRunnable implements Runnable {
    final Audio174561 this$0;

    Audio174561TrackInfoFailedRunnable(Audio174561 audio174561) {
        this.this$0 = audio174561;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
