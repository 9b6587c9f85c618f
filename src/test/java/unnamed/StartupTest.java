/*
 * Starts the MIDlet fresh and follows its startup: the logo (state 100), the sound prompt (1),
 * loading (98) after SOFT_RIGHT turns sound off, then the splash (0). On the splash no music
 * plays, and one KEY_5 opens the main menu with PLAY selected.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class StartupTest {
    @Test public void logoSoundPromptNoLoadingSplashThenOnePressOfFiveOpensMenu() {
        start();
        assertEquals("logo", 100, GameConfig.state);
        GameCanvas.frameDelayMs = 30;
        // More than 50 yellow pixels show the prompt is drawn, not just that the state changed.
        assertTrue(waitFor(() -> GameConfig.state == 1 && pixels(YELLOW) > 50, 10000));
        press(SOFT_RIGHT);
        assertFalse("sound off", AudioPlayer.soundEnabled);
        assertEquals("loading", 98, GameConfig.state);
        assertTrue(waitFor(() -> GameConfig.state == 0, 10000));
        // "PRESS {5 OR CENTER KEY} TO CONTINUE" blinks, in the yellow font (highlight white)
        assertTrue("splash text", waitFor(() -> pixels(YELLOW) > 100 && pixels(WHITE) > 50, 3000));
        assertNotEquals("no music", Player.STARTED, GameCanvas.soundPlayer.playerList[GameCanvas.soundSplash].getState());
        press(KEY_5);
        assertEquals("main menu", 6, GameConfig.state);
        assertEquals("PLAY selected", 1, selected());
    }
}
