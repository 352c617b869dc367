/*
 * Builds Handlers that post asynchronous messages: Handler.createAsync through ApiCompat on
 * Android P and later, reflection into the hidden constructor on older releases. If that
 * constructor cannot be found, accessed or run, a plain synchronous Handler on the same looper is
 * returned.
 */
package compat;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cache2.AuthBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

public final class HandlerCompat extends AuthBase {

    public final Object lock;

    public volatile Handler handler;

    public HandlerCompat() {
        super(0);
        lock = new Object();
        Executors.newFixedThreadPool(4, new CacheThreadFactory());
    }
    
    public static Handler createHandler(Looper looper) {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Older platforms: reach the async Handler constructor through reflection
            try {
                // Looks up the (Looper, Callback, boolean) constructor; true for the boolean
                // requests async messages, and the null callback leaves handling to the Handler.
                Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE});
                return (Handler) constructor.newInstance(new Object[]{looper, null, Boolean.TRUE});
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException unused) {
                 return new Handler(looper);
            } catch (InvocationTargetException e) {
                 return new Handler(looper);
            }
        }
        return ApiCompat.createAsyncHandler(looper);
    }

}
