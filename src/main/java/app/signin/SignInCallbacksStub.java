/*
 * Receives sign-in callbacks over Binder under the ISignInCallbacks descriptor and passes status
 * results to a ClientPendingResult. onTransact unpacks the parcel for codes 102 and 103 and calls
 * onSuccess or onFailure. callbackType decides which of these may deliver: 0 accepts success, 1
 * accepts failure, and any other pairing throws UnsupportedOperationException.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import app.base.AbstractStub;
import app.base.ParcelUtil;

public final class SignInCallbacksStub extends AbstractStub implements IStatusCallback {
   public final int callbackType;
   public final ClientPendingResult callback;

   public SignInCallbacksStub(ClientPendingResult callback, int callbackType) {
      super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks", 0);
      this.callbackType = callbackType;
      this.callback = callback;
   }

   @Override
   public void onSuccess(Status status) {
      switch (this.callbackType) {
         case 0:
            this.callback.deliverResult(status);
            return;
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public void onFailure(Status status) {
      switch (this.callbackType) {
         case 1:
            this.callback.deliverResult(status);
            return;
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final boolean onTransact(int code, Parcel data, Parcel reply) {
      switch (code) {
         // Code 101 reads its account and status so the parcel is fully consumed, then throws, as
         // this stub delivers no account result.
         case 101:
            GoogleSignInAccount account = (GoogleSignInAccount)ParcelUtil.readParcelable(
               data, GoogleSignInAccount.CREATOR
            );
            Status accountStatus = (Status)ParcelUtil.readParcelable(data, Status.CREATOR);
            ParcelUtil.finishRead(data);
            throw new UnsupportedOperationException();
         case 102:
            Status successStatus = (Status)ParcelUtil.readParcelable(data, Status.CREATOR);
            ParcelUtil.finishRead(data);
            this.onSuccess(successStatus);
            break;
         case 103:
            Status failureStatus = (Status)ParcelUtil.readParcelable(data, Status.CREATOR);
            ParcelUtil.finishRead(data);
            this.onFailure(failureStatus);
            break;
         default:
            // Unknown codes return false and write no reply.
            return false;
      }

      // The no-exception header is written only for codes 102 and 103.
      reply.writeNoException();
      return true;
   }
}
