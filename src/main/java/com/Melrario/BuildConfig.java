package com.Melrario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Melrario";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.0.68";
  public static final int MINPACKAGECODEVERSION = 15;
  public static final boolean ENABLE_BUGREPORT = true;
  public static final String EMAIL = "support@mail.example";
}
