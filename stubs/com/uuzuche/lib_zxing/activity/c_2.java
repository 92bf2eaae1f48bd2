// Stand-in for the QR scanner library's setup (com.uuzuche.lib_zxing.activity.c_2), under its shipped
// short name: keeps the screen's density and size for the scanner.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class c_2 {
  public static float density;
  public static int screenWidth;
  public static int screenHeight;

  /** Initialises the display settings from the context's display metrics. */
  public static void a(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    density = metrics.density;
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
  }
}
