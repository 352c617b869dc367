/*
 * The journal panel's own art: the kills icon in its header and the stage drawn behind the model
 * preview, both loaded like the other Journal sprites.
 */
package app.journal;

import app.sprite.WidgetSprite;

public final class IconSet {
    public static final WidgetSprite journalIcon = new WidgetSprite("Journal/TabKills_v2", 1.0F, 1.0F);
    public static final WidgetSprite previewArt = new WidgetSprite("Journal/AtlasStage_v3", 1.0F, 1.0F);
}
