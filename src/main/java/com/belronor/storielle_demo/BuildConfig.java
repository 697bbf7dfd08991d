package com.belronor.storielle_demo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
