/*
 * The certificate an installed package is signed with.
 */
package app.net;

public final class PackageCertificateKey extends CertificateKey {
    public PackageCertificateKey(byte[] bytes) {
        super(bytes);
    }
}
