/*
 * Thrown when an OBMEDEX frame or model payload, or a parcel read by the field-header helpers of
 * DecodeUtils, is malformed.
 */
package app.asset.decode;

import android.os.Parcel;

public final class DecodeException extends RuntimeException {
	public DecodeException(String message) {
		super(message);
	}

	/** The parcel's position and size are added to the message. */
	public DecodeException(String message, Parcel parcel) {
		super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
	}
}
