// Stand-in for the Flutter engine's host activity, which no registry here serves: it keeps one
// handler per channel name and hands each call from the Dart side to it.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import channel.ResultSink;
import dispatch.CallHandler;
import invocation.MethodInvocation;

public class ComponentActivity extends Activity {
    private final Map<String, CallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Where the app sets its channel handlers, once the activity is created. */
    public void configureFlutterEngine() {
    }

    public final void setMethodCallHandler(String channel, CallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call from the Dart side on a channel; a channel with no handler answers notImplemented. */
    public final void invokeMethod(String channel, MethodInvocation call, ResultSink result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs on the caller's thread; Flutter delivers calls on the main thread.
            handler.onMethodCall(call, result);
        }
    }
}
