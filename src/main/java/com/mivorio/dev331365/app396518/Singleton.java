package com.mivorio.dev331365.app396518;

/**
 * The insight analytics service's instance; that service is switched off in AnalyticsManager.
 */
public final class Singleton {

    private Singleton() {
    }

    static final class InstanceHolder {
        static final Singleton INSTANCE = new Singleton();
    }
}
