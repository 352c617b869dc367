package app.passkey;

/* Roles of app.passkey.ProfileInstallTask that no file of the program calls, moved out of it as they stood (the
 * shrinker had merged them into it): the device-key feature gate that always reports the feature unavailable (the other
 * build's form of D's app.base.DeviceKeyService check), and enqueueRecord, the other build's copy of libGDX's Android
 * input queueing a pooled key record. Left out of the build. */

import input.FrameRecord;
import input.InputRouter;

import app.client.LogTag;
import app.collect.FrameSet;

public final class ProfileInstallRoles implements FeatureGate {
    /**
     * Always false, so callers take the reportUnavailable path.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }
    @Override
    public void reportUnavailable(LogTag tag, FrameSet frames) {
        frames.report("Device keys are not available on this device.", 2);
    }
    public static void enqueueRecord(InputRouter router, int keyCode, int modifiers,
                                      int charCode, int receiverId, int fromServer, long time) {
        // Pooled records are reused, so every field is overwritten before queueing to keep no
        // stale values.
        final FrameRecord record = router.recordPool.obtain();
        record.time = time;
        record.receiverId = receiverId;
        record.modifiers = modifiers;
        record.charCode = charCode;
        record.keyCode = keyCode;
        record.fromServer = fromServer;
        router.queuedRecords.add(record);
    }
}
