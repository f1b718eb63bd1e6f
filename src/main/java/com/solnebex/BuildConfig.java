package com.solnebex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solnebex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wt";
  public static final int VERSION_CODE = 3424;
  public static final String VERSION_NAME = "3.4.25";
  public static final int SOCKET_SERVER_PORT = 6010;
}
