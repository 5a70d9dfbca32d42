package com.mivorio.dev653890.app649150;

/**
 * Load callback tied to one audio item, so a result is handed back together with the item it was
 * requested for.
 */
final class Audio174557TrackInfoLoadCallback
  implements ItemInfoFetcher.LoadCallback
{
  final Audio174557 this$0;
  final AudioItem val$audioItem;

  Audio174557TrackInfoLoadCallback(Audio174557 paramAudio174557, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio174557;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these error codes keep the returned text
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onLoaded(ItemResult paramItemResult)
  {
    this.this$0.showTrackInfoDialog(this.val$audioItem, paramItemResult);
  }
}
