// Replacement for the file downloader library's task (g.h.a.a): an HTTP GET on a worker thread into a
// file, written beside it as .temp until it is complete.
package g.h.a;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a {
  private final String url;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private String path;
  private boolean pathIsDirectory;
  private int progressTimes = 100;
  private m_2 listener;
  private volatile String fileName;

  a(String url) {
    this.url = url;
  }

  /** Where to save: a directory (the file named from the response or the URL) or the file itself. */
  public a y(String path, boolean pathIsDirectory) {
    this.path = path;
    this.pathIsDirectory = pathIsDirectory;
    return this;
  }

  /** At most this many progress callbacks. */
  public a K(int callbackProgressTimes) {
    progressTimes = callbackProgressTimes;
    return this;
  }

  /** The least time between two speed updates; this downloader reports no speed. */
  public a f(int minIntervalUpdateSpeedMs) {
    return this;
  }

  public a Q(m_2 listener) {
    this.listener = listener;
    return this;
  }

  /** The downloaded file's name, known once the server has answered. */
  public String P() {
    return fileName;
  }

  public void start() {
    mainHandler.post(() -> listener.g(this, 0, 0));
    new Thread(this::download, "download " + url).start();
  }

  private void download() {
    File temp = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      int status = connection.getResponseCode();
      if (status / 100 != 2) {
        throw new IOException("HTTP " + status + " for " + url);
      }
      int total = connection.getContentLength();
      String etag = connection.getHeaderField("ETag");
      File target = pathIsDirectory ? new File(path, nameOf(connection)) : new File(path);
      fileName = target.getName();
      mainHandler.post(() -> listener.c(this, etag, false, 0, total));
      target.getParentFile().mkdirs();
      temp = new File(target.getPath() + ".temp");
      int soFar = 0;
      int reported = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          soFar += n;
          int step = total > 0 ? (int) ((long) soFar * progressTimes / total) : reported + 1;
          if (reported < progressTimes && step > reported) {
            reported = step;
            int done = soFar;
            mainHandler.post(() -> listener.h(this, done, total));
          }
        }
      }
      if (!temp.renameTo(target)) {
        throw new IOException("cannot write " + target);
      }
      mainHandler.post(() -> listener.b(this));
    } catch (IOException | RuntimeException e) {
      if (temp != null) {
        temp.delete();
      }
      mainHandler.post(() -> listener.d(this, e));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static String nameOf(HttpURLConnection connection) {
    String disposition = connection.getHeaderField("Content-Disposition");
    int at = disposition == null ? -1 : disposition.indexOf("filename=");
    String name = at >= 0 ? disposition.substring(at + 9).replace("\"", "").trim()
        : connection.getURL().getPath();
    return new File(name).getName();
  }
}
