/*
 * A list node carrying the counters of one saved game, plus a checksum field.
 */
package app.ui;

import app.loader.ListHead;

public final class SaveSlot extends ListHead {
    public int level;
    public int score;
    public int lives;
    public int coins;
    public int playTime;
    public int checksum;
}
