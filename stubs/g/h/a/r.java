// Replacement for the file downloader library that the app calls by its shipped short names (g.h.a):
// r is the downloader, a a download task, m_2 the listener of a task.
package g.h.a;

public final class r {
  private static final r INSTANCE = new r();

  /** The downloader. */
  public static r d() {
    return INSTANCE;
  }

  /** A new download task for the URL. */
  public a c(String url) {
    return new a(url);
  }
}
