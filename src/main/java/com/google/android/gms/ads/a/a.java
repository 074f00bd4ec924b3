/*
 * Seven int constants with consecutive values, grouped in a nested class for other code to
 * reference by name.
 */
package com.google.android.gms.ads.a;

/**
 * Resource ids.
 */
public final class a {

  public static final class a_2 {
    /**
     * As static final primitives, these values are inlined into referencing classes, so changing
     * one requires recompiling those classes.
     */
    public static final int s1 = 2131624373;
    public static final int s2 = 2131624374;
    public static final int s3 = 2131624375;
    public static final int s4 = 2131624376;
    public static final int s5 = 2131624377;
    public static final int s6 = 2131624378;
    public static final int s7 = 2131624379;
  }
}
