/*
 * Stand-in for the credential controllers' result receiver under the name the project's code gives
 * it (androidx.credentials and Play services are not served by Maven Central as jars): the receiver
 * the provider's hidden activity reports to, on the given handler's thread, for the given controller
 * and flow kind. No provider runs here, so no result ever arrives.
 */
package app.runtime;

import android.os.Handler;
import android.os.ResultReceiver;

public class ResultHandler extends ResultReceiver {
    public final Object controller;
    public final int kind;

    public ResultHandler(Object controller, Handler handler, int kind) {
        super(handler);
        this.controller = controller;
        this.kind = kind;
    }
}
