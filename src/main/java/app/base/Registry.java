/*
 * Shares one DeviceVault and a replaceable Task handler that starts as it.
 */
package app.base;

public abstract class Registry {
    public final static DeviceVault defaultVault = new DeviceVault(0x2);
    public static volatile Task handler = defaultVault;
}
