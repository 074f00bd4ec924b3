package com.mivorio.dev331365.app396518;

/** How an episode is played by default: streamed, or downloaded first and then played. */
public enum PlayMode {
    STREAM, DOWNLOAD
}
