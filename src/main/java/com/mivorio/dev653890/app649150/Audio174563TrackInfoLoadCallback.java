/*
 * Links an ItemInfoFetcher load to one AudioItem and hands a successful result, with that item, to
 * the Audio174561 activity's showTrackInfo.
 */
package com.mivorio.dev653890.app649150;

/**
 * Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are ignored.
 */
final class Audio174563TrackInfoLoadCallback implements ItemInfoFetcher.LoadCallback {
  final Audio174561 audio;
  final AudioItem item;
  
  Audio174563TrackInfoLoadCallback(Audio174561 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ItemResult result) {
    audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    switch (errorCode) {
      default:
        break;
      case -3: 
      case -1: 
        // Overwrites any earlier URL, so only the latest such failure is kept.
        audio.lastBadHtml = url;
        break;
    }
  }
}
