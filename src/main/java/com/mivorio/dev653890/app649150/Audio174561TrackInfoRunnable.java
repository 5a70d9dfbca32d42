package com.mivorio.dev653890.app649150;

final class Audio174561TrackInfoRunnable implements Runnable {
    final Audio174561 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio174561TrackInfoRunnable(Audio174561 audio174561, AudioItem audioItem) {
        this.this$0 = audio174561;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // This gives the same fields as Audio174561TrackInfoItemCallback with null info, but
        // prepareTrackInfo runs before the fields are set instead of after.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.addToExternalMarkedTracks();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
