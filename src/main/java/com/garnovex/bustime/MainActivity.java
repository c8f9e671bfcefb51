/*
 * Hosts a web app in one WebView that opens on the host's home page, with a splash overlay
 * covering it until loading finishes. A WebViewClient routes each navigation. Host links stay in
 * the view. Phone, mail, PDF and outside links go to other apps. A sign-in flow is tracked in
 * oauthDomain so its off-host pages stay inside. Page script calls back through the "androidjs"
 * bridge, and the activity calls page functions with javascript: URLs. The connected flag and a
 * saved pause timestamp decide when onResume reloads the home page, and in self-signed mode a
 * shared URL saved in preferences replaces the host.
 */
package com.garnovex.bustime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class MainActivity extends Activity {

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logit(TAG, "*** onCreate ***");

    // setAltURL must run before anything calls getHost, because getHost caches the host in the
    // static AltHOST on first use; a share received after that is saved but not used while the
    // process lives.
    if (MainApplication.ALLOW_SELF_SIGNED) setAltURL();
    setContentView(R.layout.activity_main);
    // The splash is looked up by id, so this has to follow setContentView or findViewById would
    // return null.
    loaderOpen();
    // createInstance must come before any CookieSyncManager.getInstance call, here and in onResume
    // and onPause, or getInstance throws IllegalStateException.
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().startSync();
    CookieManager.getInstance().setAcceptCookie(true);

    mWebView = findViewById(R.id.mainWebView);
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setAllowFileAccess(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setGeolocationEnabled(true);



    // chromium, enable hardware acceleration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
        // older android version, disable hardware acceleration
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    mWebView.setHorizontalScrollBarEnabled(true);
    mWebView.setVerticalScrollBarEnabled(true);
    // Every @JavascriptInterface method of IJavascriptHandler becomes callable from page script as
    // androidjs.<method>, for any page loaded in this view.
    mWebView.addJavascriptInterface(new IJavascriptHandler(), "androidjs");

    logit("USER-AGENT", mWebView.getSettings().getUserAgentString());

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        // The flag records whether location was requested before, so later launches do not ask
        // again after a permanent denial.
        Boolean flag = MySharedPrefs.getLocHasRun(mWebView.getContext());
        logit("LOCATION", "NOT_GRANTED " + flag);
        // Asks on the first run, or on a later run when the system reports a rationale should be
        // shown, which means an earlier denial without "don't ask again"; after a permanent denial
        // the rationale check returns false and no request is made.
        if (!flag || (flag && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) ) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            // Set right after requesting, so every later launch falls under the rationale rule
            // above.
            MySharedPrefs.setLocHasRun(mWebView.getContext());
        }

    } else {
        logit("LOCATION", "GRANTED");
    }

    mWebView.setWebViewClient(new WebViewClient() {

                                  @Override

                                  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                      super.onReceivedError(view, errorCode, description, failingUrl);
                                      logit("WVC - onReceivedError", String.format("ErrorCode %d: %s %s", errorCode, description,Uri.encode(failingUrl) ));
                                      // Only network-level failures (host lookup, timeout,
                                      // connect) on exactly the home URL swap in the blank
                                      // connect_error page and the non-cancelable connect dialog;
                                      // any other nonzero error, such as a failing other URL, gets
                                      // the generic dialog with code and description.
                                      if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP
                                              || errorCode == WebViewClient.ERROR_TIMEOUT
                                              || errorCode == WebViewClient.ERROR_CONNECT)
                                              &&
                                              failingUrl.equals(getHostURL())) {
                                          logit("WVC - onReceivedError", String.format("ErrorCode %d: %s %s", errorCode, description,Uri.encode(failingUrl) ));
                                          mWebView.loadData(connect_error, "text/html",null);
                                          createConnectErrorDialog(getResources().getString(R.string.connect_error_title), getResources().getString(R.string.connect_error_msg));
                                          // Cleared so the next onResume reloads the home page.
                                          connected = false;

                                      } else if (errorCode != 0) {
                                          createErrorDialog(getResources().getString(R.string.error_title), errorCode + " - " + description);
                                      }
                                  }

                                  @Override
                                  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                      String message;
                                      // Each known primary SSL error maps to its own string
                                      // resource; any other code falls back to the fixed English
                                      // text.
                                      switch (error.getPrimaryError()) {
                                          case SslError.SSL_UNTRUSTED:
                                              message = getResources().getString(R.string.create_ssl_SSL_UNTRUSTED);
                                              break;
                                          case SslError.SSL_EXPIRED:
                                              message = getResources().getString(R.string.create_ssl_SSL_EXPIRED);
                                              break;
                                          case SslError.SSL_IDMISMATCH:
                                              message = getResources().getString(R.string.create_ssl_SSL_IDMISMATCH);
                                              break;
                                          case SslError.SSL_NOTYETVALID:
                                              message = getResources().getString(R.string.create_ssl_SSL_NOTYETVALID);
                                              break;
                                          default:
                                              message = "SSL Certificate error.";
                                      }
                                      // The handler is passed on so createSslErrorDialog can
                                      // decide whether loading proceeds.
                                      createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error.getUrl());
                                  }

                                  public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                      super.onPageStarted(view, url, favicon);
                                      logit("WVC - onPageStarted", "Page " + Uri.encode(url) + " has started loading");
                                  }

                                  public void onPageFinished(final WebView view, final String url) {
                                      super.onPageFinished(view, url);
                                      logit("WVC - onPageFinished", "Page " + Uri.encode(url) + " has finished loading");
                                      final String httpsHostURL = getHostURL().replace("http:", "https");
                                      String hostWithoutScheme = getHostURL().replace("http:", "").replace("https:", "");
                                      String hostWithoutPort = hostWithoutScheme.indexOf(":") > 0 ? hostWithoutScheme.substring(0, hostWithoutScheme.indexOf(":")) : hostWithoutScheme;
                                      // Any finished page on the host marks the app connected, not
                                      // just the home page.
                                      if (url.equals(getHostURL()) || url.equals(httpsHostURL) || url.contains(hostWithoutPort)) {
                                          connected = true;
                                      }
                                      // These run on every finished page, so the page's globals
                                      // and camera state are set again after each navigation.
                                      setWebviewType();
                                      setMobile(url);
                                      setCameraEnabled();
                                      // A worker thread waits three seconds so the page has time
                                      // to settle its title, then moves back to the UI thread,
                                      // since WebView and dialogs must only be touched there.
                                      Thread thr = new Thread(new Runnable() {
                                          @Override
                                          public void run() {
                                              try {
                                                  Thread.sleep(3000);
                                                  runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          logit("WVC - onPageFinished", "view.getTitle()" + Uri.encode(view.getTitle()));
                                                          // A null title becomes empty so toLowerCase cannot
                                                          // throw.
                                                          final String title = (view.getTitle() == null ? "" : view.getTitle());
                                                          // A server error-report page that loaded while
                                                          // connected is treated like a connect failure: the
                                                          // blank page and connect dialog replace it and
                                                          // connected is cleared.
                                                          boolean flag = connected
                                                                  && title.toLowerCase().contains("apache tomcat")
                                                                  && title.toLowerCase().contains("error report");
                                                          if (flag) {
                                                              mWebView.loadData(connect_error, "text/html", null);
                                                              createConnectErrorDialog(getResources().getString(R.string.connect_error_title), getResources().getString(R.string.connect_error_msg));
                                                              connected = false;
                                                          }
                                                          closeLoader(url);
                                                      }
                                                  });
                                              } catch (Exception e) {
                                                  // If the wait is interrupted, the title check and
                                                  // closeLoader are skipped for this page.
                                                  Log.e("WVC - onPageFinished", "Error in startup thread", e);
                                              }
                                          }
                                      });
                                      thr.start();


                                  }

                                  public void onLoadResource(WebView view, String url) {
                                      super.onLoadResource(view, url);
                                      logit("WVC - onLoadResource", Uri.encode(url));
                                  }

                                  // Returning false lets the WebView load the URL itself;
                                  // returning true means it was handled here. The branches are
                                  // checked in order, so the earlier in-app signals and schemes
                                  // win over the host and sign-in tests below.
                                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                      String mimetype = "";
                                      String shurl = "";
                                      logit("WVC-OverrideUrlLoading", Uri.encode(url));

                                      String hosturl = "https://bustime.example/";
                                      // Removing the scheme from the default host keeps its
                                      // trailing slash, so domain also ends with "/".
                                      String domain = hosturl.replace("http://", "").replace("https://", "");

                                      if (MainApplication.ALLOW_SELF_SIGNED && !getHost().isEmpty()) {
                                          domain = getHost().replace("http://", "").replace("https://", "");
                                          domain = (domain.indexOf("/") > 0) ? domain.substring(0, domain.indexOf("/")) : domain;
                                          hosturl = getHost();
                                          hosturl = hosturl.contains("://") && (hosturl.indexOf("/", hosturl.indexOf("://") + 3) > 0) ? hosturl.substring(0, hosturl.indexOf("/", hosturl.indexOf("://") + 3 ) + 1) : hosturl;
                                      }

                                      // shurl is the uppercased text after "shurl=" up to the next
                                      // "&"; e.g. "...?shurl=e&x=1" gives "E". It stays empty when
                                      // the URL has no "?" or no "shurl=".
                                      if (url.contains("?") && url.contains("shurl=")) {
                                          shurl = url.substring(url.indexOf("shurl=") + 6).toUpperCase();
                                          shurl = (shurl.indexOf("&") > -1) ? shurl.substring(0,shurl.indexOf("&")) : shurl;
                                      }

                                        try {
                                            // A URL with no extension yields an empty extension
                                            // and a null MIME type, which the next step turns into
                                            // "".
                                            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                                        } catch (Exception e) {
                                            logit(TAG, "shouldOverrideUrlLoading bad mimetype for " + Uri.encode(url));
                                        }
                                      mimetype = mimetype == null ? "" : mimetype;

                                      logit(TAG, "shouldOverrideUrlLoading domain " + Uri.encode(url) + "  mimetype = " + mimetype);

                                      // Reaching the host again ends any sign-in flow, so later
                                      // outside links open externally again.
                                      if (!oauthDomain.isEmpty() && url.startsWith(hosturl)) {
                                          logit(TAG, "shouldOverrideUrlLoading clearing oauthDomain " + oauthDomain);
                                          oauthDomain = "";
                                      }

                                      if (url.contains("loader://close")) {
                                          loaderClose();
                                          return true;
                                      } else if (url.contains("error://")) {
                                          String error = url.substring(url.indexOf("error://"));
                                          createErrorDialog(getResources().getString(R.string.error_title), error.replaceAll("%20", " "));
                                          return true;
                                      } else if (url.startsWith("tel:")) {
                                          try {
                                              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                              startActivity(intent);
                                          } catch (ActivityNotFoundException e) {
                                              createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title), getResources().getString(R.string.create_activityNotFound_tel));
                                          }
                                          return true;
                                      } else if (url.startsWith("mailto:")) {
                                          try {
                                              // substring(7) drops the 7 characters of "mailto:",
                                              // and the whole rest, including any query, becomes
                                              // the single recipient.
                                              Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{url.substring(7)});
                                              startActivity(emailIntent);
                                          } catch (ActivityNotFoundException e) {
                                              createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title), getResources().getString(R.string.create_activityNotFound_mailto));
                                          }
                                          return true;
                                      } else if (shurl.isEmpty() && mimetype.equals("application/pdf")) {
                                              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                              try {
                                                  startActivity(i);
                                              } catch (ActivityNotFoundException e) {
                                                  createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title), getResources().getString(R.string.create_activityNotFound_view));
                                              }
                                              return true;
                                      } else if (url.toLowerCase().startsWith("http") && url.contains(domain) && !shurl.isEmpty()) {
                                          if (EXTERNAL.equals(shurl)) {
                                              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                              try {
                                                  startActivity(i);
                                              } catch (ActivityNotFoundException e) {
                                                  createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title), getResources().getString(R.string.create_activityNotFound_view));
                                              }
                                              return true;
                                          } else {
                                              return false;
                                          }
                                      } else if (url.startsWith(hosturl)) {
                                          return false;
                                      } else if (oauthDomain.isEmpty()
                                                      && ( !url.toLowerCase().contains("/oauth") )
                                                      && ( !url.toLowerCase().contains(".apple.com/auth/authorize") )
                                                      && ( !url.toLowerCase().contains("authenticate.transit.example"))
                                                      && ( (!url.contains("/login")) || (!url.contains("scope=")) || (!url.contains("state=")))
                                      ) {
                                          Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                          try {
                                              startActivity(i);
                                          } catch (ActivityNotFoundException e) {
                                              createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title), getResources().getString(R.string.create_activityNotFound_view));
                                          }
                                          return true;
                                      } else {
                                          logit(TAG, "shouldOverrideUrlLoading direct internal oauthDomain = " + oauthDomain + " domain = " + domain);
                                          // A sign-in URL loads inside the view and marks the flow
                                          // as active, so the off-host pages that follow also stay
                                          // inside until the host or Back ends it.
                                          oauthDomain = domain;

                                          return false;
                                      }

                                  }

                                // The javascript: URL runs in the current page, so this only calls
                                // the page function once the home page has loaded.
                                private  void setMobile(String url) {
                                    logit(TAG, "setMobile " + Uri.encode(url));
                                    if (url.equals(getHostURL())  ) {
                                        mWebView.loadUrl("javascript:BusTime.setMobile()");
                                    }
                                }

                                // Sets a page global that page script can read to know it runs
                                // inside this view; evaluateJavascript needs API 19 or later.
                                private    void setWebviewType()  {
                                    logit(TAG, "setWebviewType ");

                                    String jsExpression = "javascript:WebviewType = 'WebView';";
                                    mWebView.evaluateJavascript(jsExpression, null);
                                }

                                private void closeLoader(String url) {
                                    logit(TAG, "closeLoader");
                                    if (url.equals(getHostURL())) {
                                    loaderClose();
                                }
                                }

                              }
    );

    // Remote debugging of page content is turned on only for builds flagged debuggable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
        { WebView.setWebContentsDebuggingEnabled(true); }
    }


    mWebView.setWebChromeClient(new WebChromeClient() {

                                    @Override
                                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                                        logit("WCC-GeolocPermShwPrmpt", origin);
                                        // Allows the asking origin, and the false retain flag
                                        // means the decision is not stored, so the callback comes
                                        // again on later requests.
                                        callback.invoke(origin, true, false);
                                    }

                                    public boolean onConsoleMessage(ConsoleMessage cm) {
                                        logit("WCC - onConsoleMessage", cm.message() + " -- From line "
                                                + cm.lineNumber() + " of "
                                                + cm.sourceId());
                                        // Returning true tells the WebView the message was
                                        // handled, so only this log line records it.
                                        return true;
                                    }

                                    @Override
                                    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
                                    {
                                        logit("WCC-onExceededDBQuota", Uri.encode(url));
                                        // Raises the quota to twice the size the page estimated it
                                        // needs.
                                        quotaUpdater.updateQuota(estimatedSize * 2);
                                    }

                                    @Override
                                    public void onPermissionRequest(final PermissionRequest request) {
                                        logit("onPermissionRequest", "request.grant(request.getResources()");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            // Page requests for resources such as the camera are
                                            // granted only when the origin's host equals the host
                                            // of getHost(); any other origin is denied.
                                            if (Uri.parse(getHost()).getHost().equals(request.getOrigin().getHost())) {
                                                request.grant(request.getResources());
                                            } else {
                                                request.deny();
                                            }
                                        }
                                    }

                                }
    );




    // The first load of the home page; its finish sets connected and closes the splash.
    mWebView.loadUrl(getHostURL());
    CookieManager.getInstance().getCookie(getHostURL());
    // Flushes cookies accepted so far to storage.
    CookieSyncManager.getInstance().sync();

}

