/*
 * Exercises the platform web view and the media-saving methods. Views are created through the
 * engine's PlatformViewsController as the Dart UI would, then driven by MethodCalls on that view's
 * channel, with ShadowWebView recording what was loaded. The remaining tests call
 * chatMessageChannel methods that save files and images or open intents. Their results are read
 * from the filesystem, from a captured content resolver stream, or from the next started activity.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import example.com.flutter_doctor.storage.StoragePaths;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class MediaAndWebViewTest extends AppTestBase {
  /**
   * The channel name joins the view type and the id 7 that showWebView uses.
   */
  private static final String CHANNEL = "platform_web_view_7";

  private WebView showWebView() {
    // Creating the view sets up its channel, so this must run before any send or invoke.
    return (WebView) activity.getFlutterEngine().getPlatformViewsController()
        .createView("platform_web_view", 7, null).getView();
  }

  private void send(String method, Object arguments) {
    // send does not wait for a reply and suits methods whose effect is checked right away; invoke
    // waits for the reply.
    deliver(CHANNEL, new MethodCall(method, arguments));
  }

  private Object invoke(String method, Object arguments) {
    return call(CHANNEL, new MethodCall(method, arguments));
  }

  @Test
  public void loadUrlLoadsWebPagesAndDownloadedPdfsOnly() throws Exception {
    ShadowWebView web = shadowOf(showWebView());
    // A PDF URL with no matching file in FDFile loads nothing at all.
    invoke("loadUrl", map("type", "", "url", "http://127.0.0.1/files/absent.pdf", "fileName", ""));
    assertNull(web.getLastLoadedUrl());

    File pdf = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FDFile/scan.pdf");
    pdf.getParentFile().mkdirs();
    Files.write(pdf.toPath(), new byte[]{1});
    send("loadUrl", map("type", "", "url", "http://127.0.0.1/files/scan.pdf", "fileName", ""));
    // A downloaded PDF is opened through the asset index.html, with the file's local path in its
    // pdf parameter.
    assertEquals("file:///android_asset/index.html?pdf=" + pdf.getPath(), web.getLastLoadedUrl());
    send("loadUrl", map("type", "", "url", "https://example.org/news", "fileName", ""));
    // Any other URL is loaded unchanged.
    assertEquals("https://example.org/news", web.getLastLoadedUrl());
  }

  @Test
  public void loadHtmlOpensTempFilesAndAssets() {
    ShadowWebView web = shadowOf(showWebView());
    // Type other with fileId f1 maps to f1/f1.html inside the temp file directory.
    send("loadHtml", map("params", map("fileName", "", "type", "other", "fileId", "f1")));
    assertEquals("file://" + StoragePaths.getTempFilePath(activity) + "/f1/f1.html", web.getLastLoadedUrl());
    // Type html with a fileName loads the asset of that name.
    send("loadHtml", map("params", map("fileName", "agreement", "type", "html", "fileId", "")));
    assertEquals("file:///android_asset/agreement.html", web.getLastLoadedUrl());
  }

  @Test
  public void urlTitleBackAndUnknownMethods() {
    ShadowWebView web = shadowOf(showWebView());
    // goBack answers "0" with no history and "1" once there is a page to go back to.
    assertEquals("0", invoke("goBack", null));
    for (String url : new String[]{"https://example.org/a", "https://example.org/b"}) {
      send("loadUrl", map("type", "", "url", url, "fileName", ""));
      // History is pushed into the shadow directly so that goBack and getCurrentURL see two pages.
      web.pushEntryToHistory(url);
    }
    Map<?, ?> current = (Map<?, ?>) invoke("getCurrentURL", null);
    assertEquals("https://example.org/b", current.get("url"));
    // Only the presence of the title key is checked, not its value.
    assertTrue(current.containsKey("title"));
    assertEquals("1", invoke("goBack", null));
    // reload replies with null.
    assertNull(invoke("reload", null));
  }

  @Test
  public void firstFinishedPageIsToldOnceAndWeixinPayLeavesTheView() {
    WebView view = showWebView();
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageFinished(view, "https://example.org/a");
    client.onPageFinished(view, "https://example.org/b");
    // Two finished pages give a single finish message; only the first page is reported.
    assertEquals(1, dart.sent(CHANNEL).size());
    assertEquals("finish", ((MethodCall) dart.sent(CHANNEL).get(0)).method);

    // A URL with a non-web pay scheme is taken over: the method returns true and starts an
    // ACTION_VIEW intent for the same URL outside the view.
    assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("weixin://wap/pay?prepayid=1", intent.getDataString());
    // Ordinary https links stay inside the web view.
    assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/c"));
  }

  @Test
  public void openFile2StartsAViewIntent() {
    // No looper run follows, so the intent must be started during the delivery.
    deliver("chatMessageChannel", map("method", "openFile2", "fileUrl", "https://example.org/x.doc"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.org/x.doc", intent.getDataString());
  }

  @Test
  public void saveFileWritesIntoTempFileOnly() throws Exception {
    byte[] data = {1, 2, 3};
    Map<?, ?> saved = (Map<?, ?>) call("chatMessageChannel",
        map("method", "saveFile", "fileName", "FD123.doc", "fileData", data));
    assertEquals("1", saved.get("status"));
    // The reply's path is the file name joined to the temp file directory.
    assertEquals(new File(StoragePaths.getTempFilePath(activity), "FD123.doc").getPath(), saved.get("path"));
    assertArrayEquals(data, Files.readAllBytes(new File((String) saved.get("path")).toPath()));
    // A name that climbs out of the temp directory, or one that points into a subdirectory that
    // does not exist, is refused with status 0 alone.
    assertEquals(map("status", "0"),
        call("chatMessageChannel", map("method", "saveFile", "fileName", "../FD123.doc", "fileData", data)));
    assertEquals(map("status", "0"),
        call("chatMessageChannel", map("method", "saveFile", "fileName", "absent/FD123.doc", "fileData", data)));
  }

  @Test
  public void saveImagePutsTheImageInTheAlbum() throws Exception {
    ByteArrayOutputStream album = new ByteArrayOutputStream();
    // Output of the first image insert, expected at id 1, is captured in album.
    shadowOf(activity.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real PNG is served; the album check only requires that something was written, not the
    // exact bytes.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    String url = serve("/photo.png", 200, png.toByteArray());
    assertEquals(map("status", "1"), call("chatMessageChannel", map("method", "saveImage", "fileUrl", url)));
    assertTrue(album.size() > 0);

    String missing = serve("/missing.png", 404, new byte[0]);
    // A 404 source answers status 0 without other fields.
    assertEquals(map("status", "0"), call("chatMessageChannel", map("method", "saveImage", "fileUrl", missing)));
  }
}
