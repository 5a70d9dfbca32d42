/*
 * Receives the looked-up ItemInfo for one AudioItem and turns it into the activity's track-info
 * fields. Title and description come from the item, artist, album and year from the info, and
 * shoutcast is always empty; then the info dialog opens.
 */
package com.mivorio.dev653890.app649150;

final class Audio174555TrackInfoItemCallback
  implements ItemCallback
{
  final Audio174557 audio;
  final AudioItem item;

  Audio174555TrackInfoItemCallback(Audio174557 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Swaps dialog 3 for dialog 2. Every track-info field is assigned before showDialog runs.
   */
  @Override
  public final void onItemInfo(ItemInfo info)
  {
    audio.removeDialog(3);
    // clearTrackInfo runs before any field is written, so whatever it resets cannot overwrite the
    // values assigned below.
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blanked rather than left
    // from an earlier track.
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfo();
    audio.showDialog(2);
  }
}