/**
 * Tells the page whether the camera permission is held, as a true or false argument to a page
 * function.
 */
private void setCameraEnabled () {

    String api = "javascript:BusTime.setAndroidCameraEnabled(true)";
    if (ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        api = "javascript:BusTime.setAndroidCameraEnabled(false)";
    }
    mWebView.loadUrl(api);

}

    /**
     * Only the camera code is handled; a cancelled request arrives with empty arrays and takes the
     * false branch, and the location result is not acted on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_CAMERA: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the page is told so at once instead of on the next page finish.
                setCameraEnabled();
                logit(TAG, "*** setCameraEnabled *** true");
            } else {
                logit(TAG, "*** setCameraEnabled *** false");
            }
            return;
        }
    }
    // other 'case' lines to check for other permissions this app might request
}

@Override
protected void onStart() {
    super.onStart();
    logit(TAG, "*** onStart *** connected = " + connected );
}

@Override
protected void onStop() {
    super.onStop();
    // Leaving while the connect dialog is up marks the app disconnected, so onResume reloads the
    // home page.
    if (null != connectAlertDialog) {
        connected = false;
    }
    logit(TAG, "*** onStop *** connected = " + connected );
}

@Override
protected void onRestart() {
    super.onRestart();
    logit(TAG, "*** onRestart *** connected = " + connected );
}

@Override
protected void onResume() {
    super.onResume();
    logit(TAG, "*** onResume *** connected = " + connected + " connectAlertDialog " + (null!=connectAlertDialog) );

    CookieSyncManager.getInstance().startSync();

    // The old connect dialog is dropped on return; the reload below shows a new one if the failure
    // remains.
    if (null != connectAlertDialog) {
        connectAlertDialog.dismiss();
        connectAlertDialog = null;
    }
    // Reloads when disconnected or when the last pause was more than 300000 ms (five minutes) ago;
    // e.g. paused at t and resumed at t + 301000 reloads, while t + 200000 keeps the page as it
    // was.
    if (!connected || ((System.currentTimeMillis() - MySharedPrefs.getTimestamp(this)) > 300000)) {
        mWebView.loadUrl(getHostURL());
    }
    mWebView.onResume();

}

@Override
protected void onPause() {
    super.onPause();
    logit(TAG, "*** onPause *** connected = " + connected );

    CookieSyncManager.getInstance().stopSync();


    // Records when the app left the foreground, for the five-minute test in onResume.
    MySharedPrefs.setTimestamp(this);
    mWebView.onPause();
}


@Override
public void onDestroy() {
    logit(TAG,"*** onDestroy ***");
    super.onDestroy();
}

    /**
     * Uses the same host and domain derivation as shouldOverrideUrlLoading, so the two must be
     * changed together. On the host any sign-in flow is cleared; during a sign-in flow the home
     * page is loaded; on wireless pages the WebView goes back in history; otherwise the page
     * handles Back through triggerBack.
     */
    @Override
    public void onBackPressed() {
        logit(TAG, "*** onBackPressed ***");
        String currentUrl=mWebView.getUrl();
        String hosturi = "https://bustime.example/";
        String domain = hosturi.replace("http://", "").replace("https://", "");
        if (MainApplication.ALLOW_SELF_SIGNED && !getHost().isEmpty()) {
            domain = getHost().replace("http://", "").replace("https://", "");
            domain = (domain.indexOf("/") > 0) ? domain.substring(0, domain.indexOf("/")) : domain;
            hosturi = getHost();
            hosturi = hosturi.contains("://") && (hosturi.indexOf("/", hosturi.indexOf("://") + 3) > 0) ? hosturi.substring(0, hosturi.indexOf("/", hosturi.indexOf("://") + 3 ) + 1) : hosturi;
        }

        if (currentUrl != null && currentUrl.startsWith(hosturi)) oauthDomain = "";
        if (!oauthDomain.isEmpty()){
            mWebView.loadUrl(hosturi + "home/");
            oauthDomain = "";
        } else if (currentUrl != null && currentUrl.contains("/bustime/wireless") ) {
            mWebView.goBack();
        } else {
            mWebView.loadUrl("javascript:BusTime.triggerBack()");
        }
    }

