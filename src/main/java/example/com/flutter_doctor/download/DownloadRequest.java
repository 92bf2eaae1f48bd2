/*
 * Mutable description of one download: source, destination, resume and cancellation flags.
 */
package example.com.flutter_doctor.download;

public final class DownloadRequest {
    public String url;
    public String fileName;
    public String savePath;
    public boolean resumable = true;
    public String tag;
    public boolean cancelled = false;
}
