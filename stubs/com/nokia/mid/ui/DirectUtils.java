// Stand-in for the phone's Nokia UI API (no package of it is served): DirectGraphics over a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    left = Math.min(left, x[xOffset + i]);
                    right = Math.max(right, x[xOffset + i]);
                    top = Math.min(top, y[yOffset + i]);
                    bottom = Math.max(bottom, y[yOffset + i]);
                }
                int width = right - left, height = bottom - top;
                if (n < 3 || width <= 0 || height <= 0) {
                    return;
                }
                // Even-odd rule at each pixel centre; an image with alpha blends over what is drawn.
                int[] pixels = new int[width * height];
                for (int row = 0; row < height; row++) {
                    double py = top + row + 0.5;
                    for (int col = 0; col < width; col++) {
                        double px = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            int xi = x[xOffset + i], yi = y[yOffset + i], xj = x[xOffset + j], yj = y[yOffset + j];
                            if ((yi > py) != (yj > py) && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[row * width + col] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // A null image draws nothing in this stub, unlike the Nokia UI API, which throws
                // NullPointerException.
                if (image == null) {
                    return;
                }
                // Only 90 and 270 turn the image here; 180, the horizontal and vertical flips and
                // their combinations draw it unturned, unlike the Nokia UI API, which applies
                // them.
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
