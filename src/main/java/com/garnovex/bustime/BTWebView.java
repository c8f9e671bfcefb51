/*
 * A WebView subclass that adds no behaviour; its two-argument constructor is what lets a layout
 * inflate it.
 */
package com.garnovex.bustime;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView of layout activity_main that shows the BusTime site.*/
public class BTWebView extends WebView
{
  public BTWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
