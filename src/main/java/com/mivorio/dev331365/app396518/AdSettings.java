package com.mivorio.dev331365.app396518;

/**
 * Where a banner is placed.
 */
public final class AdSettings {

    public enum AdPlacement {
        CONTENT
    }

    private AdSettings() {
    }
}
