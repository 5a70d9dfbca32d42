/*
 * Opens dialog 2 for an item when no info was looked up, using only the item's title and
 * description after dialog 3 is removed.
 */
package com.mivorio.dev653890.app649150;

final class Audio174561TrackInfoRunnable implements Runnable {
    final Audio174561 audio;
    final AudioItem item;

    Audio174561TrackInfoRunnable(Audio174561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same fields as Audio174561TrackInfoItemCallback with null info, but
        // prepareTrackInfo runs before the fields are set instead of after.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        // Written as empty strings rather than null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // Set only after all fields hold this item's values, right before the dialog is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
