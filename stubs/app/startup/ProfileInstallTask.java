/*
 * Stand-in for androidx.profileinstaller's installer, under the name the shrunk build gave it
 * (androidx.profileinstaller is not served by Maven Central). BackgroundTask kind 1 calls install.
 * It looks for the baseline profile the app would ship (assets/dexopt/baseline.prof) and reports
 * through the callback, on the given executor: 6 when the app ships none, 4 (not writable) when it
 * does, since the runtime's profile directory can't be written from an app here.
 */
package app.startup;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public final class ProfileInstallTask {
    /** Receives the result code of an install. */
    public interface Callback {
        void onResult(int code, Object data);
    }

    /** Logs the result code. */
    public static final Callback defaultCallback =
        (code, data) -> Log.d("ProfileInstaller", "install result " + code);

    public static void install(Context context, Executor executor, Callback callback, boolean force) {
        int code;
        try (InputStream profile = context.getAssets().open("dexopt/baseline.prof")) {
            code = 4;
        } catch (IOException e) {
            code = 6;
        }
        final int result = code;
        executor.execute(() -> callback.onResult(result, null));
    }
}
