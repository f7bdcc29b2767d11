/*
 * Holds the package's single custom permission name as a string constant.
 */
package com.tellenor.crossd;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.tellenor.crossd.permission.JPUSH_MESSAGE";
  }
}
