/*
 * Plays one run of the game through Phone's key presses and screen reads. NAME_ASCENDING makes
 * test1 to test6 run in their numbered order, and each test starts on the screen the one before it
 * left, mostly the menu, so a failure can leave later tests on the wrong screen. test6 closes the
 * MIDlet and must stay last.
 */
package ru.melvaza.foretell_runes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.melvaza.foretell_runes.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Plays the game through one start, job by job, in the order a player goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void test1StartShowsMenuAfterAKey() throws InterruptedException {
        loadToSplash();
        assertFalse(shows(CURSOR));
        press('1');
        assertTrue(shows(CURSOR));
        assertFalse(shows(SPLASH));
    }

    @Test
    public void test2MenuCursorWrapsBothWays() throws InterruptedException {
        // Rows of the first cursor pixel: UP from the first item wraps to the last and DOWN comes
        // back; with four items the last sits three steps below the first, so first 40 and second
        // 52 give last 76.
        int first = at(CURSOR)[1];
        press(UP);
        int last = at(CURSOR)[1];
        press(DOWN);
        assertEquals(first, at(CURSOR)[1]);
        press(DOWN);
        int second = at(CURSOR)[1];
        assertEquals(first + 3 * (second - first), last);
        // Puts the cursor back on the first item for the next test.
        press(UP);
    }

    @Test
    public void test3HelpScrollsToItsLastPageThenFireReturnsToMenu() throws InterruptedException {
        choose(2);
        assertTrue(shows(INK) && shows(ARROWS));
        int[] page = pixels();
        press(DOWN);
        int[] scrolled = pixels();
        assertFalse(Arrays.equals(page, scrolled));
        int presses = 0;
        do {
            page = scrolled;
            press(DOWN);
            scrolled = pixels();
            presses++;
        } while (!Arrays.equals(page, scrolled) && presses < 50);
        assertTrue("help never stopped scrolling", presses < 50);
        press(FIRE);
        assertTrue(shows(CURSOR));
    }

    @Test
    public void test4OneRuneReadingEndsWithARuneAndItsText() throws InterruptedException {
        choose(0);
        assertTrue(shows(INK));
        toGrid();
        int[] home = at(SELECTOR);
        // UP then LEFT from the home cell wraps to the opposite corner, so its first pixel lies
        // further right and lower; the digits '8' and '6' must undo both moves.
        press(UP, LEFT);
        int[] corner = at(SELECTOR);
        assertTrue(corner[0] > home[0] && corner[1] > home[1]);
        press('8', '6');
        assertArrayEquals(home, at(SELECTOR));
        press(FIRE);
        assertTrue(shows(FACE_DOWN) && shows(INK));
        assertFalse(shows(SHEETS));
        until(SHEETS);
        assertTrue(shows(INK));
        press(FIRE);
        assertTrue(shows(CURSOR));
    }

    @Test
    public void test5ThreeRunesTakeThreeCellsThenShowThreeRunes() throws InterruptedException {
        choose(1);
        toGrid();
        // The second FIRE lands on an already taken cell and must not take it again, which the
        // absence of INK shows.
        press(FIRE, FIRE, RIGHT, FIRE);
        assertFalse("a taken cell was taken again", shows(INK));
        int oneCell = count(FACE_DOWN);
        press(DOWN, FIRE);
        assertEquals(3 * oneCell, count(FACE_DOWN));
        until(SHEETS);
        for (int rune = 0; rune < 3; rune++) {
            assertTrue(shows(SHEETS) && shows(INK));
            assertFalse(shows(CURSOR));
            press(FIRE);
        }
        assertTrue(shows(CURSOR));
    }

    @Test
    public void test6ExitEndsTheMidlet() throws InterruptedException {
        pointAt(3);
        assertSame(RunesMidlet.instance, MIDletBridge.getCurrentMIDlet());
        // key() rather than press(), since press waits for frames a closed MIDlet need not paint;
        // the sleep gives the emulator time to end it.
        key(FIRE);
        Thread.sleep(500);
        assertNotSame(RunesMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
