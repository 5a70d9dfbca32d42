package com.mivorio.dev653890.app649150;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio174560TrackInfoFailedRunnable extends Object
        implements Runnable
{
    final Audio174560 owner;

    Audio174560TrackInfoFailedRunnable(Audio174560 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 matches Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
