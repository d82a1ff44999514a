/*
 * Drives a rune-reading screen for a MIDP phone as one state machine: a load sequence with a
 * progress bar, a four-item menu, paged help and spread texts, a shuffle animation, a 5x5 grid
 * where one or three cells are picked, and paged descriptions of randomly drawn runes. paint acts
 * as the main loop: it sleeps 30 ms and repaints itself, redrawing only when dirty is set and
 * otherwise advancing the timer for the current state. keyPressed moves between states. The two
 * share the page counters index and limit and the off-screen images background and hintImage,
 * which renderStage and the show methods rebuild before paint draws them.
 */
package ru.melvaza.foretell_runes;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.melvaza.resources.ImageLoader;
import ru.melvaza.ui.BaseCanvas;

public class RuneFortune extends BaseCanvas {

 // Screen state: 0-3 loading, 4 menu, 10/11 spread hints, 20 help, 50-52 shuffle, 60/70 rune grid, 90 waiting, 100 result
 private byte state;
 /**
  * Highest page index the current text may be stepped to; reset to 120 before each text and
  * lowered to the current page once the renderer reports it reached the end of the text.
  */
 private byte limit;
 /**
  * Page index of the text now on screen, moved by stepValue between 0 and limit.
  */
 private byte index;
 /**
  * 0 for the one-rune spread and 1 for the three-rune spread, copied from the chosen menu item.
  */
 private byte mode;
 /**
  * Index into shuffleFrames: 0..2 while cycling, and 3 after the key press that stops the shuffle.
  */
 private byte frame;
 /**
  * True while the loading states 0-3 are handled; cleared on entering the menu.
  */
 private boolean intro;
 /**
  * Set whenever the picture for the current state changes; paint redraws only when it is set and
  * then clears it, otherwise it runs the state's timer.
  */
 private boolean dirty;
 /**
  * Full-screen backdrop rebuilt by renderStage; the menu, hint and rune-page images copy parts of
  * it so they blend into it.
  */
 private Image background;
 private Image menuImage;
 private Image hintImage;
 /**
  * Four shuffle frames, loaded by renderStage(5) and dropped once the grid is built.
  */
 private Image[] shuffleFrames;
 private Image selectorImage;
 private Image runeImage;
 /**
  * Graphics of the current backdrop, kept so renderStage for a rune draws into the backdrop built
  * just before it.
  */
 private Graphics canvasGraphics;
 public MenuList menu;
 private final String introText;
 private final String[] hints;
 private final String helpText;
 /**
  * Start time of the running timer, shared by waitPress, animateShuffle, waitShow and showWaiting;
  * each belongs to its own state, so they do not run at the same time.
  */
 private long lastTime;
 /**
  * Set after each shuffle step; a step that finds it set while frame is 0 ends the first full
  * cycle.
  */
 private boolean blinking;
 /**
  * Internal codes returned by mapKey; keyPressed compares against these rather than raw key codes.
  */
 private static final int KEY_UP = 1000;
 private static final int KEY_DOWN = 1100;
 private static final int KEY_LEFT = 1050;
 private static final int KEY_RIGHT = 1150;
 private static final int KEY_FIRE = 1200;
 /**
  * Pixel position of the grid's top-left cell, computed by renderStage(10).
  */
 private byte gridX;
 private byte gridY;
 /**
  * Space in pixels between neighbouring grid cells.
  */
 private byte cellGap;
 /**
  * Cursor cell in the grid; column and row each stay in 0..4 and wrap at both edges.
  */
 private byte cursorCol;
 private byte cursorRow;
 private byte cellW;
 private byte cellH;
 /**
  * Rune being read, 0..40, chosen by pickRune and used both for its drawing and its
  * RunesMidlet.descriptions entry.
  */
 private byte runeIndex;
 /**
  * Up to three chosen (column, row) cells for the three-rune spread; a pair of -1 marks an empty
  * slot, and slots fill from index 0 without gaps, so the first empty slot ends the list.
  */
 private byte[][] placed;
 /**
  * How many further runes follow the one shown: 0 for one rune, 2 once the third cell of the
  * three-rune spread is chosen.
  */
 private byte runesLeft;
 private Random random;

