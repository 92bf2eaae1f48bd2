// Stand-in for the Flutter engine's MessageCodec: in this stand-in messages cross unencoded.
package io.flutter.plugin.common;

/**
 * No encodeMessage or decodeMessage, unlike Flutter's interface.
 */
public interface MessageCodec<T> {
}
