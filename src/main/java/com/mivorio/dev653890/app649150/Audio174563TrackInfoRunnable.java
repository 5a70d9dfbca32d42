/*
 * Shows the track-info dialog for an item that has no looked-up info, after removing dialog 3 from
 * the Audio174561 activity.
 */
package com.mivorio.dev653890.app649150;

/**
 * Fills the track info from the item alone, with every looked-up field blank, then shows dialog 2.
 */
final class Audio174563TrackInfoRunnable implements Runnable {
  final Audio174561 audio;
  final AudioItem item;
  
  Audio174563TrackInfoRunnable(Audio174561 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // prepareTrackInfo is called before the fields are assigned here, unlike in
    // Audio174563TrackInfoItemCallback, where it follows them.
    audio.prepareTrackInfo();
    audio.trackInfoTitle = item.title;
    audio.trackInfoAlbum = "";
    audio.trackInfoArtist = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
