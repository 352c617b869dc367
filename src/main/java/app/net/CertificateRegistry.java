/*
 * The application context that the certificate check was set up with; AuthServiceClient.getInstance
 * sets it once under this class's lock.
 */
package app.net;

import android.content.Context;

public abstract class CertificateRegistry {
    public static Context appContext;
}
