/*
 * Holds the context and mutable request state for getting a credential, with a ResultHandler tied
 * to the main thread's looper.
 */
package credentials;

import androidx.credentials.CredentialManagerCallback;
import base.Quad;
import app.util.Assertions;
import app.runtime.ResultHandler;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class GetCredentialController extends Quad {
    /**
     * These three fields are mutable and set only after construction.
     */
    public CredentialManagerCallback callback;
    public Executor executor;
    public CancellationSignal cancellationSignal;

    public final Context context;
    public final ResultHandler resultHandler;

    public GetCredentialController(Context context) {
        Assertions.checkNotNull(context, "context");
        this.context = context;
        // Binding the Handler to the main looper makes its posted work run on the main thread.
        this.resultHandler = new ResultHandler(this, new Handler(Looper.getMainLooper()), 1);
    }
}
