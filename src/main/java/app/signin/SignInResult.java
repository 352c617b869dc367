/*
 * Parcelable sign-in result holding a status code, a resolution value and a Bundle; CREATOR comes
 * from ParcelCreator with selector 15.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;
import app.safeparcel.AbstractSafeParcelable;

import cache2.AuthBase;

public final class SignInResult extends AbstractSafeParcelable {
   public static final Parcelable.Creator<SignInResult> CREATOR = new ParcelCreator(15);
   public final int statusCode;
   public final int resolution;
   public final Bundle data;

   public SignInResult(int statusCode, int resolution, Bundle data) {
      super();
      this.statusCode = statusCode;
      this.resolution = resolution;
      this.data = data;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // Fields are written in id order inside one header: 1 statusCode and 2 resolution as 4-byte
      // ints, then 3 the Bundle; endHeader closes what beginHeader opened.
      int header = AuthBase.beginHeader(parcel, 20293);
      AuthBase.writeHeader(parcel, 1, 4);
      parcel.writeInt(this.statusCode);
      AuthBase.writeHeader(parcel, 2, 4);
      parcel.writeInt(this.resolution);
      AuthBase.writeBundle(parcel, 3, this.data);
      AuthBase.endHeader(parcel, header);
   }
}
