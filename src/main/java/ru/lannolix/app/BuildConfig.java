package ru.lannolix.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.lannolix.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.12.2-material3";
  public static final String SERVER_BASE_URL = "https://server.example";
}
