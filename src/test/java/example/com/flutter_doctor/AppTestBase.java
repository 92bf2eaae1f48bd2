/*
 * Shared base for Robolectric tests: each test gets a freshly set-up MainActivity and the
 * DartExecutor of its Flutter engine, through which messages are delivered as the Dart side would
 * send them. Replies and app work wait on the paused main looper, so the helpers run it in 10 ms
 * slices. Each slice also starts any FileDownloader service the app asked for, since Robolectric
 * only records started services. A loopback HttpServer is created lazily as a download source and
 * stopped after each test.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and plays the Dart UI on its engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected MainActivity activity;
  protected DartExecutor dart;
  private HttpServer http;

  @Before
  public void startApp() {
    // setup() runs create, start, post-create, resume and visible in order, as a real launch
    // would.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Relies on MainActivity having attached its Flutter engine during setup.
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  @After
  public void stopHttp() {
    if (http != null) {
      // stop(0) closes at once without waiting for exchanges still in progress.
      http.stop(0);
    }
  }

  /** Sends a message on a channel as the Dart UI does; its reply once it has come. */
  protected CompletableFuture<Object> deliver(String channel, Object message) {
    CompletableFuture<Object> reply = new CompletableFuture<>();
    // Nothing completes the future until the app replies, which usually needs the main looper to
    // run.
    dart.deliver(channel, message, reply::complete);
    return reply;
  }

  /** Sends a message and waits for its reply. */
  protected Object call(String channel, Object message) {
    CompletableFuture<Object> reply = deliver(channel, message);
    await(reply::isDone);
    // join does not block here because await only returned once the future was done; an
    // exceptional completion would still throw.
    return reply.join();
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  protected static void await(BooleanSupplier condition) {
    // The deadline is checked before each slice, so the loop can overrun ten seconds by one slice
    // and its sleep.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      runMainLooper();
      try {
        // The real sleep gives background threads, such as downloads and the HTTP server, time to
        // progress, since idleFor only advances the looper's simulated clock.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets 10 ms pass on the main looper, and starts the file downloader's service once the app asks for it. */
  protected static void runMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    // At most one recorded service start is taken per slice; any others are handled in later
    // slices.
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (service != null) {
      // create then startCommand with flags 0 and start id 1 drives the service as the system
      // would; a new instance is built for every recorded start.
      Robolectric.buildService(SharedMainProcessService.class, service).create().startCommand(0, 1);
    }
  }

  /** Serves body with status at path on a loopback HTTP server; the URL. */
  protected String serve(String path, int status, byte[] body) throws IOException {
    if (http == null) {
      // Port 0 picks any free port, and a backlog of 0 leaves the system default.
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      http.start();
    }
    // A path can be registered only once per server; a second createContext with the same path
    // throws IllegalArgumentException.
    http.createContext(path, exchange -> {
      // For an empty body the length 0 means chunked encoding with no bytes, so a 404 still
      // answers with an empty body.
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    return "http://127.0.0.1:" + http.getAddress().getPort() + path;
  }

  protected static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      // Arguments alternate key and value: map("a", 1, "b", 2) gives {a=1, b=2}; an odd count
      // throws on the last key, and a non-String key throws ClassCastException.
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
