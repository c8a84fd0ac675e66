package com.torderio.android.core.bolts;

/**
 * Constants and utility methods for the Bolts Framework.
 */
public final class Bolts {

  /**
   * The version of the library.
   */
  public static final String VERSION = "1.1.0";
}
