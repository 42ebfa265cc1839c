/*
 * Stand-in for Flutter's embedding (io.flutter), which no registry here serves: a method call as
 * it arrives from Dart, with only the members that the project calls.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // The argument under key, read from a Map of arguments; null when there are none.
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
