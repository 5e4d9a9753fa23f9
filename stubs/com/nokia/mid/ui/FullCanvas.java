// Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which no registry serves:
// a Canvas that takes the whole screen, nothing more than GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
