/*
 * A signing certificate, compared by its bytes, as the package signature check compares them.
 */
package app.net;

import java.util.Arrays;

public abstract class CertificateKey {
    public final byte[] bytes;

    public CertificateKey(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CertificateKey && Arrays.equals(bytes, ((CertificateKey) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
