// Stand-in for the Flutter engine's BasicMessageChannel over the stand-in BinaryMessenger.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  private final BinaryMessenger messenger;
  private final String name;

  /**
   * The codec is ignored, unlike Flutter, which encodes and decodes every message with it.
   */
  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
  }

  public void send(T message) {
    messenger.send(name, message);
  }

  @SuppressWarnings("unchecked")
  public void setMessageHandler(MessageHandler<T> handler) {
    messenger.setMessageHandler(name, handler == null ? null
        : (message, reply) -> handler.onMessage((T) message, answer -> reply.reply(answer)));
  }
}
