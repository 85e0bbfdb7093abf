// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
// Draws an image mirrored; DirectUtils.getDirectGraphics hands out the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface also has rotations and pixel methods.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
