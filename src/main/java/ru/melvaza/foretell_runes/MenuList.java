/*
 * Renders a list of strings into an off-screen image with a cursor image beside the selected row,
 * and turns key presses into moving the selection or confirming it. setImages copies a background
 * image, draws each item's text over a matching strip of that background, then calls redraw.
 * redraw puts the list and cursor into backImage (drawn through bufferGraphics) and asks the
 * canvas to repaint. items must be set before layout or setImages. handleKey returns -1 while the
 * user navigates and the selected index once they confirm.
 */
package ru.melvaza.foretell_runes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.melvaza.ui.BaseCanvas;

public class MenuList {
    public Graphics bufferGraphics;
    /**
     * Taken from the default font and used only by layout; row drawing uses engine.lineHeight
     * instead.
     */
    private int rowHeight;
    /**
     * handleKey keeps this in 0..items.length-1 by wrapping, but setSelectedIndex stores any value
     * unchecked, and setImages resets an out-of-range value to 0.
     */
    private int selectedIndex = 0;
    public int scrollOffset = 0;
    public String[] items;
    public boolean built = false;
    public int listY;
    public int listX;
    public int listHeight;
    public int bottomMargin;
    public int viewHeight;
    public int viewWidth;
    public Image backImage;
    private Image listImage;
    private Image cursorImage;
    private Font font = Font.getDefaultFont();
    private BaseCanvas canvas;

    public MenuList(BaseCanvas canvas, int viewHeight, int viewWidth) {
        this.rowHeight = this.font.getHeight();
        this.canvas = canvas;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
    }

    /**
     * Example: 4 items with rowHeight 15 give listHeight 4*15+2 = 62, and listY sits bottomMargin
     * above the bottom of the view.
     */
    public void layout() {
        this.listY = this.viewHeight - this.bottomMargin;
        this.listHeight = this.items.length * this.rowHeight + 2;
        this.listX = this.viewWidth - this.listHeight;
    }

    public void setImages(Image image, Image cursor) {
        int row;
        this.built = true;
        // backImage is a fresh mutable image the size of the background; redraw composites into it
        // through bufferGraphics.
        this.backImage = Image.createImage(image.getWidth(), image.getHeight());
        this.bufferGraphics = this.backImage.getGraphics();
        this.listImage = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = this.listImage.getGraphics();
        graphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
        this.cursorImage = cursor;
        // Resets a selection left over from a longer item list so the cursor never lands past the
        // last row.
        if (this.selectedIndex >= this.items.length) {
            this.selectedIndex = 0;
        }
        for (row = 0; row < this.items.length; ++row) {
            Image rowImage = Image.createImage(this.listImage.getWidth() - 6, RunesMidlet.instance.engine.lineHeight);
            Graphics rowGraphics = rowImage.getGraphics();
            // The negative offset copies the part of the background that lies under this row into
            // the strip, so the text is drawn over matching background. Example: lineHeight 12 and
            // row 2 copy from (3, 31).
            rowGraphics.drawImage(this.listImage, -3, - (row * (RunesMidlet.instance.engine.lineHeight + 2)) - 3, Graphics.LEFT | Graphics.TOP);
            RunesMidlet.instance.textRenderer.drawString(this.items[row], rowImage, 1, 0, 20);
            // Row pitch is lineHeight+2 with a 3-pixel inset, so with lineHeight 12 row 2 goes
            // back at y = 2*14+3 = 31.
            graphics.drawImage(rowImage, 3, row * (RunesMidlet.instance.engine.lineHeight + 2) + 3, Graphics.LEFT | Graphics.TOP);
        }
        this.redraw();
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Once a confirmation has cleared listImage, only a repaint is requested, and backImage keeps
     * its last contents.
     */
    private void redraw() {
        if (this.listImage != null) {
            this.bufferGraphics.drawImage(this.listImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            this.bufferGraphics.setColor(14272439);
            // The cursor is centred vertically on its row: with lineHeight 12 and index 1, y =
            // 14+3+6 = 23.
            this.bufferGraphics.drawImage(this.cursorImage, 0, this.selectedIndex * (RunesMidlet.instance.engine.lineHeight + 2) + 3 + (RunesMidlet.instance.engine.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        this.canvas.repaint();
    }

    public int handleKey(int keyCode) {
        int result;
        block5 : {
            block4 : {
                result = -1;
                // These raw key codes are checked before mapping to game actions and confirm the
                // selection the same way FIRE does.
                if (keyCode == BaseCanvas.keySecond || keyCode == BaseCanvas.keyFirst) break block4;
                int action = this.canvas.getGameAction(keyCode);
                switch (action) {
                    case Canvas.FIRE: {
                        this.listImage = null;
                        result = this.selectedIndex;
                        break;
                    }
                    case Canvas.UP: {
                        // Wraps from the first row to the last, so with 3 items index 0 becomes 2.
                        this.selectedIndex = this.selectedIndex > 0 ? --this.selectedIndex : this.items.length - 1;
                        break;
                    }
                    case Canvas.DOWN: {
                        // Wraps from the last row back to 0.
                        this.selectedIndex = this.selectedIndex < this.items.length - 1 ? ++this.selectedIndex : 0;
                    }
                }
                break block5;
            }
            this.listImage = null;
            result = this.selectedIndex;
        }
        // Runs for every key, including ones that map to no handled action.
        this.redraw();
        RunesMidlet.initialized = true;
        return result;
    }
}
