/*
 * Declares one public static int constant, _all, whose value is zero.
 */
package com.talrazo.android.agent;

public class BR {

  public static final int                   _all = 0;
}
