package ai.altevel.altevel_call_sync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import channel.ResultSink;
import invocation.MethodInvocation;

/** Plays the Dart side: sends calls through the started activity's host and records each answer. */
public final class DartSide implements ResultSink {
    public final List<String> answers = new ArrayList<>();
    public Object value;

    /** Sends method with key, value, key, value ... arguments and waits for the worker and the main looper. */
    public static DartSide send(MainActivity activity, String channel, String method, Object... keyValues) throws Exception {
        // LinkedHashMap keeps the arguments in the order they were given.
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues must alternate String keys and values. An odd count throws
            // ArrayIndexOutOfBoundsException, and a key that is not a String throws
            // ClassCastException.
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        DartSide reply = new DartSide();
        activity.invokeMethod(channel, new MethodInvocation(method, arguments), reply);
        settle(activity);
        return reply;
    }

    /** Lets queued worker tasks finish and runs the replies they posted to the main thread. */
    public static void settle(MainActivity activity) throws Exception {
        // Waiting for an empty task flushes the work queued before it when the executor runs tasks
        // in order. A task that hangs fails the test after 10 seconds.
        activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Then runs the replies that the worker posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(String text) {
        // Tests compare exact text, so a reply made off the main looper shows up as a mismatch.
        answers.add(Looper.myLooper() == Looper.getMainLooper() ? text : text + " (off the main thread)");
    }

    @Override
    public void success(Object result) {
        value = result;
        answer("success: " + result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error: " + errorCode + ": " + errorMessage);
    }

    @Override
    public void notImplemented() {
        answer("not implemented");
    }

    @Override
    public String toString() {
        return answers.isEmpty() ? "no reply yet" : String.join("; ", answers);
    }
}
