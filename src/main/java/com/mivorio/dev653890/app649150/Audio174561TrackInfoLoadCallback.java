package com.mivorio.dev653890.app649150;

final class Audio174561TrackInfoLoadCallback implements ItemInfoFetcher.LoadCallback {
    final Audio174561 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio174561TrackInfoLoadCallback(Audio174561 audio174561, AudioItem audioItem) {
        this.this$0 = audio174561;
        val$item = audioItem;
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            // Only codes -3 and -1 store the returned HTML in lastBadHtml; every other error code
            // is ignored.
            case -3:
            case -1:
                this$0.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onLoaded(ItemResult result) {
        this$0.showTrackInfo(val$item, result);
    }
}
