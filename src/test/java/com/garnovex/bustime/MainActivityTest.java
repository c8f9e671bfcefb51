package com.garnovex.bustime;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The jobs of ../shared/jobs.md, each through MainActivity as the launcher starts it; the test plays the WebView engine.*/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  private static final String HOME = "https://bustime.example/home/";

  private Application app;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private BTWebView web;

  private void launch()
  {
    app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
    web = activity.findViewById(R.id.mainWebView);
  }

  private String lastUrl()
  {
    return shadowOf(web).getLastLoadedUrl();
  }

  private int splashVisibility()
  {
    return activity.findViewById(R.id.splash).getVisibility();
  }

  @Test
  public void launchShowsSplashAddsBridgeAsksLocationOnceAndLoadsHome()
  {
    launch();
    assertTrue(app instanceof MainApplication);
    assertEquals(View.VISIBLE, splashVisibility());
    assertNotNull(activity.findViewById(R.id.splashImage));
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertNotNull(shadowOf(web).getJavascriptInterface("androidjs"));
    assertEquals(HOME, lastUrl());
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(101, asked.requestCode);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, asked.requestedPermissions);

    launch();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
    launch();
    assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
  }
}