 /**
  * Empties every slot of placed, runs update unless the base canvas already flags a repaint, then
  * calls prepare, whose exceptions are only printed.
  */
 public RuneFortune() {
  this.limit = 120;
  this.intro = true;
  this.dirty = true;
  this.shuffleFrames = null;
  this.selectorImage = null;
  this.runeImage = null;
  this.menu = null;
  this.introText = "  \u041a \u0440\u0443\u043d\u0430\u043c \u043c\u043e\u0436\u043d\u043e \u043e\u0431\u0440\u0430\u0449\u0430\u0442\u044c\u0441\u044f \u0441 \u043b\u044e\u0431\u044b\u043c, \u0438\u043d\u0442\u0435\u0440\u0435\u0441\u0443\u044e\u0449\u0438\u043c \u0412\u0430\u0441, \u0432\u043e\u043f\u0440\u043e\u0441\u043e\u043c.\r  \u0421\u043e\u0441\u0440\u0435\u0434\u043e\u0442\u043e\u0447\u044c\u0442\u0435\u0441\u044c, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443 \u0434\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430 \u0433\u0430\u0434\u0430\u043d\u0438\u044f. ";
  this.hints = new String[] {
   "  \u0421\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f, \u0447\u0442\u043e \u0433\u0430\u0434\u0430\u043d\u0438\u0435 \u043d\u0430 \u043e\u0434\u043d\u043e\u0439 \u0440\u0443\u043d\u0435 - \u0441\u0430\u043c\u043e\u0435 \u0447\u0435\u0442\u043a\u043e\u0435, \u043f\u043e\u0441\u043a\u043e\u043b\u044c\u043a\u0443 \u043d\u0435 \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u0442 \u0412\u0430\u043c \u043e\u0442\u0432\u043b\u0435\u0447\u044c\u0441\u044f \u043d\u0430 \u043f\u043e\u0441\u0442\u043e\u0440\u043e\u043d\u043d\u0438\u0435 \u0438\u0434\u0435\u0438. \u0414\u043b\u044f \u0433\u0430\u0434\u0430\u043d\u0438\u044f \u043d\u0430\u0434\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0440\u0443\u043d\u0443, \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0435\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435. \u0427\u0435\u043c \u0433\u043b\u0443\u0431\u0436\u0435 \u0412\u044b \u043f\u043e\u0441\u0442\u0430\u0440\u0430\u0435\u0442\u0435\u0441\u044c \u043f\u0440\u043e\u043d\u0438\u043a\u043d\u0443\u0442\u044c \u0432 \u0435\u0435 \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u0443\u044e \u0442\u0430\u0439\u043d\u0443, \u0442\u0435\u043c \u0431\u043e\u043b\u0435\u0435 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u044b\u043c \u0438 \u043f\u043e\u043b\u0435\u0437\u043d\u044b\u043c \u043e\u043a\u0430\u0436\u0435\u0442\u0441\u044f \u043e\u0442\u0432\u0435\u0442 \u043d\u0430 \u0412\u0430\u0448 \u0432\u043e\u043f\u0440\u043e\u0441.\r  \u041d\u0435 \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f \u0437\u0430\u0434\u0430\u0432\u0430\u0442\u044c \u0420\u0443\u043d\u0430\u043c \u043e\u0434\u0438\u043d \u0438 \u0442\u043e\u0442 \u0436\u0435 \u0432\u043e\u043f\u0440\u043e\u0441 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0437 \u0432 \u0434\u0435\u043d\u044c. ", 
   "  \u042d\u0442\u043e\u0442 \u0432\u0430\u0440\u0438\u0430\u043d\u0442 \u0433\u0430\u0434\u0430\u043d\u0438\u044f \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u0442 \u0412\u0430\u043c \u0443\u0432\u0438\u0434\u0435\u0442\u044c \u0441\u0438\u0442\u0443\u0430\u0446\u0438\u044e \u0432 \u0434\u0438\u043d\u0430\u043c\u0438\u043a\u0435: \u0435\u0435 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u043c\u043e\u0435 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0412\u0430\u0448\u0438\u0445 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 \u0432 \u0441\u043b\u043e\u0436\u0438\u0432\u0448\u0438\u0445\u0441\u044f \u043e\u0431\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430\u0445 \u0438 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0442\u043e\u0433\u043e, \u0447\u0442\u043e \u0412\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u0432 \u0438\u0442\u043e\u0433\u0435. \r  \u041d\u0435 \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f \u0437\u0430\u0434\u0430\u0432\u0430\u0442\u044c \u0420\u0443\u043d\u0430\u043c \u043e\u0434\u0438\u043d \u0438 \u0442\u043e\u0442 \u0436\u0435 \u0432\u043e\u043f\u0440\u043e\u0441 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0437 \u0432 \u0434\u0435\u043d\u044c. " };
  this.helpText = "  \u0413\u0430\u0434\u0430\u043d\u0438\u0435 \u043d\u0430 \u0440\u0443\u043d\u0430\u0445 - \u044d\u0442\u043e \u0442\u0430\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u0430\u044f \u0438 \u0447\u0443\u0434\u0435\u0441\u043d\u0430\u044f \u0435\u0432\u0440\u043e\u043f\u0435\u0439\u0441\u043a\u0430\u044f \u0433\u0430\u0434\u0430\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u0430, \u043e\u0441\u043d\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u043d\u0430 \u0438\u043d\u0442\u0435\u0440\u043f\u0440\u0435\u0442\u0430\u0446\u0438\u0438 24-\u0445 \u043e\u0441\u043d\u043e\u0432\u043d\u044b\u0445 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432 \u0438 \u043e\u0434\u043d\u043e\u0439 \u043f\u0443\u0441\u0442\u043e\u0439, \u0447\u0438\u0441\u0442\u043e\u0439, \u0440\u0443\u043d\u044b. \r\r  \u0414\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430 \u0433\u0430\u0434\u0430\u043d\u0438\u044f \u0441\u043e\u0441\u0440\u0435\u0434\u043e\u0442\u043e\u0447\u044c\u0442\u0435\u0441\u044c, \u0441\u0444\u043e\u0440\u043c\u0443\u043b\u0438\u0440\u0443\u0439\u0442\u0435 \u0442\u0435\u043c\u0443 \u0433\u0430\u0434\u0430\u043d\u0438\u044f, \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0430\u0440\u0438\u0430\u043d\u0442 \u0433\u0430\u0434\u0430\u043d\u0438\u044f: \u041e\u0434\u043d\u0430 \u0440\u0443\u043d\u0430 \u0438\u043b\u0438 \u0422\u0440\u0438 \u0440\u0443\u043d\u044b, \u043d\u0430\u0447\u043d\u0438\u0442\u0435 \u0433\u0430\u0434\u0430\u043d\u0438\u0435. ";
  this.placed = (new byte[][] {
   {
    -1, -1
   }, {
    -1, -1
   }, {
    -1, -1
   }
  });
  this.random = new Random();
  if (!this.needsRepaint) {
   this.update();
  }
  try {
   this.prepare();
  } catch (final Exception ex) {
   ex.printStackTrace();
  }
 }

