/*
 * Builds WebViewPlatformView instances when Flutter asks for a platform view. Each create call
 * makes one view for the given id, sharing the messenger and the Bundle passed to the constructor.
 * Creation arguments arriving as o are decoded by StandardMessageCodec but are not passed on.
 */
package example.com.flutter_doctor.webview;

import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class WebViewPlatformViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private Bundle creationParams;


    public WebViewPlatformViewFactory(BinaryMessenger messenger, Bundle creationParams) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.creationParams = creationParams;
    }

    @Override
    public PlatformView create(Context context, int id, Object o) {
        return new WebViewPlatformView(context, messenger, creationParams, id);
    }
}
