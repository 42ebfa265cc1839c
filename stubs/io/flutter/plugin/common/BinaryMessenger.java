/*
 * Stand-in for Flutter's embedding (io.flutter), which no registry here serves: what carries the
 * calls of named channels between Dart and this side, with only the members that the project calls.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    // Calls that arrive on channel go to handler from now on.
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
