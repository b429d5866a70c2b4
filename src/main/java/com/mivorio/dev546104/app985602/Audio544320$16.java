package com.mivorio.dev546104.app985602;

/**
 * Passes the fetched result for this item to showTrackInfo.
 */
final class Audio544320$16 implements ShoutcastMetadataTask.DataListener {
    final Audio544320 activity;
    final AudioItem item;

    Audio544320$16(Audio544320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData result) {
        activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE keep the url in lastBadUrl; other errors are ignored.
        if (errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastMetadataTask.ERROR_BAD_PAGE) {
            activity.lastBadUrl = url;
        }
    }
}
