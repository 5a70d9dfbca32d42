/*
 * Ties an ItemInfoFetcher load to one AudioItem: a successful result goes to the owner's
 * showTrackInfo with that item, and an error at most records the failing URL.
 */
package com.mivorio.dev653890.app649150;

/**
 * Callback for a track info fetch that forwards results to the owner.
 */
final class Audio174560TrackInfoLoadCallback implements ItemInfoFetcher.LoadCallback
{
    final Audio174560 owner;
    final AudioItem item;

    Audio174560TrackInfoLoadCallback(Audio174560 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only -3 and -1 keep the URL. All other error codes are ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                // The URL replaces any earlier value, so lastBadHtml holds only the latest such
                // failure.
                owner.lastBadHtml = url;
                break;
        }
    }
}
