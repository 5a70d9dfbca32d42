/*
 * Receives fetched item info, closes dialog 3, fills the activity's track-info fields from the
 * item and the info, and opens dialog 2.
 */
package com.mivorio.dev653890.app649150;

final class TrackInfoItemCallback implements ItemCallback {
    final Audio174558 audio;
    final AudioItem item;

    TrackInfoItemCallback(Audio174558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        // The title and description always come from the item, never from itemInfo.
        audio.trackInfoTitle = item.title;
        // A null itemInfo leaves artist, album and year as empty strings rather than null.
        if (itemInfo != null) {
            audio.trackInfoArtist = itemInfo.artist;
            audio.trackInfoAlbum = itemInfo.album;
            audio.trackInfoYear = itemInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        // All fields are set before prepareTrackInfo and showDialog so the dialog reads the new
        // values.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
