package ru.melvaza.foretell_runes;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/** Plays RunesMidlet in MicroEmulator's no-window mode: presses keys and reads the screen the host paints. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    // colours of the shipped placeholder art and of the font
    static final int SPLASH = 0x6A8CC8, BAR = 0xD9C7B7, CURSOR = 0xC03030, ARROWS = 0x306030, INK = 0x3C2410;
    static final int CELL = 0x5A7A5A, SELECTOR = 0xE0C030, FACE_DOWN = 0x404040;
    static final int[] SHEETS = {0x3070B0, 0xB03070, 0x70B030};

    private static volatile int[] frame = new int[0];
    private static volatile int frames = 0;
    private static int width;

    private Phone() {
    }

    /** Starts the MIDlet and keeps a copy of each screen the host paints. */
    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", RunesMidlet.class.getName()});
        Field context = DeviceImpl.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(null)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int[] rgb = new int[image.getWidth() * image.getHeight()];
                image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                width = image.getWidth();
                frame = rgb;
                frames++;
            }
        });
        waitFrames(1);
    }

    /** Waits while the host paints the given number of frames. */
    static void waitFrames(int count) {
        int end = frames + count;
        long deadline = System.currentTimeMillis() + 5000;
        while (frames < end) {
            assertTrue("the host stopped painting", System.currentTimeMillis() < deadline);
            Thread.yield();
        }
    }

    static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        waitFrames(1);
    }

    /** Presses a key as the player does, through the host's display. */
    static void key(int key) {
        MIDletBridge.getMIDletAccess(RunesMidlet.instance).getDisplayAccess().keyPressed(key);
    }

    /** Presses each key and waits while the host paints what follows. */
    static void press(int... keys) {
        for (int key : keys) {
            key(key);
            waitFrames(3);
        }
    }

    /** Waits until the screen shows one of the colours; fails after five seconds. */
    static void until(int... rgbs) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!shows(rgbs)) {
            assertTrue("never showed " + Integer.toHexString(rgbs[0]), System.currentTimeMillis() < deadline);
            waitFrames(1);
        }
    }

    static int[] pixels() {
        return frame;
    }

    static int count(int rgb) {
        int n = 0;
        for (int p : pixels()) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static boolean shows(int... rgbs) {
        for (int rgb : rgbs) {
            if (count(rgb) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Where the colour first shows on the screen, row by row: {x, y}, or null. */
    static int[] at(int rgb) {
        int[] p = pixels();
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFFFFFF) == rgb) {
                return new int[] {i % width, i / width};
            }
        }
        return null;
    }

    /** Moves the menu cursor to the item from wherever it stands. */
    static void pointAt(int item) {
        int y = at(CURSOR)[1];
        for (int i = 0; i < 4; i++) {
            press(DOWN);
            int next = at(CURSOR)[1];
            if (next < y) {
                break;
            }
            y = next;
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
    }

    static void choose(int item) {
        pointAt(item);
        press(FIRE);
    }

    /** Waits through the loading screen, its bar over the splash, until the splash stands alone. */
    static void loadToSplash() throws InterruptedException {
        until(BAR);
        assertTrue(shows(SPLASH));
        while (shows(BAR)) {
            run(0);
        }
    }

    /** From a reading's hint: the intro, the shuffle, then the grid after a key. */
    static void toGrid() throws InterruptedException {
        press(FIRE, FIRE);
        run(1500);
        press(FIRE);
        until(CELL);
    }
}
