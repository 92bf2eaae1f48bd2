// Replacement for the file downloader library's listener (g.h.a.m_2): callbacks of a download task,
// delivered on the main thread.
package g.h.a;

public abstract class m_2 {
  /** Pending: the task is queued. */
  protected void g(a task, int soFarBytes, int totalBytes) {
  }

  /** Connected: the server answered; totalBytes is -1 when it gave no length. */
  protected void c(a task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
  }

  /** Progress. */
  protected void h(a task, int soFarBytes, int totalBytes) {
  }

  /** Completed: the whole file is written. */
  protected void b(a task) {
  }

  /** Paused: this downloader is never paused. */
  protected void f(a task, int soFarBytes, int totalBytes) {
  }

  /** Error: an HTTP error or an I/O failure; no partial file is left. */
  protected void d(a task, Throwable e) {
  }
}
