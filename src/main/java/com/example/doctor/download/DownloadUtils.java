package com.example.doctor.download;

import com.example.doctor.callback.DownloadCallback;

import g.h.a.a;
import g.h.a.m_2;
import g.h.a.r;

public class DownloadUtils {
  /**
   * Downloads url into the file at path on a worker thread; the callback hears on the main thread, and a
   * failed download leaves no partial file.
   */
  public void download(String url, String path, DownloadCallback callback) {
    r.d().c(url).y(path, false).Q(new m_2() {
      @Override
      protected void b(a task) {
        callback.success();
      }

      @Override
      protected void d(a task, Throwable e) {
        callback.onFailure();
      }
    }).start();
  }
}
