/*
 * The quality level that model attachments are filtered by: an attachment shows when the level is
 * at least 1 and at least its own minimum quality.
 */
package app.journal;

public final class QualitySettings {
    public static int level = 1;

    private QualitySettings() {
    }
}
