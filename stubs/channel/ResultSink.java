// Stand-in for the Flutter engine's method-channel result, which no registry here serves:
// how a handler answers the Dart side, once per call.
package channel;

public interface ResultSink {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
