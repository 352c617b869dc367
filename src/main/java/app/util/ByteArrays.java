/*
 * Completes a Play-services task from a binder callback: a status code of zero or less hands the
 * result on, any other status fails the task with an API error (a resolvable one when the status
 * carries a resolution). Moved out of DecodeUtils (as setResultOrApiException), where the shrinker
 * had merged it; CredentialCallbackStub names it here.
 */
package app.util;

import app.service.ApiError;
import app.service.ResolvableApiError;
import app.task.TaskCompletionSource;

import com.google.android.gms.common.api.Status;

public abstract class ByteArrays {

	public static void completeTask(Status status, Object result, TaskCompletionSource source) {
		// Status codes at or below zero count as success.
		if (status.getStatusCode() <= 0) {
			source.setResult(result);
			return;
		}
		source.setException(status.hasResolution() ? new ResolvableApiError(status) : new ApiError(status));
	}
}
