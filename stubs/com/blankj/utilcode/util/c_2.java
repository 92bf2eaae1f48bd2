// Replacement for a utility library's app installer (com.blankj.utilcode.util.c_2), under its shipped
// short name: hands an APK to the system installer, the host, from the application that Android runs.
package com.blankj.utilcode.util;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class c_2 {
  /** Installs the APK at filePath. */
  public static void b(String filePath) {
    Application app = ActivityThread.currentApplication();
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    app.startActivity(intent);
  }
}
