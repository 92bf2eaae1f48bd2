/*
 * A bare SurfaceView hosts the legacy Camera preview, and every preview frame goes to ZXing's
 * QRCodeReader. The first decoded text is returned as RESULT_OK with the extra "data", after which
 * the activity finishes. The camera is opened only when three conditions hold together: a surface
 * exists, the permission is granted, and the camera is not already open. For that reason
 * startCamera is called from onResume, surfaceCreated and the permission result, and whichever
 * comes last opens it. onPause and surfaceDestroyed release it, and a refused permission or a
 * camera error finishes the activity with the default result.
 */
package example.com.flutter_doctor.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Reads a QR code from the camera's preview frames and returns its text as the extra "data". */
@SuppressWarnings("deprecation")
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private SurfaceHolder holder;
  private Camera camera;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SurfaceView preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    setContentView(preview);
    if (!cameraAllowed()) {
      // The answer comes back in onRequestPermissionsResult; until then startCamera stops early at
      // its permission check.
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty grantResults, which happens when the request is interrupted, counts as a refusal
    // and closes the screen.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startCamera();
    } else {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reopens the camera after onPause released it; if the surface is not ready yet this returns
    // early and surfaceCreated opens it instead.
    startCamera();
  }

  @Override
  protected void onPause() {
    // Releasing before super.onPause frees the camera as soon as the screen leaves the foreground.
    stopCamera();
    super.onPause();
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    holder = surfaceHolder;
    startCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    // holder is cleared first so that a later startCamera cannot bind a camera to a destroyed
    // surface.
    holder = null;
    stopCamera();
  }

  private void startCamera() {
    // The camera != null check makes repeated calls from the three entry points harmless.
    if (camera != null || holder == null || !cameraAllowed()) {
      return;
    }
    try {
      // Camera.open throws a RuntimeException when the camera cannot be connected; that exception
      // and a failed setPreviewDisplay both finish the activity.
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
      // Frames reach onPreviewFrame on the looper of the thread that opened the camera, here the
      // main thread.
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      finish();
    }
  }

  /** Below Android 6 the camera permission is granted at install. */
  private boolean cameraAllowed() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  private void stopCamera() {
    if (camera != null) {
      // The frame callback is detached before stopPreview and release so that no further frames
      // are decoded.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      // Nulling the field lets a later startCamera open the camera again.
      camera = null;
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera frameCamera) {
    // The parameters are read for every frame so the dimensions match the size the data was
    // captured at.
    Camera.Size size = frameCamera.getParameters().getPreviewSize();
    // The crop is the whole frame (left 0, top 0, full width and height) and not mirrored; only
    // the luminance plane at the start of the preview data is used.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        data, size.width, size.height, 0, 0, size.width, size.height, false);
    try {
      // HybridBinarizer thresholds the luminance into black and white by local blocks; decode
      // throws a ReaderException subtype when no code is found or the code is malformed or fails
      // its checksum.
      String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
      setResult(RESULT_OK, new Intent().putExtra("data", text));
      // Stopping before finish means no further frames are decoded once a result has been set.
      stopCamera();
      finish();
    } catch (ReaderException e) {
      // no code in this frame: wait for the next
    }
  }
}
