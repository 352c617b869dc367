/*
 * Runs each submitted Runnable by posting it to a Handler. The no-argument constructor binds a
 * LooperHandler to the main looper, and the other uses the handler it is given. execute posts in
 * both cases, so work runs later on that handler's looper thread, never inline.
 */
package app.tasks2;

import app.telemetry.LooperHandler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Handler handler;
    public final int kind;
    
    public MainThreadExecutor() {
        this.kind = 0;
        this.handler = new LooperHandler(Looper.getMainLooper());
        Looper.getMainLooper();
    }
    
    public MainThreadExecutor(LooperHandler handler) {
        this.kind = 1;
        this.handler = handler;
    }
    
    @Override
    public final void execute(Runnable any) {
        switch (kind) {
            case 1:
                handler.post(any);
                return;
            
            default:
                handler.post(any);
                return;
        }
    }
}
