/*
 * Draws a tooltip: a filled box with a one-pixel outline holding newline-separated text, through
 * `GraphicsDisplay` when it is enabled and through `DrawingArea` otherwise. Boxes with a duration
 * fade out and re-queue themselves while time remains, and " exp: " text is rewritten into total,
 * next level and remaining experience. `x` and `y` are shifted during drawing and restored at the
 * end.
 */
package com.taldafen.client.model.boxes;

import com.taldafen.client.model.Client;
import com.taldafen.client.view.DrawingArea;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class SimpleHoverBox extends HoverBox {

    public SimpleHoverBox(int x, int y, String text) {
        super(x, y, text);
    }
    
    public SimpleHoverBox(int x, int y, String text, long duration) {
    	super(x, y, text, duration);
    }

    @Override
    public void render(boolean posMatters, Client c) {
    	if (text == null) {
    		return;
    	}
    	
    	int ox = x;
    	int oy = y;
    	
        TextDrawingArea tda = c.p12Text;

        int alpha = 255;
        // Remaining time is floored at 390 ms; above that the box re-adds itself to
        // `hoverBoxesAdd`. Alpha is remaining/5 once 1000 ms or less remain: 1000 gives 200, and
        // the floor gives 78.
        if (duration > 0) {
        	long d = System.currentTimeMillis() - start;
        	long d2 = duration - d;
        	if (d2 < 390) {
        		d2 = 390;
        	} else {
        		c.hoverBoxesAdd.add(this);
        	}
        	
        	if (d2 <= 1000) {
        		alpha = ((int) d2) / 5;
        	}
        }
        
        if (this.text.contains(" exp: ")) {
        	tda = c.b12Text;
        	String[] splits = this.text.split(" ");
        	// The number is the third space-separated word; after reformatting it carries
        	// grouping separators and the start of the next line, which are stripped here.
        	int myExp = Integer.parseInt(splits[2].split("\n")[0].replaceAll("[^0-9]", ""));
        	int myLevel = c.getLevelForXP(myExp);
        	// Below level 99 the next threshold and the remaining amount are shown; at 99 or above
        	// only the total is.
        	if (myLevel < 99) {
        		int nextLevel = c.getXPForLevel(myLevel+1);
        		text = splits[0] + " exp: " + String.format("%,d", myExp) + "\nNext level at: " + String.format("%,d", nextLevel) + 
        				"\nRemaining: " + String.format("%,d", nextLevel-myExp);
        	} else {
        		text = splits[0] + " exp: " + String.format("%,d", myExp);
        	}
        	
        	// Cancels the +172 applied below, so experience boxes move only sideways, by 522.
        	if (!Client.isWideScreen && GraphicsDisplay.enabled) {
        		y -= 172;
        	}
        }
        

        String[] results = this.text.split("\n");
        // 16 pixels per line plus 6 of padding; width starts from the first line only, so the edge
        // clamp below uses that width before other lines widen it.
        int height = results.length * 16 + 6;
        int width = tda.getTextWidth(results[0]) + 6;

        if (posMatters) {
            // Widescreen clamps to the client width less 15; otherwise to 220.
            if(Client.isWideScreen && x + width > Client.clientWidth) {
                this.x = Client.clientWidth - width - 15;
            } else if(!Client.isWideScreen && x + width > 220) {
                this.x = 220 - width;
            }
        }
        
        if (!Client.isWideScreen && GraphicsDisplay.enabled) {
        	this.x += 522;
        	this.y += 172;
        }

        for (int i = 1; i < results.length; i++) {
            if (width <= tda.getTextWidth(results[i]) + 6)
                width = tda.getTextWidth(results[i]) + 6;
        }
        
        if (GraphicsDisplay.enabled) {
        	// The outline is drawn first, one pixel larger on each side, and the fill is drawn
        	// over it.
        	GraphicsDisplay.getInstance().addBox(x-1, y-1, width + 2, height + 2, 0, alpha, c);
        	GraphicsDisplay.getInstance().addBox(x, y, width, height, 16777120, alpha, c);
        } else {
            DrawingArea.drawPixels(height, y, x, 16777120, width);
            DrawingArea.fillPixels(x, width, height, 0, y);
        }

        // 14 drops `y` to the first baseline, then each line advances 16.
        this.y += 14;

        for (int i = 0; i < results.length; i++) {
            tda.method389(false, x + 3, 0, results[i], y);
            this.y += 16;
        }
        
        // Restores the position so clamps and offsets do not build up across frames.
        this.x = ox;
        this.y = oy;
    }

}
