package com.briretia.paylater.dynamic_resource;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.co.shopintar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "id";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
