package com.mivorio.dev331365.app396518;

/**
 * The item binding of the screens that open items in the detail pager.
 */
public class ItemBindingUtilsImpl extends ItemBindingUtils {
}
