package ru.lannolix.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int lannolix_logo = 2130968596;
  }
}
