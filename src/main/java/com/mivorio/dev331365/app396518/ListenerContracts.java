package com.mivorio.dev331365.app396518;

/** What a list screen offers the parts it hosts. */
public final class ListenerContracts {

    private ListenerContracts() {
    }

    /** A screen that hosts a PlaylistAdapter. */
    public interface AdapterHost {
    }

    /** Asked to load its banner again once it is up. */
    public interface AdLoadListener {
        void onDelayedAdLoad();
    }
}
