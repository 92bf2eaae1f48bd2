// Stand-in for the Flutter engine's BinaryMessenger: messages cross as Java objects, not encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  void send(String channel, Object message);
}
