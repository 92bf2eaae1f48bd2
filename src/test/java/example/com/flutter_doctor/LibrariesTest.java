/*
 * Checks the channel methods that rely on outside code through the app's channels: password
 * encryption, and the PDF, APK, video and file downloads. A loopback server serves the downloads,
 * and each saved copy is compared byte for byte with a zero-filled body. Failure paths are driven
 * by 404 responses or by a content resolver stream that throws.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** The outside libraries, through the app's channels. */
public class LibrariesTest extends AppTestBase {
  /**
   * A zero-filled body of 100 000 bytes, compared byte for byte with each saved copy.
   */
  private static final byte[] BYTES = new byte[100_000];

  @Test
  public void getRasSendsTheEncryptedPasswordAndTheDisplaySettings() {
    String channel = "flutter_and_native_custom_100";
    // Both requests are answered as messages sent to Dart rather than as replies, so the test
    // reads sent right after delivering, without running the looper.
    deliver(channel, map("method", "getRAS", "pwd", "secret"));
    deliver(channel, map("method", "getRAS", "pwd", "secret"));
    List<Object> sent = dart.sent(channel);
    assertEquals(2, sent.size());
    Map<?, ?> first = (Map<?, ?>) sent.get(0);
    // The decoded ciphertext must be exactly 64 bytes long.
    assertEquals(64, Base64.getDecoder().decode((String) first.get("ras")).length);
    // Equal passwords must give different ciphertexts, so the encryption has to be randomized on
    // every call.
    assertNotEquals(first.get("ras"), ((Map<?, ?>) sent.get(1)).get("ras"));
    // The same message also carries display settings with these exact boxed types.
    assertTrue(first.get("fontScale") instanceof Float);
    assertTrue(first.get("densityDpi") instanceof Integer);
  }

  @Test
  public void downloadPdfSavesIntoFdFileOrRepliesAFailure() throws Exception {
    String url = serve("/files/report.pdf", 200, BYTES);
    // The saved name comes from the last path segment of the URL.
    assertEquals(map("status", "1", "name", "report.pdf", "msg", ""),
        call("chatMessageChannel", map("method", "downloadPdf", "params", map("fileUrl", url))));
    File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FDFile/report.pdf");
    assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));

    String missing = serve("/files/missing.pdf", 404, new byte[0]);
    // A 404 answers with status 0 and an empty msg.
    assertEquals(map("status", "0", "msg", ""),
        call("chatMessageChannel", map("method", "downloadPdf", "params", map("fileUrl", missing))));
  }

  @Test
  public void updateAppSendsProgressThenInstallsTheApk() throws Exception {
    String url = serve("/app-release.apk", 200, BYTES);
    // Progress is sent to Dart on the same channel during the download, and starting the install
    // activity marks the end.
    deliver("flutter_android_brand", map("method", "updateApp", "url", url, "packageName", "app-release.apk"));
    Intent[] install = new Intent[1];
    // The one-element array lets the lambda keep the intent it found, since getNextStartedActivity
    // removes it from the queue.
    await(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);

    List<Object> progress = dart.sent("flutter_android_brand");
    assertFalse(progress.isEmpty());
    Map<?, ?> last = (Map<?, ?>) progress.get(progress.size() - 1);
    assertEquals("1", last.get("status"));
    // progress arrives as a string; the test only checks that the last value is above zero.
    assertTrue(Double.parseDouble((String) last.get("progress")) > 0);
    assertEquals(Intent.ACTION_VIEW, install[0].getAction());
    assertEquals("application/vnd.android.package-archive", install[0].getType());
    // The intent's data must be readable through the content resolver and hold exactly the
    // downloaded bytes.
    try (InputStream apk = activity.getContentResolver().openInputStream(install[0].getData())) {
      assertArrayEquals(BYTES, apk.readAllBytes());
    }
  }

  @Test
  public void saveVideoPutsTheDownloadInTheAlbum() throws Exception {
    ByteArrayOutputStream album = new ByteArrayOutputStream();
    // The test expects the first video insert to get id 1, so that insert's output is captured in
    // album.
    shadowOf(activity.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), album);
    String url = serve("/clip.mp4", 200, BYTES);
    assertEquals(map("status", "1", "msg", ""), call("chatMessageChannel", map("method", "saveVideo", "fileUrl", url)));
    assertEquals("clip.mp4", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
        .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    // The album stream must hold the complete download.
    assertArrayEquals(BYTES, album.toByteArray());

    // The second insert is expected to get id 2; its stream fails on the first write, and the app
    // must answer status 0.
    shadowOf(activity.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2), new OutputStream() {
          @Override
          public void write(int b) throws IOException {
            throw new IOException("storage full");
          }
        });
    assertEquals(map("status", "0", "msg", ""), call("chatMessageChannel", map("method", "saveVideo", "fileUrl", url)));
  }

  @Test
  public void saveMessageFileDownloadsIntoDoctorFile() throws Exception {
    String url = serve("/note.doc", 200, BYTES);
    assertEquals(map("status", "1", "msg", ""),
        call("chatMessageChannel", map("method", "saveMessageFile", "fileUrl", url)));
    // saveMessageFile output is expected in the app's external doctor_file directory under the
    // URL's file name.
    File saved = new File(activity.getExternalFilesDir("doctor_file"), "note.doc");
    assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
  }
}
