// Stand-in for the Flutter engine's method-call handler, which no registry here serves:
// one is set per channel name and receives every call on it.
package dispatch;

import channel.ResultSink;
import invocation.MethodInvocation;

public interface CallHandler {
    void onMethodCall(MethodInvocation call, ResultSink result);
}
