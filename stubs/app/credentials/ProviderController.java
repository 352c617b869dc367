/*
 * Stand-in for the Play-services credential provider's controller helpers under the name the
 * project's code gives them (androidx.credentials and Play services are not served by Maven Central
 * as jars). retryableStatusCodes holds the Play-services status codes after which a sign-in may be
 * tried again (7, a network error, and 8, an internal error); addHiddenActivityExtras puts the flow
 * type and the result receiver that the hidden activity reports to into its intent.
 */
package app.credentials;

import android.content.Intent;
import android.os.ResultReceiver;

import java.util.Set;

public final class ProviderController {
    public static final Set<Integer> retryableStatusCodes = Set.of(7, 8);

    private ProviderController() {
    }

    public static void addHiddenActivityExtras(ResultReceiver resultReceiver, Intent intent, String type) {
        intent.putExtra("TYPE", type);
        intent.putExtra("RESULT_RECEIVER", resultReceiver);
    }
}
