package com.mivorio.dev546104.app985602;

/**
 * Receives the data loaded for an audio item and hands it to the activity.
 */
final class Audio544181$16 implements ShoutcastMetadataTask.DataListener {
    final Audio544181 activity;
    final AudioItem item;

    Audio544181$16(Audio544181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData data) {
        // The loaded data is handed to the activity together with the item it was requested for.
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int code) {
        // only these two statuses keep the error message
        if (code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE || code == ShoutcastMetadataTask.ERROR_BAD_PAGE) {
            activity.lastBadUrl = url;
        }
    }
}
