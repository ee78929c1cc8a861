package com.Melrario.dao;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_LICENSING = true;
  public static final String APPLICATION_ID = "com.Melrario.dao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String BASE_SERVER_ADDRESS = "http://guides.example";
}
