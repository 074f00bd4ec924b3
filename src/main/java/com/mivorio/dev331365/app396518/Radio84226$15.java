package com.mivorio.dev331365.app396518;

/**
 * Passes the stream stats resolved for the captured item back to the activity.
 */
final class Radio84226$15 implements OnlineInfoTask.PlaybackErrorListener
{
  final Radio84226 this$0;
  final AudioItem val$item;

  Radio84226$15(Radio84226 paramRadio84226, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio84226;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStreamStats(StreamStats paramStreamStats) {
    this.this$0.showTrackInfo(this.val$item, paramStreamStats);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only these two error codes keep the returned text in lastBadHtml; others are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