private void moveAppToBack() {

    // Sends the whole task to the background without finishing the activity, so the WebView state
    // is kept.
    super.moveTaskToBack(true);

    }

private void loaderOpen() {
    logit(TAG, "loaderOpen");

    mSplash = findViewById(R.id.splash);
    if (null != mSplash) {
        // OR-ing 0xFF000000 sets full alpha, so a color stored as RGB is drawn opaque; e.g.
        // 0x336699 becomes 0xFF336699.
        mSplash.setBackgroundColor(0xFF000000 | MainApplication.backgroundcolor);
        mSplash.setVisibility(View.VISIBLE);
        mSplash.bringToFront();
        logit(TAG, "loaderOpen mSplash visibility " + mSplash.getVisibility());

        // The image is looked up only to log its visibility.
        ImageView mSplashImage = findViewById(R.id.splashImage);
        logit(TAG, "loaderOpen mSplashImage visibility " + mSplashImage.getVisibility());

    } else {
        Log.e(TAG, "loaderOpen mSplash not found");
    }
}

private void loaderClose() {
    logit(TAG, "loaderClose");
    if (null != mSplash) {
    mSplash.setVisibility(View.GONE);
    }
}

private void createErrorDialog(String title, String msg) {
    logit(TAG, "createErrorDialog \"" + title + "\"");
        // The Reload button always loads the home URL, whichever page failed.
        AlertDialog errorDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
        .setNeutralButton(getResources().getString(R.string.reload_btntxt),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  mWebView.loadUrl(getHostURL());
                                   dialog.dismiss();
                              }
                          })
                    .create();
    errorDialog.show();
}

