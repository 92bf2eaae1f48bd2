// Stand-in for the Flutter engine's MethodChannel: a call crosses as a MethodCall; success replies its
// value, error replies Object[]{code, message, details} and notImplemented replies null.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.send(name, new MethodCall(method, arguments));
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // An exception thrown by the handler propagates to the messenger in this stub, unlike
    // Flutter's MethodChannel, which catches a RuntimeException and replies with an error
    // envelope.
    messenger.setMessageHandler(name, handler == null ? null
        : (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(result);
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(new Object[]{errorCode, errorMessage, errorDetails});
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        }));
  }
}
