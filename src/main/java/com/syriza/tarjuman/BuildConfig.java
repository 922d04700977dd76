package com.syriza.tarjuman;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syriza.tarjuman";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  // The AI translation server; here the stand-in in stubs/ai-server on this machine.
  public static final String AI_SERVER_URL = "http://127.0.0.1:8787/v1/ai";
}
