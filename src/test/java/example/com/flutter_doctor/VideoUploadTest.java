/*
 * Checks upload_video on flutter_and_native_yun against a local video cloud that is started on
 * port 18790 before each test and stopped after it. A signed upload must come back as fileType
 * VIDEO with a fileUrl that serves the same bytes and ends in the fid. An upload with an empty
 * signature must come back with no fid and the HTTP 403 text in fileUrl.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import videocloud.VideoCloudServer;

public class VideoUploadTest extends AppTestBase {
  private VideoCloudServer cloud;

  @Before
  public void startCloud() throws Exception {
    cloud = new VideoCloudServer(18790);
    cloud.start();
  }

  @After
  public void stopCloud() {
    cloud.stop();
  }

  @Test
  public void uploadVideoSendsTheCloudsFileOrItsRefusal() throws Exception {
    byte[] video = new byte[50_000];
    video[0] = 42;
    File file = new File(activity.getCacheDir(), "clip.mp4");
    Files.write(file.toPath(), video);

    Map<?, ?> sent = upload(file, "signature-from-server");
    assertEquals("VIDEO", sent.get("fileType"));
    try (InputStream in = new URL((String) sent.get("fileUrl")).openStream()) {
      assertArrayEquals(video, in.readAllBytes());
    }
    assertTrue(((String) sent.get("fileUrl")).endsWith((String) sent.get("fid")));

    Map<?, ?> refused = upload(file, "");
    assertNull(refused.get("fid"));
    assertTrue((String) refused.get("fileUrl"), ((String) refused.get("fileUrl")).contains("HTTP 403"));
  }

  private Map<?, ?> upload(File video, String signature) {
    // Counting the earlier messages first lets the wait and the get pick out this call's reply,
    // not a previous upload's.
    int before = dart.sent("flutter_and_native_yun").size();
    deliver("flutter_and_native_yun", map("method", "upload_video", "videoPath", video.getPath(),
        "signData", map("signature", signature)));
    await(() -> dart.sent("flutter_and_native_yun").size() > before);
    return (Map<?, ?>) dart.sent("flutter_and_native_yun").get(before);
  }
}
