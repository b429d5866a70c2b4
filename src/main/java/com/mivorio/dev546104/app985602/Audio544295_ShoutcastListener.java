package com.mivorio.dev546104.app985602;

final class Audio544295$16
    implements ShoutcastMetadataTask.DataListener
{

    final Audio544295 outer;
    final AudioItem item;

    @Override
    public final void onResult(ResultData fileresult)
    {
        outer.showTrackInfo(item, fileresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL as lastBadUrl. Other codes are ignored.
        if(i == -3 || i == -1)
            outer.lastBadUrl = s;
    }

    Audio544295$16(Audio544295 audio544295, AudioItem audioitem)
    {
        outer = audio544295;
        item = audioitem;
    }
}
