/*
 * Checks that starting the app sets a handler on each of six Flutter channels and registers a
 * factory for platform_web_view, since createView gives null for a type without one.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
  @Test
  public void startRegistersTheChannelsAndTheWebViewType() {
    for (String channel : new String[]{"flutter_and_native_custom_100", "flutter_and_native_scan",
        "flutter_and_native_yun", "flutter_ali", "flutter_android_brand", "chatMessageChannel"}) {
      assertTrue(channel, dart.hasHandler(channel));
    }
    assertNotNull(activity.getFlutterEngine().getPlatformViewsController()
        .createView("platform_web_view", 1, null));
  }
}