private void createSslErrorDialog(String title, String msg, SslErrorHandler handler, String url) {
    logit(TAG, "createSslErrorDialog \"" + title + "\"");
// In self-signed mode, a certificate error on a URL under the current host lets loading proceed;
// otherwise only the message is shown.
if (MainApplication.ALLOW_SELF_SIGNED && url.startsWith(getHost())) {
    handler.proceed();
    } else {
    AlertDialog errorDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                                                           .create();
    errorDialog.show();
    }
}

private void createConnectErrorDialog(String title, final String msg) {
    logit(TAG, "createConnectErrorDialog \"" + title + "\"");

    // Kept in a field so onStop and onResume can find it. It cannot be cancelled by Back or an
    // outside tap, so a button must be used.
    connectAlertDialog = new AlertDialog.Builder(this).setTitle(title)
                                                      .setMessage(msg)
                                                      .setCancelable(false)
                                                      .setPositiveButton(getResources().getString(R.string.cancel_btntxt),
                                                                         new DialogInterface.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                 dialog.dismiss();
                                                                                 connected=false;
                                                                                 // Cancel leaves the app disconnected and sends it to
                                                                                 // the background; the reload happens in onResume.
                                                                                 moveAppToBack();
                                         }
                                     })
                                                      .setNeutralButton(getResources().getString(R.string.retry_btntxt),
                                                                        new DialogInterface.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(DialogInterface dialog, int which) {
                                                                                    if (null != mSplash ) {
                                                                                        mSplash.setBackgroundColor(0xFF000000 | MainApplication.backgroundcolor);
                                                                                        mSplash.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                  connected=false;
                                                                                  mWebView.loadUrl(getURL());
                                                                                  dialog.dismiss();
                                         }
                                    })
                                                      .create();

    connectAlertDialog.show();
}

