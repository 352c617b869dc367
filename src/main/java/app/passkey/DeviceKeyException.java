/*
 * Checked exception that carries a numeric failure code, which callers pass to
 * DeviceKeyManager.fail along with the message.
 */
package app.passkey;

public final class DeviceKeyException extends Exception {
    public final int errorCode;

    public DeviceKeyException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
