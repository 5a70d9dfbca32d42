/*
 * Runnable for the failure path of a track-info lookup on an Audio174560; it holds only the
 * activity, since no item is shown.
 */
package com.mivorio.dev653890.app649150;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio174560TrackInfoFailedRunnable implements Runnable
{
    final Audio174560 owner;

    Audio174560TrackInfoFailedRunnable(Audio174560 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
