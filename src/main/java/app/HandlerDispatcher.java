/*
 * Creates Handlers whose messages are asynchronous. It uses the public factory from API 28 onward
 * and reflection on the hidden constructor before that, falling back to an ordinary synchronous
 * Handler if reflection fails.
 */
package app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.executor.BaseHolder;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

public final class HandlerDispatcher extends BaseHolder {
    public volatile Handler handler;
    public final Object lock = new Object();

    public HandlerDispatcher() {
        Executors.newFixedThreadPool(4, new SpriteRegistry());
    }

    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return CompatApi.createAsyncHandler(looper);
        }
        // The third argument, Boolean.TRUE, is the async flag, and the callback is null.
        try {
            // Hidden async Handler constructor before API 28.
            return (Handler) Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE).newInstance(looper, null, Boolean.TRUE);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException ignored) {
            // The fallback Handler is synchronous, so its messages can still be held back by
            // synchronization barriers.
            return new Handler(looper);
        } catch (InvocationTargetException ignored) {
            return new Handler(looper);
        }
    }
}
