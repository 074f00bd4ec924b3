package com.mivorio.dev331365.app396518;

/**
 * Maps each OpenMode value to its switch case. The index is the mode minus one, so modes must stay
 * 1 to 3.
 */
final class OpenModeMap {
	/** Key is ordinal of enum, value is position of corresponding case label */
    static final int openModeOrdinals[] = new int[RSSActivityBase.OpenMode.values().length];
    static {
    	try {
            openModeOrdinals[RSSActivityBase.OpenMode.OPEN_DETAIL - 1] = 1;
    	} catch (NoSuchFieldError ex) {}
    	try {
            openModeOrdinals[RSSActivityBase.OpenMode.OPEN_DETAIL_IN_APP - 1] = 2;
    	} catch (NoSuchFieldError ex) {}
    	try {
            openModeOrdinals[RSSActivityBase.OpenMode.OPEN_BROWSER - 1] = 3;
    	} catch (NoSuchFieldError ex) {}
    }
}
