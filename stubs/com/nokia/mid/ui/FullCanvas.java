/*
 * Defines none of Nokia's FullCanvas key constants, such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas that takes the whole
 * screen through MIDP 2's full screen mode, so getWidth and getHeight give the full screen and the
 * soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
