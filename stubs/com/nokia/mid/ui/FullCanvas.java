// Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
// A Canvas in full-screen mode, so that the soft keys reach keyPressed as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this one doesn't.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
