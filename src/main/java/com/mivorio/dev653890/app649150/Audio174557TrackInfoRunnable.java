package com.mivorio.dev653890.app649150;

final class Audio174557TrackInfoRunnable
  implements Runnable
{
  final Audio174557 this$0;
  final AudioItem val$audioItem;

  Audio174557TrackInfoRunnable(Audio174557 paramAudio174557, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio174557;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Used when no item info is available. Only title and description are filled; the other fields
   * are cleared so nothing carries over from a previous track.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfo();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.addToExternalMarkedTracks();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
