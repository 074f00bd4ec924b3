package com.mivorio.dev331365.app396518;

/**
 * Ad network ids.
 */
public final class AdConstants {

    /** No network: the id of the place holder providers. */
    public static final int e = 0;

    private AdConstants() {
    }
}
