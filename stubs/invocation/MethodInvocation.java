// Stand-in for the Flutter engine's method call, which no registry here serves: the method
// name and its arguments map as the Dart side sends them.
package invocation;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    /**
     * Flutter's MethodCall also allows non-map arguments.
     */
    public final Map<String, Object> arguments;

    public MethodInvocation(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has no arguments or no such key. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
