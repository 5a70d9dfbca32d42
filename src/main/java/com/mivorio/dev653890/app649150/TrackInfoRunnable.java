/*
 * Shows track info built only from the item's title and description, closing dialog 3 and blanking
 * the other fields before dialog 2 opens.
 */
package com.mivorio.dev653890.app649150;

final class TrackInfoRunnable implements Runnable {
    final Audio174558 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio174558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfo();
        // Unlike TrackInfoItemCallback, this calls prepareTrackInfo before the fields are filled.
        audio.prepareTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