 /**
  * Resets to the first loading state and reloads the image table and offsets; the menu and its
  * off-screen image are made only on the first call, so later calls keep them.
  */
 public void update() {
  this.state = 0;
  RunesMidlet.images = new Image[3];
  ImageLoader.loadImageTable();
  this.intro = true;
  this.dirty = true;
  ImageLoader.readOffsets();
  if (this.menu == null) {
   (this.menu = new MenuList(this, this.width, this.height)).bottomMargin = 75;
   this.menu.items = (new String[] {
    "\u041e\u0414\u041d\u0410 \u0420\u0423\u041d\u0410",
    "\u0422\u0420\u0418 \u0420\u0423\u041d\u042b",
    "\u041f\u041e\u041c\u041e\u0429\u042c",
    "\u0412\u042b\u0425\u041e\u0414"
   });
   this.menu.layout();
   // Five-eighths of the screen wide and one line plus 2 pixels per item plus 6 high; with a
   // 12-pixel line and four items that is 14*4+6 = 62 pixels.
   this.menuImage = Image.createImage(this.width * 5 / 8, (RunesMidlet.instance.engine.lineHeight + 2) * this.menu.items.length + 6);
  }
 }

 /**
  * Draws the frame for the current state, then sleeps 30 ms and calls repaint, so paint itself is
  * the loop that drives every timer; on frames where dirty is clear it calls the state's timer
  * method instead of drawing.
  */
 protected void paint(final Graphics graphics) {
  super.paint(graphics);
  if (this.intro) {
   // State 0 paints the plain fill once; state 1 centres the splash, outlines a 100-pixel progress
   // bar and starts the loader thread, which therefore starts only once.
   if (this.state == 0) {
    graphics.setColor(11306854);
    graphics.fillRect(0, 0, this.width, this.height);
    ++this.state;
   }
   if (this.state == 1) {
    if (RunesMidlet.images != null) {
     graphics.drawImage(RunesMidlet.images[0], this.width / 2, this.height / 2, 3);
    }
    graphics.setColor(14272439);
    graphics.drawRect(this.width / 2 - 50, this.height - 12, 100, 10);
    ++this.state;
    new Thread(ImageLoader.instance).start();
   }
   // Progress is drawn only when RunesMidlet.initialized is set, and the flag is cleared here so
   // each report is drawn once.
   if (this.state == 2 && RunesMidlet.initialized) {
    RunesMidlet.initialized = false;
    graphics.setColor(14272439);
    // Bar width scales progress to 100 pixels: with 3 of 6 segments done it is 100*3/6 = 50.
    graphics.fillRect(
     this.width / 2 - 50, this.height - 12, 100 * ImageLoader.progress / ImageLoader.segmentCount, 10);
    // Once all segments are in, the menu backdrop is built before moving to state 3.
    if (ImageLoader.progress == ImageLoader.segmentCount) {
     ++this.state;
     RunesMidlet.initialized = false;
     this.renderStage(0);
    }
   }
   // State 3 draws the splash once and starts a 2-second timer; on later frames waitPress enters
   // the menu when it expires, as a key press does.
   if (this.state == 3 && this.dirty) {
    graphics.setColor(11306854);
    graphics.fillRect(0, 0, this.width, this.height);
    if (RunesMidlet.images != null) {
     graphics.drawImage(RunesMidlet.images[0], this.width / 2, this.height / 2, 3);
    }
    this.dirty = false;
    this.waitPress(0);
   } else if (this.state == 3) {
    this.waitPress(1);
   }
  }
  // The menu is redrawn only when RunesMidlet.initialized is set, which the code sets on every
  // return to state 4.
  if (this.state == 4 && RunesMidlet.initialized) {
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.width, this.height);
   graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   graphics.drawImage(this.menu.backImage, this.width >> 1, this.height >> 1, 3);
   RunesMidlet.initialized = false;
  } else if (this.state >= 10 && this.state <= 25 && this.dirty) {
   graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   if (this.hintImage != null) {
    graphics.drawImage(this.hintImage, this.width >> 1, this.height >> 1, 3);
   }
   this.dirty = false;
  } else if (this.state >= 50 && this.state <= 52 && this.dirty) {
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.width, this.height);
   graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   if (this.shuffleFrames != null) {
    graphics.drawImage(this.shuffleFrames[this.frame], this.width >> 1, (this.height >> 1) + this.height / 20, 3);
   }
   this.dirty = false;
  } else if (this.state == 50 || this.state == 51) {
   this.animateShuffle(1);
  } else if (this.state == 52) {
   this.waitShow(1);
  } else if ((this.state == 60 || this.state == 70) && this.dirty) {
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.width, this.height);
   graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   if (this.state == 70) {
    for (byte i = 0; i < 3; ++i) {
     if (this.placed[i][0] < 0) {
      break;
     }
     if (this.runeImage != null) {
      graphics.drawImage(this.runeImage, this.gridX + this.placed[i][0] * (this.cellGap + this.cellW), this.gridY + this.placed[i][1] * (this.cellGap + this.cellH), 20);
     }
    }
   }
   if (this.selectorImage != null) {
    graphics.drawImage(this.selectorImage, this.gridX + this.cursorCol * (this.cellGap + this.cellW), this.gridY + this.cursorRow * (this.cellGap + this.cellH), 20);
   }
   this.dirty = false;
  } else if (this.state == 90 && this.dirty) {
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.width, this.height);
   graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   if (this.mode == 0) {
    if (this.runeImage != null) {
     graphics.drawImage(this.runeImage, this.gridX + this.cursorCol * (this.cellGap + this.cellW), this.gridY + this.cursorRow * (this.cellGap + this.cellH), 20);
    }
   } else {
    for (byte i = 0; i < 3 && this.placed[i][0] >= 0; ++i) {
     if (this.runeImage != null) {
      graphics.drawImage(this.runeImage, this.gridX + this.placed[i][0] * (this.cellGap + this.cellW), this.gridY + this.placed[i][1] * (this.cellGap + this.cellH), 20);
     }
    }
   }
   if (this.hintImage != null) {
    graphics.drawImage(this.hintImage, this.width >> 1, this.height >> 1, 3);
   }
   this.dirty = false;
  } else if (this.state == 90) {
   this.showWaiting(1);
  } else if (this.state == 100 && this.dirty) {
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.width, this.height);
   if (this.background != null) {
    graphics.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
   }
   if (this.hintImage != null) {
    graphics.drawImage(this.hintImage, this.width >> 1, this.height * 6 / 22, 17);
   }
   this.dirty = false;
  }
  // The 30 ms pause sets the pace of the repaint loop and of every timer check.
  try {
   Thread.sleep(30L);
  } catch (final InterruptedException ex) {}
  this.repaint();
 }

 /**
  * Dispatches on state; most branches first translate the key with mapKey, while states 3 and 51
  * react to any key.
  */
 protected void keyPressed(final int keyCode) {
  if (this.state == 3) {
   this.state = 4;
   this.drawMenu();
   RunesMidlet.images[0] = null;
   this.intro = false;
   RunesMidlet.initialized = true;
  } else if (this.state == 4) {
   // handleKey returns the chosen item index or -1; items 0 and 1 start a spread with that mode,
   // item 2 opens help and the last item exits.
   final int item = this.menu.handleKey(keyCode);
   if (item != -1) {
    if (item == this.menu.items.length - 1) {
     this.exitGame();
    }
    if (item < 2) {
     this.state = 10;
     this.limit = 120;
     this.index = 0;
     this.mode = (byte) item;
     this.showRuneText(this.index, item);
     // Clearing built makes drawMenu redraw the menu image when the menu is shown again.
     this.menu.built = false;
    }
    if (item == 2) {
     this.limit = 120;
     this.index = 0;
     this.showHelp(this.index);
     this.menu.built = false;
    }
   }
  } else if (this.state == 20) {
   final int key = this.mapKey(keyCode);
   if (key == KEY_FIRE) {
    // The backdrop is rebuilt before drawMenu because drawMenu copies it into the menu image.
    this.renderStage(0);
    this.state = 4;
    this.drawMenu();
    this.hintImage = null;
    RunesMidlet.initialized = true;
   } else {
    // UP and DOWN page through help within 0..limit; other keys redraw the same page.
    this.index = this.stepValue(key, this.index, 0, this.limit, false);
    this.showHelp(this.index);
   }
  } else if (this.state == 10 || this.state == 11) {
   final int key = this.mapKey(keyCode);
   if (key == KEY_FIRE) {
    // FIRE in state 10 moves to the text of state 11 from page 0; FIRE in state 11 starts the
    // shuffle.
    if (this.state == 10) {
     this.limit = 120;
     this.index = 0;
     ++this.state;
     this.showRuneText(this.index, 2);
    } else {
     this.startShuffle();
    }
   } else {
    this.index = this.stepValue(key, this.index, 0, this.limit, false);
    if (this.state == 10) {
     this.showRuneText(this.index, this.mode);
    } else {
     this.showRuneText(this.index, 2);
    }
   }
  } else if (this.state == 51) {
   // Any key stops the shuffle on the last frame and starts the 1-second wait before the grid.
   this.frame = 3;
   this.state = 52;
   this.dirty = true;
   this.waitShow(0);
  } else if (this.state == 60 || this.state == 70) {
   final int key = this.mapKey(keyCode);
   if (key == KEY_LEFT) {
    // The cursor wraps on all sides: left from column 0 goes to 4, and right from 4 gives 5 % 5 =
    // 0.
    this.cursorCol = (byte) ((this.cursorCol > 0) ? (--this.cursorCol) : 4);
    this.dirty = true;
   } else if (key == KEY_RIGHT) {
    this.cursorCol = (byte) (++this.cursorCol % 5);
    this.dirty = true;
   } else if (key == KEY_UP) {
    this.cursorRow = (byte) ((this.cursorRow > 0) ? (--this.cursorRow) : 4);
    this.dirty = true;
   } else if (key == KEY_DOWN) {
    this.cursorRow = (byte) (++this.cursorRow % 5);
    this.dirty = true;
   } else if (key == KEY_FIRE) {
    // In the one-rune spread FIRE takes the cursor cell at once and goes to the waiting screen
    // with no further runes.
    if (this.mode == 0) {
     this.runesLeft = 0;
     this.showWaiting(0);
     this.state = 90;
    } else {
     // Find the first free slot; -1 if the cell under the cursor is already taken
     byte slot = 0;
     // Walks the filled slots; a slot matching the cursor turns slot into -1 and ends the loop.
     // Example: with (1,2) placed, FIRE on (1,2) gives -1 and is ignored, while FIRE on (3,0)
     // gives slot 1.
     while (slot < 3 && slot >= 0 && this.placed[slot][0] >= 0) {
      slot = ((this.placed[slot][0] != this.cursorCol || this.placed[slot][1] != this.cursorRow) ? (++slot) : -1);
     }
     // Filling slot 2 completes the three cells; runesLeft 2 makes the result screen show two more
     // runes after the first.
     if (slot == 2) {
      this.placed[slot][0] = this.cursorCol;
      this.placed[slot][1] = this.cursorRow;
      this.runesLeft = 2;
      this.showWaiting(0);
      this.state = 90;
     } else if (slot >= 0) {
      this.placed[slot][0] = this.cursorCol;
      this.placed[slot][1] = this.cursorRow;
      // After the first or second rune is placed the cursor returns to the top-left cell.
      this.cursorCol = 0;
      this.cursorRow = 0;
     }
    }
    this.dirty = true;
   }
  } else if (this.state == 100) {
   final int key = this.mapKey(keyCode);
   if (key == KEY_FIRE) {
    // FIRE shows the next rune while runesLeft is above zero; otherwise it rebuilds the backdrop
    // and returns to the menu.
    if (this.runesLeft > 0) {
     --this.runesLeft;
     this.pickRune();
    } else {
     this.renderStage(0);
     this.state = 4;
     this.drawMenu();
     RunesMidlet.initialized = true;
    }
   } else {
    // UP and DOWN page through the rune's description.
    this.index = this.stepValue(key, this.index, 0, this.limit, false);
    this.showRuneImage(this.index);
   }
  }
 }

 /**
  * Chooses a rune and prepares the result screen; the plain backdrop is rebuilt first because
  * renderStage for the rune draws into it, then page 0 of the description is built.
  */
 private void pickRune() {
  this.runeIndex = (byte) this.randomInt(50);
  // Values above 31 are folded pairwise onto 32..40
  if (this.runeIndex > 31) {
   // Example: 45 gives ((45-32)>>1)+32 = 38, and 48 and 49 both give 40, the highest index.
   this.runeIndex = (byte)((this.runeIndex - 32 >> 1) + 32);
  }
  this.hintImage = null;
  this.renderStage(0);
  this.limit = 120;
  this.index = 0;
  // Stages 100..119 read sheet 0, 120..139 sheet 1, and 140 sheet 2.
  this.renderStage(100 + this.runeIndex);
  this.showRuneImage(this.index);
 }

 private void exitGame() {
  RunesMidlet.instance.exitApp();
 }

 /**
  * Builds a page for the hint states: n 0 or 1 selects hints[n], any other n the intro text, and
  * page b is drawn over a copy of the backdrop aligned to where paint centres the image. A false
  * result from drawPage makes the current index the limit, so DOWN goes no further.
  */
 private void showRuneText(final byte b, final int n) {
  String s;
  if (n < 2) {
   s = this.hints[n];
  } else {
   s = this.introText;
  }
  this.hintImage = null;
  this.hintImage = Image.createImage(this.width - 2, this.height * 8 / 11);
  final Graphics graphics = this.hintImage.getGraphics();
  if (this.background != null) {
   graphics.drawImage(
    this.background, (this.hintImage.getWidth() >> 1) - (this.width >> 1),
    (this.hintImage.getHeight() >> 1) - (this.height >> 1), 20);
  }
  if (!RunesMidlet.instance.textRenderer.drawPage(s, this.hintImage, 0, 1, b, 0)) {
   this.limit = this.index;
  }
  // images[2] goes in the bottom-right corner under a clip: whole on middle pages, only its top
  // half on the last page past page 0, and only its bottom half on page 0.
  if (this.index > 0 && this.index < this.limit) {
   graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  } else if (this.index > 0) {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
    this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), RunesMidlet.images[2].getWidth(),
    RunesMidlet.images[2].getHeight() >> 1);
  } else {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
    this.hintImage.getHeight() - (RunesMidlet.images[2].getHeight() >> 1), RunesMidlet.images[2].getWidth(),
    RunesMidlet.images[2].getHeight() >> 1);
  }
  graphics.drawImage(RunesMidlet.images[2], this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
   this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), 20);
  // Resetting the clip leaves later drawing on this image unclipped.
  graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  this.dirty = true;
 }

 /**
  * Same page layout as showRuneText, using the help text and putting the screen into state 20.
  */
 private void showHelp(final byte row) {
  this.state = 20;
  this.hintImage = null;
  this.hintImage = Image.createImage(this.width - 2, this.height * 8 / 11);
  final Graphics graphics = this.hintImage.getGraphics();
  if (this.background != null) {
   graphics.drawImage(
                      this.background, (this.hintImage.getWidth() >> 1) - (this.width >> 1),
                      (this.hintImage.getHeight() >> 1) - (this.height >> 1), 20);
  }
  if (!RunesMidlet.instance.textRenderer.drawPage(this.helpText, this.hintImage, 0, 1, row, 0)) {
   this.limit = this.index;
  }
  if (this.index > 0 && this.index < this.limit) {
   graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  } else if (this.index > 0) {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
                    this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), RunesMidlet.images[2].getWidth(),
                    RunesMidlet.images[2].getHeight() >> 1);
  } else {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
                    this.hintImage.getHeight() - (RunesMidlet.images[2].getHeight() >> 1), RunesMidlet.images[2].getWidth(),
                    RunesMidlet.images[2].getHeight() >> 1);
  }
  graphics.drawImage(RunesMidlet.images[2], this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
                     this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), 20);
  graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  this.dirty = true;
 }

 /**
  * Builds a description page of the current rune 13/22 of the screen high; the backdrop is copied
  * shifted up by 6/22 of the screen height, matching where paint draws the page in state 100, so
  * it blends into the rune backdrop.
  */
 private void showRuneImage(final byte b) {
  this.hintImage = null;
  this.hintImage = Image.createImage(this.width - 2, this.height * 13 / 22);
  final Graphics graphics = this.hintImage.getGraphics();
  if (this.background != null) {
   graphics.drawImage(
                      this.background, (this.hintImage.getWidth() >> 1) - (this.width >> 1), -(this.height * 6 / 22), 20);
  }
  if (!RunesMidlet.instance.textRenderer.drawPage(RunesMidlet.descriptions[this.runeIndex], this.hintImage, 0, 1, b, 0)) {
   this.limit = this.index;
  }
  if (this.index > 0 && this.index < this.limit) {
   graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  } else if (this.index > 0) {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
                    this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), RunesMidlet.images[2].getWidth(),
                    RunesMidlet.images[2].getHeight() >> 1);
  } else {
   graphics.setClip(this.hintImage.getWidth() - RunesMidlet.images[2].getWidth() - 1,
                    this.hintImage.getHeight() - (RunesMidlet.images[2].getHeight() >> 1), RunesMidlet.images[2].getWidth(),
                    RunesMidlet.images[2].getHeight() >> 1);
  }
  graphics.drawImage(RunesMidlet.images[2], this.hintImage.getWidth() - RunesMidlet.images[2].getWidth(),
   this.hintImage.getHeight() - RunesMidlet.images[2].getHeight(), 20);
  graphics.setClip(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
  this.dirty = true;
 }

 /**
  * UP lowers and DOWN raises value by one within min..max; at an end it stays put, or jumps to the
  * other end when wrap is set. With min 0 and max 3, UP on 0 stays 0 without wrap and gives 3 with
  * it; other keys return value unchanged.
  */
 private byte stepValue(final int key, final byte value, final int min, final int max, final boolean wrap) {
  byte result = value;
  if (key == KEY_UP) {
   result = (byte) ((value > min) ? (value - 1) : (wrap ? max : min));
  } else if (key == KEY_DOWN) {
   result = (byte) ((value < max) ? (value + 1) : (wrap ? min : max));
  }
  return result;
 }

 // Maps a key to one of the KEY_* codes; any other key yields its game action
 private int mapKey(final int keyCode) {
  int gameAction = this.getGameAction(keyCode);
  // Number keys 2, 8, 0, 4, 6 and 5 work alongside the game-action keys, with 0 also counting as
  // DOWN.
  if (gameAction == UP || keyCode == KEY_NUM2) {
   gameAction = KEY_UP;
  } else if (gameAction == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM0) {
   gameAction = KEY_DOWN;
  } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
   gameAction = KEY_LEFT;
  } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
   gameAction = KEY_RIGHT;
  } else if (gameAction == FIRE || Math.abs(keyCode) == Math.abs(this.keySecond) || Math.abs(keyCode) == Math.abs(this.keyFirst) || keyCode == KEY_NUM5) {
   gameAction = KEY_FIRE;
  }
  return gameAction;
 }

 /**
  * Builds the shuffle backdrop (stage 1), loads the frames (stage 5) and starts the 200 ms
  * animation timer from frame 0.
  */
 public void startShuffle() {
  this.state = 50;
  this.renderStage(1);
  this.hintImage = null;
  this.renderStage(5);
  this.frame = 0;
  this.animateShuffle(0);
  this.dirty = true;
 }

 /**
  * Only when the menu is not built, fills the menu image with the centred region of the backdrop
  * it covers and hands it with images[1] to the menu.
  */
 private void drawMenu() {
  if (!this.menu.built) {
   final Graphics graphics = this.menuImage.getGraphics();
   if (this.background != null) {
    graphics.drawImage(
     this.background, (this.menuImage.getWidth() >> 1) - (this.width >> 1),
     (this.menuImage.getHeight() >> 1) - (this.height >> 1), 20);
   }
   this.menu.setImages(this.menuImage, RunesMidlet.images[1]);
  }
 }

 /**
  * Builds images by stage: 0 a plain backdrop with image 1 centred, 1 a tiled strip with image 2
  * in the bottom-left corner, 5 the shuffle frames, 10 the grid, 100..200 a rune drawn onto the
  * current backdrop; each call ends with a garbage-collection request.
  */
 private void renderStage(final int stage) {
  if (stage == 0) {
   final Image centre = this.loadImage(1);
   this.background = null;
   this.background = Image.createImage(this.width, this.height);
   this.canvasGraphics = this.background.getGraphics();
   this.canvasGraphics.setColor(11306854);
   this.canvasGraphics.fillRect(0, 0, this.width, this.height);
   this.canvasGraphics.drawImage(centre, this.width >> 1, this.height >> 1, 3);
  } else if (stage == 1) {
   final Image strip = this.loadImage(0);
   this.background = Image.createImage(this.width, this.height);
   this.canvasGraphics = this.background.getGraphics();
   this.canvasGraphics.setColor(11306854);
   this.canvasGraphics.fillRect(0, 0, this.width, this.height);
   final int stripWidth = strip.getWidth();
   // Draws width/stripWidth + 1 copies so the last one covers any remainder; e.g. 176/40 = 4 gives
   // 5 copies, reaching 200 pixels.
   for (int i = 0; i <= this.width / stripWidth; ++i) {
    this.canvasGraphics.drawImage(strip, i * stripWidth, 0, 20);
   }
   final Image corner = this.loadImage(2);
   this.canvasGraphics.drawImage(corner, 0, this.height - corner.getHeight(), 20);
  } else if (stage == 5) {
   if (this.shuffleFrames == null) {
    this.shuffleFrames = new Image[4];
    ImageLoader.loadImageArray(this.shuffleFrames);
   }
  } else if (stage == 10) {
   this.background = null;
   final Image cell = this.loadImage(3);
   this.background = Image.createImage(this.width, this.height);
   this.canvasGraphics = this.background.getGraphics();
   this.canvasGraphics.setColor(11306854);
   this.canvasGraphics.fillRect(0, 0, this.width, this.height);
   this.cellW = (byte) cell.getWidth();
   this.cellH = (byte) cell.getHeight();
   // The gap is the smaller leftover space split six ways, then the grid is centred. Example:
   // 176x208 screen, 30x30 cells: min((176-150)/6, (208-150)/6) = min(4, 9) = 4, gridX =
   // (176-150-16)/2 = 5, gridY = (208-150-16)/2 = 21.
   this.cellGap
    = (byte) Math.min(
     (this.width - 5 * this.cellW) / 6,
     (this.height - 5 * this.cellH) / 6);
   this.gridX = (byte)(this.width - 5 * this.cellW - 4 * this.cellGap >> 1);
   this.gridY = (byte)(this.height - 5 * this.cellH - 4 * this.cellGap >> 1);
   // Cells are drawn into the backdrop itself, so paint only overlays the selector and runes on
   // top.
   for (int j = 0; j < 5; ++j) {
    for (int k = 0; k < 5; ++k) {
     this.canvasGraphics.drawImage(cell, this.gridX + j * (this.cellGap + this.cellW), this.gridY + k * (this.cellGap + this.cellH), 20);
    }
   }
   // Selector and rune images are loaded once and kept across spreads.
   if (this.selectorImage == null) {
    this.selectorImage = this.loadImage(4);
   }
   if (this.runeImage == null) {
    this.runeImage = this.loadImage(5);
   }
  } else if (stage >= 100 && stage <= 200) {
   // Each sheet is read as a 5x4 grid of 20 runes, except rune 40, which uses its whole sheet.
   Image sheet;
   if (stage < 120) {
    sheet = ImageLoader.loadImage((byte) 0);
   } else if (stage < 140) {
    sheet = ImageLoader.loadImage((byte) 1);
   } else {
    sheet = ImageLoader.loadImage((byte) 2);
   }
   if (sheet != null) {
    final int rune = stage - 100;
    int runeWidth;
    int runeHeight;
    if (rune == 40) {
     runeWidth = sheet.getWidth();
     runeHeight = sheet.getHeight();
    } else {
     runeWidth = sheet.getWidth() / 5;
     runeHeight = sheet.getHeight() / 4;
    }
    this.canvasGraphics = this.background.getGraphics();
    // The rune sits left of centre by a fifteenth of its width and a twentieth of the screen from
    // the top; the clip shows one cell of the sheet.
    final int x = (this.width >> 1) - (runeWidth >> 1) - runeWidth / 15;
    final int y = this.height / 20;
    this.canvasGraphics.setClip(x, y, runeWidth, runeHeight);
    if (rune == 40) {
     this.canvasGraphics.drawImage(sheet, x, y, 20);
    } else if (rune < 20) {
     // The sheet is shifted so the wanted cell falls in the clip: rune 13 is column 13%5 = 3, row
     // 13/5 = 2, so the sheet is drawn at x-3*runeWidth, y-2*runeHeight; runes 20..39 use the same
     // layout after subtracting 20.
     this.canvasGraphics.drawImage(sheet, x - rune % 5 * runeWidth, y - rune / 5 * runeHeight, 20);
    } else {
     this.canvasGraphics.drawImage(sheet, x - (rune - 20) % 5 * runeWidth, y - (rune - 20) / 5 * runeHeight, 20);
    }
    this.canvasGraphics.setClip(0, 0, this.background.getWidth(), this.background.getHeight());
   }
  }
  System.gc();
 }

 /**
  * Decodes image n from the shared buffer, whose offsets hold end positions: image 0 spans
  * 0..offsets[0] and image n spans offsets[n-1]..offsets[n], e.g. image 3 is offsets[3]-offsets[2]
  * bytes from offsets[2].
  */
 private Image loadImage(final int n) {
  Image image;
  if (n == 0) {
   image = Image.createImage(ImageLoader.buffer, 0, ImageLoader.offsets[0]);
  } else {
   image = Image.createImage(ImageLoader.buffer, ImageLoader.offsets[n - 1], ImageLoader.offsets[n] - ImageLoader.offsets[n - 1]);
  }
  return image;
 }

 /**
  * nextInt() % n keeps the sign of nextInt with magnitude below n, so the absolute value lies in
  * 0..n-1 for positive n.
  */
 public int randomInt(final int n) {
  return Math.abs(this.random.nextInt() % n);
 }

 /**
  * 0 starts the timer; 1 checks it and, past 2 seconds, enters the menu the same way a key press
  * in state 3 does.
  */
 private void waitPress(final int n) {
  if (n == 0) {
   this.lastTime = System.currentTimeMillis();
  } else if (n == 1 && System.currentTimeMillis() - this.lastTime > 2000L) {
   this.state = 4;
   this.drawMenu();
   RunesMidlet.images[0] = null;
   this.intro = false;
   RunesMidlet.initialized = true;
  }
 }

 /**
  * Every 200 ms advances frame through 0, 1, 2; the step that finds blinking set with frame 0
  * moves to state 51 instead. From 0 the ticks give 1, 2, 0, then the fourth switches to 51, and
  * in state 51 the cycle keeps running until a key is pressed.
  */
 private void animateShuffle(final int n) {
  if (n == 0) {
   this.lastTime = System.currentTimeMillis();
   this.blinking = false;
  } else if (n == 1 && System.currentTimeMillis() - this.lastTime > 200L) {
   this.lastTime = System.currentTimeMillis();
   if (this.blinking && this.frame == 0) {
    this.blinking = false;
    this.state = 51;
   } else {
    this.frame = (byte) (++this.frame % 3);
    this.blinking = true;
   }
   this.dirty = true;
  }
 }

 /**
  * After 1 second drops the shuffle frames, builds the grid, puts the cursor at 0,0 and enters
  * state 60 for one rune or 70, with all three slots emptied, for three runes.
  */
 private void waitShow(final int n) {
  if (n == 0) {
   this.lastTime = System.currentTimeMillis();
  } else if (n == 1 && System.currentTimeMillis() - this.lastTime > 1000L) {
   this.shuffleFrames = null;
   this.renderStage(10);
   this.cursorCol = 0;
   this.cursorRow = 0;
   if (this.mode == 0) {
    this.state = 60;
   } else {
    this.state = 70;
    this.placed = (new byte[][] {
     {
      -1, -1
     }, {
      -1, -1
     }, {
      -1, -1
     }
    });
   }
   this.dirty = true;
  }
 }

 /**
  * 0 builds a boxed waiting label half the screen wide and starts a 1-second timer; 1, after that
  * second, picks the rune and enters the result state.
  */
 private void showWaiting(final int n) {
  if (n == 0) {
   this.hintImage = null;
   this.hintImage = Image.createImage(this.width >> 1, RunesMidlet.instance.engine.lineHeight + 4);
   final Graphics graphics = this.hintImage.getGraphics();
   graphics.setColor(11306854);
   graphics.fillRect(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
   graphics.setColor(14272439);
   graphics.drawRect(0, 0, this.hintImage.getWidth() - 1, this.hintImage.getHeight() - 1);
   RunesMidlet.instance.textRenderer.drawString("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...", this.hintImage, 1, 2, 0);
   this.dirty = true;
   this.lastTime = System.currentTimeMillis();
  } else if (n == 1 && System.currentTimeMillis() - this.lastTime > 1000L) {
   this.hintImage = null;
   // pickRune builds a new hintImage holding the description, replacing the waiting box.
   this.pickRune();
   this.state = 100;
   this.dirty = true;
  }
 }

 private void prepare() throws Exception {
 }
}
