/*
 * Static 2D drawing helpers that draw on the shared GameCanvas.g and assume a 128 by 160 screen:
 * centred and corner text, filled rectangles, lines, and image regions placed by MIDP anchor
 * flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    public static int state = -1;
    public static int fadeLevel = 50;

    public static final void resetClip() {
        GameCanvas.g.setClip(0, 0, 128, 160);
    }
    
    public static final void setState(int stateIndex) {
	state = stateIndex;
    }
    
    /**
     * Draws msg centred at the top, text1 in the bottom-left corner and text2 in the bottom-right,
     * each with a 2-pixel margin; null strings are skipped. Anchor 20 is TOP|LEFT, so every x is a
     * left edge: a 40-pixel msg starts at 64 - 20 = 44.
     */
    public static final void drawMessage(String msg, String text1, String text2, int index, int stateIndex) {
	Graphics g = GameCanvas.g;
	Font f = GameCanvas.fontLarge;
	
	setState(stateIndex);
	
	if (msg != null) {
	    f.drawText(g, msg, 
		    64 - f.textWidth(msg.toCharArray()) / 2, 
		    3, 20);
	}
	
	if (text1 != null) {
	    f.drawText(g, text1, 2, 
		    160 - f.lineHeight - 2, 20);
	}
	
	if (text2 != null) {
	    f.drawText(g, text2, 
		    126 - f.textWidth(text2.toCharArray()), 
		    160 - f.lineHeight - 2, 20);
	}
    }
    
    public static final void fillRectangle(int x, int y, int width, int height, int color) {
	Graphics g = GameCanvas.g;
	g.setColor(color);
	g.fillRect(x, y, width, height);
    }
    
    public static final void drawLine(int x1, int y1, int x2, int y2, int color) {
	Graphics g = GameCanvas.g;
	g.setColor(color);
	g.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Turns an anchor point into a top-left corner: RIGHT (0x8) or HCENTER (0x1) shift x, and
     * BOTTOM (0x20) or VCENTER (0x2) shift y. For HCENTER|BOTTOM at (64, 100) with size 20x10, the
     * result is (54, 90).
     */
    public static final int[] alignPosition(int alignment, int x, int y, int width, int height) {
	int[] pos = { 0, 0 };
	
	if ((alignment & 0x8) != 0) {
	    x -= width;
	} else if ((alignment & 0x1) != 0) {
	    x -= width / 2;
	}
	
	if ((alignment & 0x20) != 0) {
	    y -= height;
	} else if ((alignment & 0x2) != 0) {
	    y -= height / 2;
	}
	
	pos[0] = x;
	pos[1] = y;
	return pos;
    }
    
    public static final void drawAlignedRegion(Graphics g, Image img, int sx, int sy, int width, int height, 
	    int transform, int x, int y, int alignment) {
	int[] pos = alignPosition(alignment, x, y, width, height);
	int dx = pos[0];
	int dy = pos[1];
	
	// Transforms 4 and up rotate by 90 or 270 degrees, so the drawn area is height pixels wide and
	// width pixels tall.
	if (transform < 4) {
	    g.setClip(dx, dy, width, height);
	    g.clipRect(dx, dy, width, height);
	} else {
	    g.setClip(dx, dy, height, width);
	    g.clipRect(dx, dy, height, width);
	}
	
	g.drawRegion(img, sx, sy, width, height, transform, dx, dy, 20);
	
	// Restores the full-screen clip so later drawing is not cut off.
	g.setClip(0, 0, 128, 160);
    }
}
