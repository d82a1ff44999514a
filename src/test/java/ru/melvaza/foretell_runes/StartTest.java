/*
 * Starts the game on its own and checks that the splash still stands alone 1.5 seconds after
 * loading, then the menu cursor appears.
 */
package ru.melvaza.foretell_runes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.melvaza.foretell_runes.Phone.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingThenSplashThenMenuAfterTwoSeconds() throws Exception {
        start();
        loadToSplash();
        run(1500);
        assertTrue(shows(SPLASH));
        assertFalse(shows(CURSOR));
        until(CURSOR);
    }
}
