/*
 * Plain holder for a finished download's URL, ETag, status, path and message.
 */
package example.com.flutter_doctor.download;

public final class DownloadResult {
    public String url;
    public String etag;
    public int statusCode;
    public String filePath;
    public String message;
}
