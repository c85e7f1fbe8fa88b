// Stand-in for the Flutter engine's BinaryMessenger: the channel registry between Dart and the app.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of a named channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's part: sends a call on a named channel; the reply arrives on {@code reply}. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
