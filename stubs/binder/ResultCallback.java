/*
 * Stand-in for Play services' result callback binder, under the name this build gives it (Play
 * services is not served by Maven Central): the service answers on it, and sink receives the
 * result. Without Play services no answer ever comes.
 */
package binder;

import android.os.Binder;

import tasks.ResultSink;

public class ResultCallback extends Binder {
    public final ResultSink sink;

    public ResultCallback(ResultSink sink) {
        this.sink = sink;
    }
}
