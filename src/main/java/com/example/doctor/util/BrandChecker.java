/*
 * Each public check passes one fixed maker name to is, which compares it with Build.MANUFACTURER
 * ignoring case, so a device reporting the name in any letter case matches.
 */
package com.example.doctor.util;

import android.os.Build;

/** Tells the device's maker from Build.MANUFACTURER. */
public class BrandChecker {
  public static boolean isXiaomi() {
    return is("Xiaomi");
  }

  public static boolean isHuawei() {
    return is("HUAWEI");
  }

  public static boolean isMeizu() {
    return is("Meizu");
  }

  public static boolean isOppo() {
    return is("OPPO");
  }

  public static boolean isVivo() {
    return is("vivo");
  }

  public static boolean isHonor() {
    return is("HONOR");
  }

  private static boolean is(String maker) {
    // Calling equalsIgnoreCase on the constant means a null MANUFACTURER gives false instead of
    // throwing.
    return maker.equalsIgnoreCase(Build.MANUFACTURER);
  }
}
