/*
 * Callback pair reporting byte progress, then the final download result.
 */
package example.com.flutter_doctor.download;

public interface DownloadListener {
    void onProgress(long written, long total);

    void onResult(DownloadResult result);
}
