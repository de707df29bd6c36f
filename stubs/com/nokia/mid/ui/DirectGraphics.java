// Stand-in for the phone's Nokia UI API (no package of it is served): the drawing calls the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Fills the polygon of the n points (x[xOffset + i], y[yOffset + i]) in the colour argb, alpha honoured. */
    void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb);

    /** Draws the image turned counter-clockwise by manipulation degrees (90 or 270; anything else draws it as it is). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
