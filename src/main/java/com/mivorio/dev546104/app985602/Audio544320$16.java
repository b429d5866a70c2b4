package com.mivorio.dev546104.app985602;

/**
 * Passes the fetched result for this item to showTrackInfo.
 */
final class Audio544320$16 implements ShoutcastMetadataTask.DataListener {
    final Audio544320 activity;
    final AudioItem val$item;

    Audio544320$16(Audio544320 audio544320, AudioItem audioItem) {
        activity = audio544320;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ResultData rd) {
        activity.showTrackInfo(this.val$item, rd);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = message;
        }
    }
}
