/*
 * Keeps values between launches as separate keys in the app's default SharedPreferences, each read
 * and written by a static getter and setter that fetch the preferences from the given Context on
 * every call. The two "has run" flags can only be set to true, never cleared. The setters write
 * with apply, so a later getter sees the change at once while the disk write happens in the
 * background.
 */
package com.garnovex.bustime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** What the app keeps between launches, in its default SharedPreferences.*/
public class MySharedPrefs
{
  private static final String LOC_HAS_RUN = "locHasRun";
  private static final String CAM_HAS_RUN = "camHasRun";
  private static final String TIMESTAMP = "timestamp";
  private static final String ALT_HOST = "altHost";

  private static SharedPreferences prefs(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** Whether the location permission was asked already*/
  static boolean getLocHasRun(Context context)
  {
    return prefs(context).getBoolean(LOC_HAS_RUN, false);
  }

  static void setLocHasRun(Context context)
  {
    prefs(context).edit().putBoolean(LOC_HAS_RUN, true).apply();
  }

  /** Whether the camera permission was asked already*/
  static boolean getCamHasRun(Context context)
  {
    return prefs(context).getBoolean(CAM_HAS_RUN, false);
  }

  static void setCamHasRun(Context context)
  {
    prefs(context).edit().putBoolean(CAM_HAS_RUN, true).apply();
  }

  /** Time of the last pause, in milliseconds*/
  static long getTimestamp(Context context)
  {
    // A default of 0 means no pause time has been stored yet.
    return prefs(context).getLong(TIMESTAMP, 0);
  }

  static void setTimestamp(Context context)
  {
    // Stores the wall-clock time of this call; callers cannot pass a value.
    prefs(context).edit().putLong(TIMESTAMP, System.currentTimeMillis()).apply();
  }

  /** The development host shared to the app, "" when none*/
  static String getAltHost(Context context)
  {
    return prefs(context).getString(ALT_HOST, "");
  }

  static void setAltHost(Context context, String host)
  {
    prefs(context).edit().putString(ALT_HOST, host).apply();
  }
}
