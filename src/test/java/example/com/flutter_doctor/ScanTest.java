/*
 * Drives the scan path under Robolectric. An openCamer message on flutter_and_native_scan must
 * start ScanActivity for a result with request code 10086. The scanner must stay open on a blank
 * preview frame and finish with RESULT_OK on a frame holding a QR code. Handing that result back
 * to the first activity must then send the decoded text to Dart; frame builds those NV21 frames.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import example.com.flutter_doctor.scan.ScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class ScanTest extends AppTestBase {
  @Test
  public void openCamerScansAQrCodeAndSendsItsText() throws Exception {
    deliver("flutter_and_native_scan", map("method", "openCamer"));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(10086, started.requestCode);
    assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
    // The preview SurfaceView is the content view's first child. The test calls surfaceCreated on
    // each registered callback itself and reads the camera field only afterwards.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
        (SurfaceView) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0))
        .getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    Camera camera = ReflectionHelpers.getField(scan, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();

    shadowOf(camera).invokePreviewCallback(frame(size, null));
    assertFalse(scan.isFinishing());
    shadowOf(camera).invokePreviewCallback(frame(size, "https://example.org/patient/42"));
    assertTrue(scan.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
    assertEquals(map("data", "https://example.org/patient/42"), dart.sent("flutter_and_native_scan").get(0));
  }

  /** An NV21 preview frame, white, with the QR code of text drawn in its luminance plane. */
  private static byte[] frame(Camera.Size size, String text) throws Exception {
    // NV21 is a full Y plane followed by interleaved chroma at a quarter of its size, so a 640x480
    // preview needs 640*480*3/2 = 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    Arrays.fill(frame, (byte) 0xff);
    // Chroma bytes from width*height onward get 0x80, the neutral value, so with Y at 0xff the
    // frame is plain white.
    Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
    if (text != null) {
      // The code is a square of side size.height drawn from the top-left corner, so it fits when
      // height is at most width. Dark modules get luminance 0 at row offset y*width.
      BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
      for (int y = 0; y < code.getHeight(); y++) {
        for (int x = 0; x < code.getWidth(); x++) {
          if (code.get(x, y)) {
            frame[y * size.width + x] = 0;
          }
        }
      }
    }
    return frame;
  }
}
