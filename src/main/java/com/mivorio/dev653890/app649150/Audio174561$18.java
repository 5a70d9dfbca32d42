package com.mivorio.dev653890.app649150;

final class Audio174561$18 implements Runnable {
    final Audio174561 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio174561$18(Audio174561 audio174561, AudioItem audioItem) {
        this.this$0 = audio174561;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // This gives the same fields as Audio174561$17 with null info, but prepareTrackInfoDisplay
        // runs before the fields are set instead of after.
        this$0.removeDialog(3);
        Audio174561.stopTimeBlinking(this$0);
        Audio174561.prepareTrackInfoDisplay(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Audio174561.updateTrackInfoViews(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }
}