private void createActivityNotFoundExceptionDialog(String title, String msg) {
    logit(TAG, "createActivityNotFoundExceptionDialog \"" + title + "\"");
    AlertDialog activityNotFoundExceptionDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
         .setNeutralButton(getResources().getString(R.string.ok_btntxt),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                           }
                           ).create();
    activityNotFoundExceptionDialog.show();
}

/**
 * Bridge calls arrive off the UI thread, so moving the task back is posted to the UI thread. Only
 * the text "false", in any case, sends the app back; other values are just logged.
 */
private final void checkIfCallbackFalse(final String value) {
logit(TAG, String.format("onReceivedValue(%s)", value));
    if (value.equalsIgnoreCase(FALSE)){
    runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         moveAppToBack();
                     }
                     });
    }else if (value.equals(false)){
    runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                     moveAppToBack();
             }
    });
    }
}


/**
 * Only a text/plain share whose trimmed text is an http or https URL is saved as the alternate
 * host; anything else leaves the saved host as it was.
 */
private void setAltURL() {
logit(TAG, "*** setAltURL ***");
String strShare = "";
    ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from(this);
    if (intentReader.isShareIntent()) {
        String strType = intentReader.getType();
        if ( strType != null ) {
            if (  strType.equalsIgnoreCase("text/plain") ) {
                strShare = intentReader.getText().toString();
                strShare = strShare.trim();
                logit(TAG, "*** setAltURL " + strShare + " ***");
                if (URLUtil.isNetworkUrl(strShare)) MySharedPrefs.setAltHost(this, strShare);
            }
        }
    }
}

