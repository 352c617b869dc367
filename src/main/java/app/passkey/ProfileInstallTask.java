/*
 * Implements two callback roles, chosen by mode. As a ResultSink it turns profile-install result
 * codes into log lines. As a ThrowingSupplier its run() either loads a bundled gzip archive or
 * defers to ResponsiveLayoutLoader. Separate static helpers manage one AES key in the Android
 * Keystore under a fixed alias: getOrCreateVaultKey fetches or generates it, deleteVaultKey
 * removes it, and isKeyInvalidated tells a caller whether a failure means the key is unusable. The
 * key helpers share no state with instances, and both mutating helpers are synchronized on the
 * class, so a lookup-then-create cannot interleave with a delete.
 */
package app.passkey;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import app.startup.ResultSink;

import app.responsive.ArchivePatchUtil;
import obmedex.widget.ResponsiveLayoutLoader;
import obmedex.widget.ThrowingSupplier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Behaviour depends on mode: mode 3 suppresses all logging, and mode 9 makes run() load the
 * bundled archive.
 */
public final class ProfileInstallTask
        implements ResultSink, ThrowingSupplier {
    public final int mode;
    @Override
    public void logCompressed() {
        // mode 3 instances stay silent
        if (mode == 3) {
            return;
        }
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
    private final void logEvent(int code, Serializable extra) {
    }
    private final void resetState() {
    }
    @Override
    public void onResult(int inputResultCode, Serializable data) {
        // mode 3 instances stay silent
        if (mode == 3) {
            return;
        }
        String str;
        String errorType;
        // Code 9, and any code outside 1–11, falls through to the empty string, so those results
        // are still logged, with an empty message.
        if (inputResultCode == 1) {
            str = "RESULT_INSTALL_SUCCESS";
        } else if (inputResultCode == 2) {
            str = "RESULT_ALREADY_INSTALLED";
        } else if (inputResultCode == 3) {
            str = "RESULT_UNSUPPORTED_ART_VERSION";
        } else if (inputResultCode == 4) {
            str = "RESULT_NOT_WRITABLE";
        } else if (inputResultCode == 5) {
            str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        } else if (inputResultCode == 6) {
            str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        } else if (inputResultCode == 7) {
            str = "RESULT_IO_EXCEPTION";
        } else if (inputResultCode == 8) {
            str = "RESULT_PARSE_EXCEPTION";
        } else if (inputResultCode == 10) {
            str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        } else if (inputResultCode != 11) {
            str = "";
        } else {
            str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }
        // For codes 6–8, data is cast to Throwable, so callers must pass a Throwable or null
        // there; any other Serializable throws ClassCastException.
        if (inputResultCode == 6 || inputResultCode == 7 || inputResultCode == 8) {
            errorType = "ProfileInstaller";
            Log.e(errorType, str, (Throwable) data);
        } else {
            errorType = "ProfileInstaller";
            Log.d(errorType, str);
        }
    }
    public ProfileInstallTask(int n) {
        this.mode = n;
    }
    /**
     * Returns the stored key if the alias holds a secret key. Otherwise it clears whatever sits
     * under the alias and generates a replacement only when create is true, so with create false a
     * missing key surfaces as IOException rather than as a new key.
     */
    public static synchronized SecretKey getOrCreateVaultKey(boolean create)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with a null parameter is how the Android Keystore is opened; it takes no stream
        // or password.
        store.load(null);
        Key key = store.getKey("obmedex.local-accounts", null);
        if (key instanceof SecretKey) return (SecretKey) key;
        // An entry that is not a SecretKey, or an alias whose key came back null, is deleted so
        // that generation below does not collide with it.
        if (key != null || store.containsAlias("obmedex.local-accounts"))
            store.deleteEntry("obmedex.local-accounts");
        if (!create) throw new IOException("Android account-vault key is unavailable");
        KeyGenerator generator = KeyGenerator.getInstance("AES",
                "AndroidKeyStore");
        // Purpose 3 combines the keystore's encrypt and decrypt flags. Because randomized
        // encryption is required, the keystore chooses each GCM IV itself when encrypting.
        generator.init(new KeyGenParameterSpec.Builder("obmedex.local-accounts",
                3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256).build());
        return generator.generateKey();
    }
    /**
     * Walks the whole cause chain and compares exact class names, so a wrapped keystore failure is
     * still found. Subclasses of these exceptions, other than the three named, do not match.
     */
    public static boolean isKeyInvalidated(Exception exception) {
        Throwable throwable = exception;
        while (throwable != null) {
            String name = throwable.getClass().getName();
            if ("android.security.keystore.KeyPermanentlyInvalidatedException".equals(
                    name)
                    || "java.security.InvalidKeyException".equals(
                    name)
                    || "java.security.UnrecoverableKeyException"
                    .equals(name)) return true;
            throwable = throwable.getCause();
        }
        return false;
    }
    public static synchronized void deleteVaultKey()
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deleting only when the alias exists makes repeated calls harmless.
        if (store.containsAlias("obmedex.local-accounts")) {
            store.deleteEntry("obmedex.local-accounts");
        }
    }
    @Override
    public Object run()
            throws IOException {
        // Any mode other than 9 falls through to ResponsiveLayoutLoader.load().
        switch (mode) {
            case 9:
                final String assetName = "/obmedex-widget22-merged-fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc.gz";
                InputStream input = ArchivePatchUtil.class.getResourceAsStream(assetName);
                if (input == null)
                    throw new IOException("missing pinned merged archive-22 resource " + assetName);
                byte[] compressed;
                try {
                    // Reads at most 400261 bytes and checks the SHA-256 of the compressed bytes
                    // before decompressing, so a truncated or altered resource fails before gzip
                    // parsing starts.
                    compressed = ArchivePatchUtil.readLimited(input, 400261, "compressed merged archive 22");
                } finally {
                    input.close();
                }
                ArchivePatchUtil.verifySha256(compressed, 400261, "77bbac4e3b5f9baebc04cad0b8d598ab9e8bb337eb972767e18ddff656d6c0e3", "compressed merged archive 22");
                GZIPInputStream unpacked = new GZIPInputStream(new ByteArrayInputStream(compressed));
                byte[] merged;
                try {
                    // The decompressed size is capped and its digest is checked again, so the
                    // returned array is exactly the pinned content. Each stream is closed in a
                    // finally block even when a read throws.
                    merged = ArchivePatchUtil.readLimited(unpacked, 3916298, "merged archive 22");
                } finally {
                    unpacked.close();
                }
                ArchivePatchUtil.verifySha256(merged, 3916298, "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc", "merged archive 22");
                return merged;
        }
        return ResponsiveLayoutLoader.load();
    }
}
