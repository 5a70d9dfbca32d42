/*
 * Fills the track-info fields from the item alone when no looked-up info exists, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev653890.app649150;

final class Audio174557TrackInfoRunnable
  implements Runnable
{
  final Audio174557 audio;
  final AudioItem item;

  Audio174557TrackInfoRunnable(Audio174557 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Used when no item info is available. Only title and description are filled; the other fields
   * are cleared so nothing carries over from a previous track.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Called before the fields are set, while the item callback calls it after them.
    audio.prepareTrackInfo();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    // showingTrackInfo is already true when dialog 2 is requested.
    audio.showDialog(2);
  }
}
