/*
 * Starts a FileDownloader task for a URL and passes only its two final events to a
 * DownloadCallback: completion becomes success and error becomes onFailure. Progress and the
 * listener's other events are ignored.
 */
package com.example.doctor.download;

import com.example.doctor.callback.DownloadCallback;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

public class DownloadUtils {
  /** Downloads url into the file at path; the callback hears on the main thread. */
  public void download(String url, String path, DownloadCallback callback) {
    // setPath's false flag makes path the target file itself rather than a directory; download
    // returns right after start() queues the task, and the outcome arrives later through this
    // listener.
    FileDownloader.getImpl().create(url).setPath(path, false).setListener(new FileDownloadSampleListener() {
      @Override
      protected void completed(BaseDownloadTask task) {
        callback.success();
      }

      @Override
      protected void error(BaseDownloadTask task, Throwable e) {
        callback.onFailure();
      }
    }).start();
  }
}
