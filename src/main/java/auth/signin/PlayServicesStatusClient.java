/*
 * checkStatus maps the device's Play services availability to a status code. It returns 4 when the
 * availability code is 0. It returns 3 when the code is nonzero, there is no resolution intent and
 * the restriction level is nonzero. Otherwise it returns 2. The first call stores the result in
 * the static cachedStatus, so later calls on any instance return it without querying again.
 */
package auth.signin;

import android.content.Context;

import app.collect.LayoutSlot;

import cache.LoadTask;

import services.CaptureState;
import services.DaemonThreadFactory;

import api.CacheRecord;
import api.CacheThreadFactory;
import api.EffectPlayer;

/**
 * Checks and caches the base Google Play services status of the device once for the lifetime of the
 * process.
 */
public final class PlayServicesStatusClient extends EffectPlayer {
    /**
     * The value 1 marks a status not yet checked; checkStatus never writes 1 back, so the first
     * result stays for the process.
     */
    public static int cachedStatus = 1;

    public PlayServicesStatusClient(Context context, LayoutSlot listener, CacheThreadFactory connectionCallbacks, CacheRecord reference) {
        super(context, listener, connectionCallbacks, reference);
    }

    public final synchronized int checkStatus() {
        int i = cachedStatus;
        if (i == 1) {
            Context context = this.context;
            CaptureState apiAvailability = DaemonThreadFactory.instance;
            int isGooglePlayServicesAvailable = apiAvailability.getAvailabilityCode(context, 12451000);
            if (isGooglePlayServicesAvailable == 0) {
                cachedStatus = 4;
                i = 4;
            } else {
                if (apiAvailability.getResolutionIntent(context, isGooglePlayServicesAvailable, null) == null && LoadTask.getRestrictionLevel(context) != 0) {
                    cachedStatus = 3;
                    i = 3;
                } else {
                    cachedStatus = 2;
                    i = 2;
                }
            }
        }
        return i;
    }
}
