/*
 * Connects an ItemInfoFetcher load to one AudioItem: success is handed to the activity's
 * showTrackInfo with that item, and errors can only touch lastBadHtml.
 */
package com.mivorio.dev653890.app649150;

final class Audio174561TrackInfoLoadCallback implements ItemInfoFetcher.LoadCallback {
    final Audio174561 audio;
    final AudioItem item;

    Audio174561TrackInfoLoadCallback(Audio174561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 store the URL in lastBadHtml; every other error code is
            // ignored.
            case -3:
            case -1:
                // Falls through into an empty default, which does nothing more.
                audio.lastBadHtml = url;
            default:
        }
    }

    @Override
    public final void onLoaded(ItemResult result) {
        audio.showTrackInfo(item, result);
    }
}
