package com.evnoza.browser;

/**
 * Holds the package's cloud-messaging permission name as a constant.
 */
public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.evnoza.browser.permission.C2D_MESSAGE";
  }
}
