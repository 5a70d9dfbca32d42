package com.mivorio.dev653890.app649150;

final class Audio174561TrackInfoItemCallback implements ItemCallback {
    final Audio174561 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio174561TrackInfoItemCallback(Audio174561 audio174561, AudioItem audioItem) {
        this.this$0 = audio174561;
        val$item = audioItem;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        // Dialog 3 is removed and the fetch state cleared before the fields are filled and dialog 2
        // is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // Null info still opens dialog 2 showing only the item's title and description. Artist,
        // album and year become empty strings, never null.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.addToExternalMarkedTracks();
        // showingTrackInfo is set only after the views have been updated from the new fields.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