/**
 * In self-signed mode the host comes from the static cache, then the saved alternate host, which
 * is then cached; with neither, the default is cached and returned. Outside that mode the default
 * is always returned.
 */
private String getHost() {
    String strHost = "";
    if (MainApplication.ALLOW_SELF_SIGNED) {
        if (null != AltHOST) {
            return AltHOST;
        }
        strHost = MySharedPrefs.getAltHost(this);
        if (!strHost.isEmpty()) {
            AltHOST = strHost;
            return strHost;
        }
        AltHOST = "https://bustime.example/";
    }
    return "https://bustime.example/";
    }

/**
 * The home URL is the host followed by "home/", so a host needs its trailing slash for this to
 * form a path.
 */
private String getHostURL() {
    return getHost() + "home/";
    }

private String getURL() {
    return getHostURL();
    }

    /**
     * Logs the message URL-encoded.
     *
     * @param tag
     * @param message
     */
    private  void logit(String tag, String message) {
        // The message is percent-encoded before logging, so spaces show as %20 and the text stays
        // on one line.
        Log.i(tag,Uri.encode(message));
    }

/**
 * The bridge object exposed as androidjs; its methods run on a WebView background thread rather
 * than the UI thread.
 */
final class IJavascriptHandler {


    /**
     * Override Back Button
     *
     * @param message
     */
    @JavascriptInterface
    public void sendToAndroid(String message) {
        // The page's answer, e.g. to triggerBack; "false" sends the app to the background.
        checkIfCallbackFalse(message);
    }

