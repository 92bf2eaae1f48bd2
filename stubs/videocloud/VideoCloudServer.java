// Stand-in for the video cloud, which is not here, on the JDK's HTTP server: POST /upload with a non-empty
// X-Signature header stores the body and answers {"fileId", "mediaUrl"}; without a signature it answers 403.
// GET /files/<fileId> serves the stored bytes. Start: java -cp target/classes videocloud.VideoCloudServer 18790
package videocloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VideoCloudServer {
  private final HttpServer server;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();

  public VideoCloudServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/upload", this::upload);
    server.createContext("/files/", this::serve);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void upload(HttpExchange exchange) throws IOException {
    String signature = exchange.getRequestHeaders().getFirst("X-Signature");
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }
    if (!"POST".equals(exchange.getRequestMethod()) || signature == null || signature.isEmpty()) {
      answer(exchange, 403, "upload refused: no signature".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String fileId = UUID.randomUUID().toString().replace("-", "");
    files.put(fileId, body);
    String mediaUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + fileId;
    answer(exchange, 200, ("{\"fileId\":\"" + fileId + "\",\"mediaUrl\":\"" + mediaUrl + "\"}")
        .getBytes(StandardCharsets.UTF_8));
  }

  private void serve(HttpExchange exchange) throws IOException {
    byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
    if (file == null) {
      answer(exchange, 404, new byte[0]);
    } else {
      answer(exchange, 200, file);
    }
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18790;
    new VideoCloudServer(port).start();
    System.out.println("video cloud stand-in on http://127.0.0.1:" + port);
  }
}
