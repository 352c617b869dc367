/*
 * The certificates that AuthServiceClient.isSignedByKnownCertificate trusts, keys[0] first. This
 * build ships no vendor certificate: the one entry is empty and matches no signed package, so the
 * check answers that a package is not signed by a known certificate.
 */
package app.net;

public abstract class TrustedCertificateKeys {
    public static final CertificateKey[] keys = { new PackageCertificateKey(new byte[0]) };
}
