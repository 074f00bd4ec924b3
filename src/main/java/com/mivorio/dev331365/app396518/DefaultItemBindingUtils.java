package com.mivorio.dev331365.app396518;

/**
 * The item binding of the screens that open items in the browser.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils {
}
