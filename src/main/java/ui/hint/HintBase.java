/*
 * Holds the position and text shared by hints that subclasses draw. The four-argument constructor
 * also records a duration and its start time, which makes the hint timed.
 */
package ui.hint;

import app.journal.GameClient;

public abstract class HintBase {

   public int x;
   public int y;
   public String text;
   public long duration;
   public long startTime;

   public HintBase(String text, int x, int y) {
      this.x = x;
      this.y = y;
      this.text = text;
   }

   public HintBase(int x, int y, String text, long duration) {
      this.x = x;
      this.y = y;
      this.text = text;
      this.duration = duration;
      this.startTime = System.currentTimeMillis();
   }

   public abstract void draw(GameClient client);
}
