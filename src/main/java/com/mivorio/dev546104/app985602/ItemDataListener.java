/*
 * Receives the outcome of a ShoutcastMetadataTask for one AudioItem. A result is passed with that
 * item to Audio544311.showTrackInfo, while an error shows nothing and may only record the failing
 * url on the Audio544311.
 */
package com.mivorio.dev546104.app985602;

final class ItemDataListener implements ShoutcastMetadataTask.DataListener {
    final Audio544311 audio;
    final AudioItem item;

    ItemDataListener(Audio544311 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE record the url as lastBadUrl; other codes are ignored.
        if (code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE || code == ShoutcastMetadataTask.ERROR_BAD_PAGE) audio.lastBadUrl = url;
    }
}
