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
        // Only error codes -3 and -1 record the url as lastBadUrl; other codes are ignored.
        if (code == -3 || code == -1) audio.lastBadUrl = url;
    }
}
