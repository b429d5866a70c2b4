/*
 * Passes the Shoutcast metadata result for one item to the activity's showTrackInfo. On error it
 * records the failing URL only for two error codes and does nothing for any other code.
 */
package com.mivorio.dev546104.app985602;

final class Audio544295$16
    implements ShoutcastMetadataTask.DataListener
{

    final Audio544295 activity;
    final AudioItem item;

    @Override
    public final void onResult(ResultData result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE record the URL as lastBadUrl. Other
        // codes are ignored.
        if(code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE || code == ShoutcastMetadataTask.ERROR_BAD_PAGE)
            activity.lastBadUrl = url;
    }

    Audio544295$16(Audio544295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
