// Stand-in for the Flutter engine's StandardMessageCodec (maps, lists, strings, numbers, byte[]).
package io.flutter.plugin.common;

/**
 * Encodes nothing, unlike Flutter's codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
