/*
 * Drives the brand check, cache clearing and HTML download through the app's method channels. It
 * asserts on the replies the Dart side would receive and on the files the app leaves under its
 * storage directories.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The com.example.doctor helpers, through the app's channels. */
public class HelpersTest extends AppTestBase {
  @Test
  public void getAndroidBrandRepliesTheMaker() {
    // Each pair holds a Build.MANUFACTURER value and the lowercase brand expected in the reply; a
    // maker outside the known set must be reported as unknown.
    String[][] makers = {{"Xiaomi", "xiaomi"}, {"HUAWEI", "huawei"}, {"OPPO", "oppo"}, {"HONOR", "honor"},
        {"Google", "unknown"}};
    for (String[] maker : makers) {
      // The manufacturer is changed before each call, so the brand has to be read anew on every
      // call.
      ShadowBuild.setManufacturer(maker[0]);
      assertEquals(map("brand", maker[1]), call("flutter_android_brand", map("method", "getAndroidBrand")));
    }
  }

  @Test
  public void clearCacheEmptiesBothCacheDirs() throws Exception {
    // The mounted state is required, or the external cache would be left alone.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File[] dirs = {activity.getCacheDir(), activity.getExternalCacheDir()};
    for (File dir : dirs) {
      // A file inside a subdirectory checks that removal recurses below the top level.
      new File(dir, "sub").mkdirs();
      Files.write(new File(dir, "sub/cached.tmp").toPath(), new byte[]{1});
    }
    // No looper run follows, so the assertions require the clearing to happen during the delivery
    // itself.
    deliver("flutter_android_brand", map("method", "clearCache"));
    for (File dir : dirs) {
      // The directories themselves remain; only their contents must be gone.
      assertEquals(dir.getPath(), 0, dir.list().length);
    }
  }

  @Test
  public void downloadHtmlSavesOnceAndRefusesFailuresAndEscapes() throws Exception {
    byte[] page = "<html><body>report</body></html>".getBytes(StandardCharsets.UTF_8);
    String url = serve("/page.html", 200, page);
    // Downloaded HTML is expected in FDFile under the app's external Downloads directory.
    File fdFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FDFile");

    // The first download's reply includes the saved name.
    assertEquals(map("status", "1", "name", "report.html", "msg", ""), downloadHtml(url, "report.html"));
    assertArrayEquals(page, Files.readAllBytes(new File(fdFile, "report.html").toPath()));
    // Overwriting the file with one byte marks it, so the next check can tell that a second
    // download did not replace it.
    Files.write(new File(fdFile, "report.html").toPath(), new byte[]{7});
    // For a file already present the reply is status 1 without a name, and no new download takes
    // place.
    assertEquals(map("status", "1", "msg", ""), downloadHtml(url, "report.html"));
    assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(fdFile, "report.html").toPath()));

    String missing = serve("/missing.html", 404, new byte[0]);
    assertEquals(map("status", "0", "msg", ""), downloadHtml(missing, "missing.html"));
    // The failed 404 download must leave nothing behind besides report.html.
    assertEquals(1, fdFile.list().length);
    // A name that climbs out of FDFile is refused, and nothing is written beside the directory.
    assertEquals(map("status", "0", "msg", ""), downloadHtml(url, "../escaped.html"));
    assertFalse(new File(fdFile.getParentFile(), "escaped.html").exists());
  }

  private Object downloadHtml(String url, String fileName) {
    return call("chatMessageChannel",
        map("method", "downloadHtml", "params", map("fileUrl", url, "fileName", fileName)));
  }
}
