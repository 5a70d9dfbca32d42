/*
 * Given a lookup result for one AudioItem, fills the Audio174561 track-info fields from the item
 * and the ItemInfo and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev653890.app649150;

/**
 * Holds the activity and the item the lookup was made for, so the callback needs no other state.
 */
final class Audio174561TrackInfoItemCallback implements ItemCallback {
    final Audio174561 audio;
    final AudioItem item;

    Audio174561TrackInfoItemCallback(Audio174561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        // Dialog 3 is removed and the fetch state cleared before the fields are filled and dialog 2
        // is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null info still opens dialog 2 showing only the item's title and description. Artist,
        // album and year become empty strings, never null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied on both branches, so no value from an earlier track is left in it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // showingTrackInfo is set only after all the fields are filled, and before
        // prepareTrackInfo and dialog 2.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
