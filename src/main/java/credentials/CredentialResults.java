/*
 * Packs credential request outcomes into Bundles for a ResultReceiver, and maps error-type tags
 * back to credential errors. Both senders set FAILURE_RESPONSE, so a reader can tell success from
 * failure. createException rebuilds the error from a failure's type tag. Each instance also serves
 * as a collection factory selected by kind and as a menu listener that does nothing.
 */
package credentials;

import exceptions.ActivityCancelled;
import exceptions.CredentialError;
import exceptions.FailureResult;
import exceptions.NoRestoreCredentialException;

import factory.LayoutTables;
import factory.LocEntry;

import app.util.Assertions;

import menu.EffectPlayer;
import menu.MenuModel;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class CredentialResults implements LocEntry, EffectPlayer {

    /**
     * Keys for the reply Bundle; FAILURE_RESPONSE is always written, while the type and message
     * keys are written only by sendFailure.
     */
    static final String EXCEPTION_TYPE = "EXCEPTION_TYPE";
    static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";
    static final String RESULT_DATA = "RESULT_DATA";
    static final String FAILURE_RESPONSE = "FAILURE_RESPONSE";
    static final String ACTIVITY_REQUEST_CODE = "ACTIVITY_REQUEST_CODE";

    /**
     * Tags that createException recognizes; null or any other string maps to the generic failure.
     */
    static final String GET_CANCELED_TAG = "GET_CANCELED_TAG";
    static final String GET_NO_CREDENTIALS = "GET_NO_CREDENTIALS";
    static final String GET_INTERRUPTED = "GET_INTERRUPTED";

    public static volatile CredentialResults instance;
    public final int kind;

    public CredentialResults(int kind) {
        this.kind = kind;
    }

    /**
     * Cancellation and missing credentials get their own exception types; an interrupted get
     * yields FailureResult with code 1, and anything else yields code 2.
     */
    public static CredentialError createException(String errorType, String errMsg) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (errorType == null) {
            return new FailureResult(errMsg, 2);
        }
        switch (errorType) {
            case GET_CANCELED_TAG: return new ActivityCancelled(errMsg);
            case GET_NO_CREDENTIALS: return new NoRestoreCredentialException(errMsg);
            case GET_INTERRUPTED: return new FailureResult(errMsg, 1);
            default: return new FailureResult(errMsg, 2);
        }
    }

    /**
     * exceptionType is not checked and may be null; failures always use result code
     * Integer.MAX_VALUE, whereas sendSuccess forwards the caller's code.
     */
    public static void sendFailure(ResultReceiver receiver, String exceptionType, String errMsg) {
        Assertions.checkNotNull(receiver, "<this>");
        Assertions.checkNotNull(errMsg, "errMsg");
        Bundle result = new Bundle();
        result.putBoolean(FAILURE_RESPONSE, true);
        result.putString(EXCEPTION_TYPE, exceptionType);
        result.putString(EXCEPTION_MESSAGE, errMsg);
        receiver.send(Integer.MAX_VALUE, result);
    }

    public static void sendSuccess(ResultReceiver receiver, int activityRequestCode, int resultCode, Intent data) {
        Assertions.checkNotNull(receiver, "<this>");
        Bundle result = new Bundle();
        result.putBoolean(FAILURE_RESPONSE, false);
        result.putInt(ACTIVITY_REQUEST_CODE, activityRequestCode);
        result.putParcelable(RESULT_DATA, data);
        receiver.send(resultCode, result);
    }

    // Returns the value itself if it is already a CharSequence, otherwise its string form.
    public static final CharSequence toCharSequence(Object value) {
        Objects.requireNonNull(value);
        return value instanceof CharSequence ? (CharSequence) value : value.toString();
    }

    /**
     * No menu state is kept: closing does nothing and onOpen always returns false.
     */
    @Override
    public void onClose(MenuModel menu, boolean allClosing) {}

    @Override
    public boolean onOpen(MenuModel menu) {
        return false;
    }

    // Creates an empty collection or map of the kind selected by this instance.
    @Override
    public Object construct() {
        // Kinds 4 to 11 each pick an empty collection or map; any other kind, including 0 to 3 and
        // negatives, yields a new LayoutTables(true).
        switch (kind) {
            case 4:
                return new TreeSet<>();
            case 5:
                return new LinkedHashSet<>();
            case 6:
                return new ArrayDeque<>();
            case 7:
                return new ArrayList<>();
            case 8:
                return new ConcurrentSkipListMap<>();
            case 9:
                return new ConcurrentHashMap<>();
            case 10:
                return new TreeMap<>();
            case 11:
                return new LinkedHashMap<>();
            default:
                return new LayoutTables(true);
        }
    }
}
