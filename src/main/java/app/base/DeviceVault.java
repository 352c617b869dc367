/*
 * The device-bound key that seals remembered accounts for AccountCrypto, kept in the Android
 * Keystore under one alias, and the device-key handler that Registry holds while no device-key
 * service is registered, which has no device key to offer. The shrunk build merged more roles
 * into this class, chosen by the int given to the constructor: 0 is the vault the launcher hands
 * PlatformSession, 2 the default handler in Registry.
 */
package app.base;

import android.security.keystore.KeyGenParameterSpec;

import app.encoding.ClientCallback;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class DeviceVault implements Task {
    public final int mode;

    public DeviceVault(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized so concurrent callers cannot both delete and regenerate the alias. An existing
     * AES key is returned as is and any other entry under the alias is deleted; with create false,
     * a missing key raises IOException instead of generating one.
     */
    public static synchronized SecretKey getKey(boolean create)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey("obmedex.local-accounts", null);
        if (key instanceof SecretKey) return (SecretKey) key;
        if (key != null || store.containsAlias("obmedex.local-accounts"))
            store.deleteEntry("obmedex.local-accounts");
        if (!create) throw new IOException("Android account-vault key is unavailable");
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("obmedex.local-accounts", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    /** Deletes the key; an absent alias is left alone. */
    public static synchronized void reset()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("obmedex.local-accounts")) {
            store.deleteEntry("obmedex.local-accounts");
        }
    }

    /**
     * True when the key can no longer be used, so a new one must be made: the cause chain holds
     * one of these exact classes.
     */
    public static boolean shouldReset(Exception exception) {
        for (Throwable throwable = exception; throwable != null; throwable = throwable.getCause()) {
            String name = throwable.getClass().getName();
            if ("android.security.keystore.KeyPermanentlyInvalidatedException".equals(name)
                    || "java.security.InvalidKeyException".equals(name)
                    || "java.security.UnrecoverableKeyException".equals(name)) return true;
        }
        return false;
    }

    /** Never ready: no device key is on offer until a DeviceKeyService is registered. */
    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void run(Frustum data, ClientCallback callback) {
        DeviceKeyService.report(callback, 2, "Device keys are not available on this device.");
    }
}
