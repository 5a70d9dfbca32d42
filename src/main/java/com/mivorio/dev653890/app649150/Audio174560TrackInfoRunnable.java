/*
 * Opens the owner's track-info dialog for an item without any looked-up info, after removing
 * dialog 3.
 */
package com.mivorio.dev653890.app649150;

/**
 * Shows track info for an item using only its title and description. All other fields are cleared.
 */
final class Audio174560TrackInfoRunnable implements Runnable
{
    final Audio174560 owner;
    final AudioItem item;

    Audio174560TrackInfoRunnable(Audio174560 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, while the item callback runs it
        // after filling them.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // showingTrackInfo is already set when dialog 2 is requested.
        owner.showDialog(2);
    }
}
