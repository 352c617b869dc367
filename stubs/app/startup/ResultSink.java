/*
 * Part of the androidx.profileinstaller stand-in (see ProfileInstallTask): the diagnostics callback
 * under the name the shrunk build gave it. onResult receives an install result code (with the
 * Throwable for codes 6 to 8), logCompressed the note that the profile is compressed.
 */
package app.startup;

import java.io.Serializable;

public interface ResultSink {
    void onResult(int resultCode, Serializable data);

    void logCompressed();
}
