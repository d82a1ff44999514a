/*
 * A Canvas base that switches to full-screen on construction and caches its size in width and
 * height, which sizeChanged keeps current. update and paint do nothing here.
 */
package ru.melvaza.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas
extends Canvas {
    public static int keySecond = -4;
    public static int keyFirst = -1;
    public int width;
    public int height;
    public boolean needsRepaint = false;

    public BaseCanvas() {
        this.setFullScreenMode(true);
        // The size is read after full-screen mode is set, so it reflects that mode.
        this.height = this.getHeight();
        this.width = this.getWidth();
    }

    public void update() {
    }

    protected void paint(Graphics graphics) {
    }

    protected void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
