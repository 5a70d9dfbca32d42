package com.mivorio.dev653890.app649150;

/**
 * Passes track info results for one item back to the Audio174558 screen.
 */
final class TrackInfoLoadCallback implements ItemInfoFetcher.LoadCallback {
    final Audio174558 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio174558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only these error codes (an I/O error, or no status page) remember the stream's URL
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastBadHtml = url;
                break;
        }
    }
}
