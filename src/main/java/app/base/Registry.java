/*
 * Shares one ResultMapper and a replaceable Task handler that starts as it.
 */
package app.base;

public abstract class Registry {
    public final static ResultMapper defaultVault = new ResultMapper(0x2);
    public static volatile Task handler = defaultVault;
}
