// Stand-in for the Flutter engine's MethodCall (the engine is the host program and is not served here).
package io.flutter.plugin.common;

import java.util.Map;

/** One call from the Dart side: a method name and its arguments (a Map for named arguments). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when the arguments hold no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (!(arguments instanceof Map)) throw new ClassCastException("arguments are no map");
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
