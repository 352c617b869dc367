/*
 * Checked failure carrying the numeric code that callers pass on to service.fail.
 */
package app.base;

public final class DeviceKeyException extends Exception {
	public final int errorCode;

	public DeviceKeyException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
