/*
 * Drives MainActivity under Robolectric from the package's launch intent and plays the WebView
 * engine by calling the captured WebViewClient and WebChromeClient callbacks directly. The tests
 * then check loaded URLs, dialogs, permission requests, started intents and splash visibility.
 * Each test calls launch first, which rebuilds the activity and empties the shared URL record, so
 * only loads made after setup are counted. RecordingWebView replaces the WebView shadow for every
 * test through the Config annotation. pageFinished waits in real time and then runs pending
 * main-looper work, so the activity's delayed step has happened before the test asserts.
 */
package com.garnovex.bustime;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the app does, each through MainActivity as the launcher starts it; the test plays the WebView engine.*/
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest
{
  /**
   * The start URL the activity is expected to load at launch and on reload; tests compare URLs to
   * it exactly, trailing slash included.
   */
  private static final String HOME = "https://bustime.example/home/";

  /** Keeps every URL that the app loads, as ShadowWebView keeps only the last.*/
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView
  {
    /**
     * Static, so it gathers loads from any shadow instance; nothing clears it automatically, so
     * launch and the tests clear it explicitly.
     */
    static final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url)
    {
      // Records the URL, then delegates so the base shadow still tracks the last loaded URL that
      // lastUrl reads.
      urls.add(url);
      super.loadUrl(url);
    }
  }

  private Application app;
  /**
   * Kept so tests can run later lifecycle steps such as pause and resume on the same activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private BTWebView web;
  /**
   * The client the activity installed on its WebView; tests call its callbacks in place of real
   * page events.
   */
  private WebViewClient client;

  private void launch()
  {
    app = RuntimeEnvironment.getApplication();
    // Looks up the manifest's launcher entry instead of naming the activity, and the assertion
    // proves that entry points at MainActivity.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    // setup runs create, start, resume and visible, so the launch-time permission request and the
    // home load have already happened when it returns.
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
    web = activity.findViewById(R.id.mainWebView);
    client = shadowOf(web).getWebViewClient();
    // Cleared after setup, so the initial home load is not in the list, while lastUrl still
    // reports it from the shadow.
    RecordingWebView.urls.clear();
  }

  /** The page finished, and the app's three seconds later have run.*/
  private void pageFinished(String url, String titleMeanwhile) throws InterruptedException
  {
    client.onPageFinished(web, url);
    // A non-null text is pushed as a history entry before the wait, so the delayed work finds it
    // on the current page.
    if (titleMeanwhile != null) shadowOf(web).pushEntryToHistory(titleMeanwhile);
    // Waits 3.3 seconds of real time, past the three seconds the comment names, and then runs
    // whatever the main looper has pending.
    Thread.sleep(3300);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastUrl()
  {
    return shadowOf(web).getLastLoadedUrl();
  }

  private AlertDialog lastDialog()
  {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private String message(AlertDialog dialog)
  {
    // Reads the text shown in the standard message view; a dialog without that view makes the
    // cast's result null and getText throws.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private void click(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    // Runs the main looper after the click, so work posted by the button handler is done before
    // the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int splashVisibility()
  {
    return activity.findViewById(R.id.splash).getVisibility();
  }

  @Test
  public void launchShowsSplashAddsBridgeAsksLocationOnceAndLoadsHome()
  {
    // First launch of a fresh install: location is requested with request code 101.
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

    // Preferences and the package manager persist across launches within one test, so this launch
    // follows an earlier request and must ask nothing while the rationale flag is false.
    launch();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Once the system reports that a rationale should be shown, the next launch asks again with
    // the same code.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
    launch();
    assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void homePageFinishedSetsUpPageAndClosesSplash() throws Exception
  {
    launch();
    // After the home page finishes, the last evaluated script must set WebviewType. Exactly two
    // javascript: URLs must be loaded, in this order, with the camera flag false because no camera
    // permission was granted.
    pageFinished(HOME, null);
    assertEquals("javascript:WebviewType = 'WebView';", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals(List.of("javascript:BusTime.setMobile()", "javascript:BusTime.setAndroidCameraEnabled(false)"),
        RecordingWebView.urls);
    // A hidden splash and no dialog mark a successful load.
    assertEquals(View.GONE, splashVisibility());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void tomcatErrorReportBecomesConnectError() throws Exception
  {
    launch();
    // A page whose history entry reads like a Tomcat error report is treated as a failed
    // connection: the view gets replacement data and the connect-error dialog opens.
    pageFinished(HOME, "Apache Tomcat/9.0 - Error report");
    assertNotNull(shadowOf(web).getLastLoadData());
    assertEquals(activity.getString(R.string.connect_error_msg), message(lastDialog()));
  }

  @Test
  public void loadErrorsShowConnectOrErrorDialog()
  {
    launch();
    // A host-lookup failure replaces the page content and shows a dialog that cannot be cancelled,
    // so the user must press a button.
    client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
    AlertDialog dialog = lastDialog();
    assertNotNull(shadowOf(web).getLastLoadData());
    assertEquals(activity.getString(R.string.connect_error_msg), message(dialog));
    assertFalse(shadowOf(dialog).isCancelable());
    client.shouldOverrideUrlLoading(web, "loader://close");
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    assertEquals(View.VISIBLE, splashVisibility());
    assertEquals(List.of(HOME), RecordingWebView.urls);

    // For a refused connection, the positive button sends the task to the background instead of
    // retrying.
    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", HOME);
    click(lastDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // Other error codes show the raw code and description joined by " - ". The list is cleared
    // first so the neutral button's reload shows up alone, and it loads HOME even though the
    // failing URL was HOME plus "x".
    client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "gone", HOME + "x");
    dialog = lastDialog();
    assertEquals(WebViewClient.ERROR_FILE_NOT_FOUND + " - gone", message(dialog));
    RecordingWebView.urls.clear();
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    assertEquals(List.of(HOME), RecordingWebView.urls);
  }

  @Test
  public void sslErrorsShowTheirMessageAndDoNotProceed()
  {
    launch();
    // An array so the anonymous handler can set it; it stays false only if the client never calls
    // proceed.
    final boolean[] proceeded = {false};
    SslErrorHandler handler = new SslErrorHandler()
    {
      @Override
      public void proceed()
      {
        proceeded[0] = true;
      }
    };
    // The cast selects the SslError constructor that takes an SslCertificate, since a bare null
    // would be ambiguous between the constructor overloads.
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, HOME));
    assertEquals(activity.getString(R.string.create_ssl_SSL_EXPIRED), message(lastDialog()));
    // An error kind without its own string falls back to the generic message.
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_INVALID, (android.net.http.SslCertificate) null, HOME));
    assertEquals("SSL Certificate error.", message(lastDialog()));
    assertFalse(proceeded[0]);
  }

  private Intent opened(String url)
  {
    // Every external link must be consumed, with true returned, and must start an activity whose
    // intent is returned; the URL serves as the assertion message.
    assertTrue(url, client.shouldOverrideUrlLoading(web, url));
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void linksFromThePage()
  {
    launch();
    // Drops any activities started during launch, so opened returns the intent of each link in
    // turn.
    shadowOf(activity).clearNextStartedActivities();
    assertTrue(client.shouldOverrideUrlLoading(web, "loader://close"));
    assertEquals(View.GONE, splashVisibility());
    // The error scheme shows its own URL, percent-decoded, as the dialog message.
    assertTrue(client.shouldOverrideUrlLoading(web, "error://Stop%20not%20found"));
    assertEquals("error://Stop not found", message(lastDialog()));

    // tel: dials, and mailto: sends with the address as a one-element array extra.
    assertEquals(Intent.ACTION_DIAL, opened("tel:5551234").getAction());
    Intent mail = opened("mailto:help@bustime.example");
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"help@bustime.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // Registers the pdf extension so the MIME lookup knows it; the PDF link must then go to
    // another app with its URL unchanged.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    assertEquals("https://bustime.example/maps/route1.pdf", opened("https://bustime.example/maps/route1.pdf").getDataString());
    assertEquals(Intent.ACTION_VIEW, opened("https://bustime.example/news?shurl=E").getAction());
    assertFalse(client.shouldOverrideUrlLoading(web, "https://bustime.example/news?shurl=I&x=1"));
    assertFalse(client.shouldOverrideUrlLoading(web, "https://bustime.example/bustime/stops"));
    assertEquals("https://other.example/", opened("https://other.example/").getDataString());

    // Order matters here: an authorize URL on another host stays, then its consent page, then
    // HOME; after HOME, the same consent page opens externally with an implicit intent.
    assertFalse(client.shouldOverrideUrlLoading(web, "https://idp.example/oauth/authorize"));
    assertFalse(client.shouldOverrideUrlLoading(web, "https://idp.example/consent"));
    assertFalse(client.shouldOverrideUrlLoading(web, HOME));
    assertNull(opened("https://idp.example/consent").getComponent());

    // With checkActivities on, no activity resolves, so each external link must show its own
    // not-found dialog instead of throwing.
    shadowOf(app).checkActivities(true);
    opened("tel:5551234");
    assertEquals(activity.getString(R.string.create_activityNotFound_tel), message(lastDialog()));
    opened("mailto:help@bustime.example");
    assertEquals(activity.getString(R.string.create_activityNotFound_mailto), message(lastDialog()));
    for (String url : new String[] {"https://bustime.example/maps/route1.pdf", "https://bustime.example/news?shurl=E", "https://other.example/"})
    {
      opened(url);
      assertEquals(activity.getString(R.string.create_activityNotFound_view), message(lastDialog()));
    }
  }

  @Test
  public void backKey()
  {
    launch();
    // With an ordinary history entry, back is passed to the page's script rather than to WebView
    // history.
    shadowOf(web).pushEntryToHistory(HOME);
    activity.onBackPressed();
    assertEquals("javascript:BusTime.triggerBack()", lastUrl());

    // After an Apple sign-in URL has been followed, back returns by loading HOME.
    client.shouldOverrideUrlLoading(web, "https://appleid.apple.com/auth/authorize?x=1");
    shadowOf(web).pushEntryToHistory("https://appleid.apple.com/auth/authorize?x=1");
    activity.onBackPressed();
    assertEquals(HOME, lastUrl());

    // On a /bustime/wireless/ page, back uses WebView history, and goBack must have run exactly
    // once in the whole test.
    shadowOf(web).pushEntryToHistory("https://bustime.example/bustime/wireless/stop");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }

  @Test
  public void javascriptBridge()
  {
    launch();
    MainActivity.IJavascriptHandler js = (MainActivity.IJavascriptHandler) shadowOf(web).getJavascriptInterface("androidjs");
    // The bridge takes a string: "true" keeps the task in front, and "false" moves it to the back.
    js.sendToAndroid("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    js.sendToAndroid("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // Camera requests use code 102. A repeat asks nothing, so the same PermissionsRequest object
    // stays last, until the rationale flag is set.
    js.requestCameraEnabled();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(102, asked.requestCode);
    js.requestCameraEnabled();
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    js.requestCameraEnabled();
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

    // The status methods reflect the permissions granted at the moment they are called.
    assertFalse(js.isCameraEnabled());
    assertFalse(js.isLocationEnabled());
    shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
    assertTrue(js.isCameraEnabled());
    assertTrue(js.isLocationEnabled());
  }

  @Test
  public void grantedCameraTellsThePage()
  {
    launch();
    shadowOf(app).grantPermissions(CAMERA);
    // A granted camera result under code 102 makes the activity tell the page by loading the
    // camera setter with true.
    activity.onRequestPermissionsResult(102, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("javascript:BusTime.setAndroidCameraEnabled(true)", lastUrl());
  }

  @Test
  public void resumeReloadsHomeOnlyWhenNotConnectedOrAfterFiveMinutes() throws Exception
  {
    launch();
    // With the connect-error dialog open, a pause and resume must close it and reload HOME exactly
    // once.
    client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", HOME);
    AlertDialog dialog = lastDialog();
    controller.pause().resume();
    assertFalse(dialog.isShowing());
    assertEquals(List.of(HOME), RecordingWebView.urls);

    // After a successful load, an immediate pause and resume loads nothing.
    pageFinished(HOME, null);
    RecordingWebView.urls.clear();
    controller.pause().resume();
    assertTrue(RecordingWebView.urls.isEmpty());

    controller.pause();
    // The key must match the "timestamp" key in MySharedPrefs. The value is back-dated 300001 ms,
    // one past five minutes, and written between pause and resume, so it overrides any time the
    // pause stored.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putLong("timestamp", System.currentTimeMillis() - 300001).apply();
    controller.resume();
    assertEquals(List.of(HOME), RecordingWebView.urls);
  }

  @Test
  public void webPagePermissionsAreGrantedToTheSiteOnly()
  {
    launch();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    final boolean[] allowed = {false};
    // Geolocation for HOME's origin is allowed.
    chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed[0] = allow);
    assertTrue(allowed[0]);

    final String[][] granted = {null};
    String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    // Video and audio capture are granted in full to the bustime.example origin and denied,
    // recorded as an empty array, to the other origin.
    for (String origin : new String[] {"https://idp.example/", "https://bustime.example/"})
    {
      chrome.onPermissionRequest(new PermissionRequest()
      {
        @Override public android.net.Uri getOrigin() { return android.net.Uri.parse(origin); }
        @Override public String[] getResources() { return wanted; }
        @Override public void grant(String[] resources) { granted[0] = resources; }
        @Override public void deny() { granted[0] = new String[0]; }
      });
      assertArrayEquals(origin, origin.contains("idp") ? new String[0] : wanted, granted[0]);
    }

    final long[] quota = {0};
    // With a current quota of 1000, the callback must receive 2000.
    chrome.onExceededDatabaseQuota(HOME, "db", 100, 1000, 100, newQuota -> quota[0] = newQuota);
    assertEquals(2000, quota[0]);
    // Console messages must be reported as handled.
    assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hi", HOME, 1, ConsoleMessage.MessageLevel.LOG)));
  }
}
