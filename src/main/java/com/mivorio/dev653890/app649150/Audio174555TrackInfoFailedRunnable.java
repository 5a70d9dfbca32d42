package com.mivorio.dev653890.app649150;

import android.widget.Toast;

final class Audio174555TrackInfoFailedRunnable
  implements Runnable
{
  final Audio174557 this$0;

  Audio174555TrackInfoFailedRunnable(Audio174557 paramAudio174555)
  {
    this.this$0 = paramAudio174555;
  }

  /**
   * Closes dialog 3, then reports the failure with a long toast.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
