// Stand-in for the Flutter engine's Dart executor. Messages cross as Java objects, not encoded.
// The Dart side is played by a caller: deliver() hands a message to the handler that the app set on a
// channel, and sent() lists what the app has sent to Dart, in order, from whatever thread.
package io.flutter.embedding.engine.dart;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
  private final List<Map.Entry<String, Object>> sent = new ArrayList<>();

  /**
   * Returns this executor itself; Flutter's returns a separate messenger that wraps it.
   */
  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, Object message) {
    synchronized (sent) {
      sent.add(new AbstractMap.SimpleImmutableEntry<>(channel, message));
    }
  }

  /** The Dart side sends a message on a channel; reply gets the answer, null where no handler answers it. */
  public void deliver(String channel, Object message, BinaryReply reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }

  public boolean hasHandler(String channel) {
    return handlers.containsKey(channel);
  }

  /** Every message that the app has sent to Dart so far, with its channel, in order. */
  public List<Map.Entry<String, Object>> sent() {
    synchronized (sent) {
      return new ArrayList<>(sent);
    }
  }

  /** The messages that the app has sent to Dart on one channel, in order. */
  public List<Object> sent(String channel) {
    List<Object> messages = new ArrayList<>();
    for (Map.Entry<String, Object> entry : sent()) {
      if (entry.getKey().equals(channel)) {
        messages.add(entry.getValue());
      }
    }
    return messages;
  }
}
