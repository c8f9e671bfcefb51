package com.garnovex.bustime;

import android.app.Application;

public class MainApplication extends Application
{
  /** Base URL of the host - trailing slash included*/
  static final String HOST =
      "https://transit.example/";
  /** Path below the host - trailing slash included*/
  static final String URLPATH = "home/";
  /** The background color value*/
  static final int backgroundcolor = 0x091F40;

  /**If true, self-signed certificates are allowed. This is a security
   * issue and must stay false outside of development.*/
  static final Boolean ALLOW_SELF_SIGNED = false;

  @Override
  public void onCreate()
  {
    // Android requires this super call; without it, startup throws SuperNotCalledException.
    super.onCreate();
  }
}
