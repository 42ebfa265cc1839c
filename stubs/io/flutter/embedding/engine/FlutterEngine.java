/*
 * Stand-in for Flutter's embedding (io.flutter), which no registry here serves: the engine that
 * runs the app's Dart code, with only the members that the project calls.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
