package com.mivorio.dev653890.app649150;

final class Audio174557TrackInfoItemCallback
  implements ItemCallback
{
  final Audio174557 this$0;
  final AudioItem val$audioItem;

  Audio174557TrackInfoItemCallback(Audio174557 paramAudio174557, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio174557;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Swaps dialog 3 for dialog 2. Every track-info field is assigned before showDialog runs.
   */
  @Override
  public final void onItemInfo(ItemInfo paramItemInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null info still opens the dialog, with artist, album and year blanked rather than left
    // from an earlier track.
    if (paramItemInfo != null)
    {
      this.this$0.trackInfoArtist = paramItemInfo.artist;
      this.this$0.trackInfoAlbum = paramItemInfo.album;
      this.this$0.trackInfoYear = paramItemInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.addToExternalMarkedTracks();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfo();
    this.this$0.showDialog(2);
  }
}
