/*
 * Turns a lookup result for one AudioItem into the owner's track-info fields and opens dialog 2.
 * The item supplies title and description, the ItemInfo supplies artist, album and year, and
 * trackInfoShoutcast is always emptied.
 */
package com.mivorio.dev653890.app649150;

/**
 * Fills the owner's track info fields and swaps dialog 3 for dialog 2.
 */
final class Audio174560TrackInfoItemCallback implements ItemCallback
{
    final Audio174560 owner;
    final AudioItem item;

    Audio174560TrackInfoItemCallback(Audio174560 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo)
    {
        owner.removeDialog(3);
        // Runs before any field is set, so what it resets cannot undo the assignments that follow.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // When itemInfo is null, the artist, album and year become empty strings so the dialog
        // never shows stale values.
        if(itemInfo != null)
        {
            owner.trackInfoArtist = itemInfo.artist;
            owner.trackInfoAlbum = itemInfo.album;
            owner.trackInfoYear = itemInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Must follow the field assignments above so the dialog reflects this item.
        owner.resetTrackInfoScroll();
        // The flag is raised only once every field holds this item's values, just before
        // prepareTrackInfo and showDialog.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
