package com.mivorio.dev331365.app396518;

final class Radio84225$15 implements OnlineInfoTask.PlaybackErrorListener {
    final Radio84225 this$0;
    final AudioItem val$item;

    Radio84225$15(Radio84225 radio84225, AudioItem audioItem) {
        this.this$0 = radio84225;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev331365.app396518.OnlineInfoTask.PlaybackErrorListener
    public final void onStreamStats(StreamStats stats) {
        this.this$0.showTrackInfo(this.val$item, stats);
    }

    @Override // com.mivorio.dev331365.app396518.OnlineInfoTask.PlaybackErrorListener
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL in lastBadInfoUrl. All other codes are
        // ignored.
        if (error != -3 && error != -1) {
            return;
        }
        this.this$0.lastBadInfoUrl = url;
    }
}
