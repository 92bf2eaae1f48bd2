/*
 * Streams a local video file in one POST to the endpoint held in resources, on a new thread for
 * each upload. The signature, the custom key and the file name travel as headers. Progress after
 * each written chunk and the final DownloadResult are posted through a main-looper Handler, so the
 * listener always runs on the UI thread, and a listener must be set before upload. The result
 * keeps statusCode -1 until a response arrives. On success the JSON reply's fileId goes into
 * filePath and its mediaUrl into message; on an I/O or JSON failure message holds the exception
 * text.
 */
package example.com.flutter_doctor.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import example.com.flutter_doctor.R;

/**
 * Uploads a video to the video cloud's upload endpoint (the string resource video_upload_url) with the
 * upload signature and the custom key, on a worker thread; the listener hears on the main thread.
 */
public class VideoUploader {
  private final Context context;
  private final String customKey;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Read on the main thread each time a posted progress or result runs, not when upload starts, so
   * replacing it mid-upload redirects later events.
   */
  private DownloadListener listener;

  public VideoUploader(Context context, String customKey) {
    this.context = context;
    this.customKey = customKey;
  }

  public void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  /** request.url carries the upload signature and request.savePath the video file. */
  public void upload(DownloadRequest request) {
    // Resolved before the worker starts; the same endpoint is recorded in result.url whatever the
    // outcome.
    String endpoint = context.getString(R.string.video_upload_url);
    new Thread(() -> {
      DownloadResult result = new DownloadResult();
      result.url = endpoint;
      // -1 means no HTTP status was received, for example when the file cannot be opened or the
      // connection fails.
      result.statusCode = -1;
      HttpURLConnection connection = null;
      try {
        File file = new File(request.savePath);
        // A missing file has length 0, and the FileInputStream below then throws
        // FileNotFoundException, an IOException, so the failure ends up in result.message.
        long total = file.length();
        try (InputStream in = new FileInputStream(file)) {
          connection = (HttpURLConnection) new URL(endpoint).openConnection();
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          // Fixed-length streaming sends the body without buffering it whole, and the connection
          // expects exactly total bytes to be written.
          connection.setFixedLengthStreamingMode(total);
          connection.setRequestProperty("Content-Type", "application/octet-stream");
          // A null request.url is sent as an empty header value rather than being left out.
          connection.setRequestProperty("X-Signature", request.url == null ? "" : request.url);
          connection.setRequestProperty("X-Custom-Key", customKey);
          connection.setRequestProperty("X-File-Name", file.getName());
          try (OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[8192];
            long written = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
              out.write(buffer, 0, n);
              written += n;
              // An effectively final copy is needed for the lambda; a 20000-byte file read in full
              // 8192-byte chunks posts 8192, 16384 and then 20000 against a total of 20000.
              long soFar = written;
              mainHandler.post(() -> listener.onProgress(soFar, total));
            }
          }
        }
        // The response is only asked for after the output stream has been closed, which ends the
        // request body.
        result.statusCode = connection.getResponseCode();
        if (result.statusCode != HttpURLConnection.HTTP_OK) {
          // Any code other than 200, other 2xx codes included, becomes an IOException carrying the
          // status and the error body so it shares the catch below, while statusCode keeps the
          // real code.
          throw new IOException("HTTP " + result.statusCode + " " + readAll(connection.getErrorStream()));
        }
        JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
        // getString throws JSONException when a key is absent, so filePath can already be set when
        // only mediaUrl is missing.
        result.filePath = answer.getString("fileId");
        result.message = answer.getString("mediaUrl");
      } catch (IOException | JSONException e) {
        // The exception text replaces message, so a caller reads the outcome from statusCode
        // together with filePath rather than from message alone.
        result.message = e.toString();
      } finally {
        if (connection != null) {
          // Runs on success and failure alike; connection stays null only when opening the file
          // failed before any connection was made.
          connection.disconnect();
        }
      }
      // Posted after every progress post on the same Handler, so onResult always comes after the
      // last onProgress of this upload.
      mainHandler.post(() -> listener.onResult(result));
    }, "video upload").start();
  }

  /**
   * Drains a stream into a UTF-8 string and closes it; a null stream, which getErrorStream gives
   * when there is no error body, yields an empty string.
   */
  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      // Binding the argument to a try-with-resources variable makes sure the passed stream is
      // closed.
      try (InputStream stream = in) {
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
      }
    }
    return bytes.toString("UTF-8");
  }
}
