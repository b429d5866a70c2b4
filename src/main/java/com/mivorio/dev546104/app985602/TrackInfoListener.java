/*
 * Implementations must handle null, which stands for no tags read.
 */
package com.mivorio.dev546104.app985602;

/**
 * Receives, on the main thread, the tags of a file or asset; null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
