/*
 * Stand-in for the Play-services credential provider's sign-in controller under the name the
 * project's code gives it (androidx.credentials and Play services are not served by Maven Central as
 * jars): it holds the context, the result receiver the hidden activity reports to, and the caller's
 * callback and executor that outcomes are delivered through.
 */
package app.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.credentials.CredentialManagerCallback;

import java.util.concurrent.Executor;

public class CancelCheck {
    public final Context context;
    public final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
    public CredentialManagerCallback callback;
    public Executor executor;

    public CancelCheck(Context context) {
        this.context = context;
    }

    public CredentialManagerCallback getCallback() {
        return callback;
    }

    public Executor getExecutor() {
        return executor;
    }
}
