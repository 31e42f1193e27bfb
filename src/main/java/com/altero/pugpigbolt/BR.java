/*
 * Holds fixed named integer constants, with no methods or state.
 */
package com.altero.pugpigbolt;

public class BR {
  public static final int _all = 0;

  public static final int theme = 1;
}
