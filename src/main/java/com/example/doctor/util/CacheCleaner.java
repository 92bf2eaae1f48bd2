/*
 * Recursively deletes everything inside the app's internal cache directory and external cache
 * directory while keeping the directories themselves.
 */
package com.example.doctor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheCleaner {
  /** Empties the app's cache dir and, when external storage is mounted, its external cache dir. */
  public static void clearAllCache(Context context) {
    deleteContents(context.getCacheDir());
    // The external cache is only touched while storage reports mounted; otherwise only the
    // internal cache is emptied.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      deleteContents(context.getExternalCacheDir());
    }
  }

  private static void deleteContents(File dir) {
    // listFiles gives null for a plain file or an unreadable directory, and dir is null when no
    // external cache exists; either case ends this branch of the recursion.
    File[] children = dir == null ? null : dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      // A directory's contents go first because a non-empty directory cannot be deleted.
      deleteContents(child);
      child.delete();
    }
  }
}
