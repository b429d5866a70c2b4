package com.mivorio.dev546104.app985602;

/**
 * Listener for downloading track data.
 */
final class TrackDownloadListener implements ShoutcastMetadataTask.DataListener {
	private final Audio544291 audio;
	private final AudioItem item;

	TrackDownloadListener(Audio544291 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ResultData result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE keep the URL in lastBadUrl; every other
		// error is ignored.
		if (errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastMetadataTask.ERROR_BAD_PAGE) {
			audio.lastBadUrl = url;
		}
	}
}
