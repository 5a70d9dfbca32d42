/*
 * Copies a lookup result for one AudioItem into an Audio174561's track-info fields and then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev653890.app649150;

/**
 * Title and description always come from the item. With no info, the artist, album and year are
 * blanked instead of keeping the previous track's values.
 */
final class Audio174563TrackInfoItemCallback implements ItemCallback {
  final Audio174561 audio;
  final AudioItem item;
  
  Audio174563TrackInfoItemCallback(Audio174561 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onItemInfo(ItemInfo info) {
    audio.removeDialog(3);
    // Runs before the fields are written, so nothing it resets can overwrite them.
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoAlbum = "";
      audio.trackInfoArtist = "";
      audio.trackInfoYear = "";
    }
    // Emptied on every path; no ItemInfo value is copied into it.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    // The flag is set before dialog 2 is shown.
    audio.showingTrackInfo = true;
    audio.prepareTrackInfo();
    audio.showDialog(2);
  }
}