    /**
     * Override Back Button
     */
    @JavascriptInterface
    public void moveToBack() {
        logit(TAG, "moveToBack()");
        // Goes through the same path as a "false" message, so the app moves back on the UI thread.
        checkIfCallbackFalse("false");
    }

    /**
     * Request camera permissions
     */
    @JavascriptInterface

    public void requestCameraEnabled() {

        // Uses the same ask-once-then-only-with-rationale rule as the location request in
        // onCreate; a grant reaches onRequestPermissionsResult, which then tells the page.
        if (ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            Boolean flag = MySharedPrefs.getCamHasRun(mWebView.getContext());
            logit("CAMERA", "NOT_GRANTED " + flag);
            if (!flag || (flag && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) ) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                MySharedPrefs.setCamHasRun(mWebView.getContext());
            }

        } else {
            logit("CAMERA", "GRANTED");
        }

}

    /**
     * Returns whether the camera permission is granted
     */
    @JavascriptInterface
    public boolean isCameraEnabled() {
        // Only reports the current state and never asks for the permission.
        return ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean isLocationEnabled() {
        return ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

}

    private final String TAG = this.getClass().getSimpleName();

    private BTWebView            mWebView;
    private ViewGroup                 mSplash;
    /**
     * Static, so the cached host outlives activity recreation and is shared by every instance in
     * the process.
     */
    private static String AltHOST;


    final String TRUE = Boolean.toString(true);
    final String FALSE = Boolean.toString(false);
    final String INTERNAL = "I";
    /**
     * Compared with the uppercased shurl tag, so "e" in a link also matches.
     */
    final String EXTERNAL = "E";

    /**
     * Request codes sent with requestPermissions; onRequestPermissionsResult matches results
     * against them.
     */
    final int MY_PERMISSIONS_REQUEST_LOCATION = 101;
    final int MY_PERMISSIONS_REQUEST_CAMERA = 102;

    private final String HOSTURL =  "https://bustime.example/home/";

    private final String MESSAGE =  "";

    private final String URL =  HOSTURL;

    /**
     * True once a page on the host finishes loading; cleared by connect failures, the connect
     * dialog buttons and onStop while that dialog exists.
     */
    private boolean connected = false;
    private  AlertDialog connectAlertDialog = null;

    /**
     * "#%06X" writes the color as at least six uppercase hex digits, e.g. 0x336699 becomes
     * "#336699"; it is read once, when the activity is constructed.
     */
    String clrStr = String.format("#%06X", MainApplication.backgroundcolor);
    /**
     * A blank page in the background color with an empty heading, loaded behind the connect dialog
     * instead of the browser's own error page.
     */
    private String connect_error = "<html><body style=\"background-color: " + clrStr + ";\" >" +
    "\n<center><H2 style=\"color: white;\" >" + "" + "</H2></center>" +
    "\n</body></html>";

    /**
     * Empty means no sign-in flow; otherwise it holds the domain set when the flow began, and it
     * is cleared on reaching the host or on Back.
     */
    private String oauthDomain = "";

}
