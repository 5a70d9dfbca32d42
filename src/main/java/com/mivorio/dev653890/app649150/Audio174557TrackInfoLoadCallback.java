/*
 * Passes a finished ItemInfoFetcher load, together with the item it was made for, to the
 * activity's showTrackInfoDialog; errors only affect lastBadHtml.
 */
package com.mivorio.dev653890.app649150;

/**
 * Load callback tied to one audio item, so a result is handed back together with the item it was
 * requested for.
 */
final class Audio174557TrackInfoLoadCallback
  implements ItemInfoFetcher.LoadCallback
{
  final Audio174557 audio;
  final AudioItem item;

  Audio174557TrackInfoLoadCallback(Audio174557 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Nothing is shown on error; a code outside the two that are kept leaves the earlier lastBadHtml
   * in place.
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these error codes keep the URL
    if ((errorCode == -3) || (errorCode == -1))
      audio.lastBadHtml = url;
  }

  @Override
  public final void onLoaded(ItemResult result)
  {
    audio.showTrackInfoDialog(item, result);
  }
}
