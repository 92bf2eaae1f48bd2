/*
 * Callback pair that tells a caller whether a download ended in success or in failure.
 */
package com.example.doctor.callback;

public interface DownloadCallback {
  void success();

  void onFailure();
}
