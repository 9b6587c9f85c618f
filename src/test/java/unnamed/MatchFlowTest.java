/*
 * Plays quick matches on map 1 through key presses and checks what happens after a match ends and
 * what each pause-menu row does. Each test reads GameConfig.state (97 running, 9 paused, 10 win
 * screen, 11 lose screen, 6 main menu) and the message box text to follow the flow. restarted()
 * detects a reload by a new Level object and then dismisses the start message, so it must only be
 * called while a yes/no restart question is showing.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.Test;

/** The end of a match and the pause menu. */
public class MatchFlowTest {
    /**
     * Waits up to 30 s until the message box shows exactly this text, which also serves as the
     * failure label.
     */
    private static void ends(String text) { until(text, () -> text.equals(message())); }

    /** Yes to "restart?": the match loads again. */
    private static void restarted() {
        Level old = GameCanvas.level;
        press(SOFT_LEFT);
        // State 97 alone does not prove the reload is done; the new start message appearing does.
        until("reloaded", () -> GameConfig.state == 97 && message() != null);
        // A restart builds a new Level, so finding the same object means nothing was reloaded.
        assertNotSame(old, GameCanvas.level);
        go();
    }

    @Test public void bringingTheFlagHomeWins() {
        startMatch(1, 1, 1, 3, 1);
        Agent hero = hero();
        hero.locked = true;
        // The locked hero walks right until the level names it the flag carrier, then walks left
        // home; with FLAGS 1, one collected flag ends the match.
        holdUntil("takes the flag", RIGHT, () -> GameCanvas.level.flagCarrier() == hero);
        holdUntil("brings it home", LEFT, () -> GameCanvas.collectedCount == 1);
        ends("MISSION COMPLETE");
        press(FIRE);
        assertEquals("win screen", 10, GameConfig.state);
        assertEquals("flags", 1, GameCanvas.resultStats[0]);
        press(SOFT_RIGHT);
        until("BACK: main menu", () -> GameConfig.state == 6);
    }

    @Test public void losingAsksBeforeRestartOrMenu() {
        startMatch(1, 1, 1, 3, 1);
        hero().locked = true;
        ends("MISSION FAILED"); // the enemy took the flag to its base
        press(FIRE);
        assertEquals("lose screen", 11, GameConfig.state);
        // FIRE on the lose screen first asks about the main menu; after two SOFT_RIGHT presses the
        // restart question shows instead.
        press(FIRE);
        assertEquals("DO YOU WANT TO RETURN TO THE MAIN MENU?", message());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("no, then", "DO YOU WANT TO RESTART?", message());
        // Saying no to the restart question as well closes the box and leaves the lose screen (11)
        // up.
        press(SOFT_RIGHT);
        assertNull("no", message());
        assertEquals(11, GameConfig.state);
        // From the plain lose screen, SOFT_RIGHT brings the restart question back, and restarted()
        // answers yes.
        press(SOFT_RIGHT);
        restarted();
        assertEquals(0, GameCanvas.failedCount);
        Agent hero = hero();
        // With one life and no hit pause left, a single kill ends the match without any flag being
        // lost.
        frozen(() -> { hero.lives = 1; kill(hero); });
        ends("MISSION FAILED"); // no life left
        press(FIRE);
        assertEquals(11, GameConfig.state);
        press(FIRE);
        press(SOFT_LEFT);
        until("main menu", () -> GameConfig.state == 6);
    }

    @Test public void pauseMenuRowsDoWhatTheySay() {
        startMatch(1, 1, 3, 3, 1);
        press(SOFT_LEFT);
        assertEquals("paused", 9, GameConfig.state);
        // The enemy's x is sampled while paused; five frames later it must be unchanged.
        int ex = enemy().body.x;
        frames(5);
        assertEquals("stands still", ex, enemy().body.x);
        pauseRow(0);
        press(FIRE);
        assertEquals("CONTINUE", 97, GameConfig.state);
        until("runs again", () -> enemy().body.x != ex);

        press(SOFT_LEFT);
        pauseRow(2);
        // SOUND is toggled twice, so the test leaves the setting as it found it.
        boolean sound = AudioPlayer.soundEnabled;
        press(FIRE);
        assertEquals("SOUND toggles", !sound, AudioPlayer.soundEnabled);
        press(FIRE);
        assertEquals(sound, AudioPlayer.soundEnabled);
        pauseRow(3);
        press(FIRE);
        assertEquals("KEYS help", 1, scene().inputMode);
        press(SOFT_RIGHT);
        assertEquals("back", 0, scene().inputMode);
        pauseRow(1);
        press(FIRE);
        assertEquals("DO YOU WANT TO RESTART?", message());
        // No keeps the match paused on the RESTART row, so the next FIRE asks again and
        // restarted() says yes.
        press(SOFT_RIGHT);
        assertEquals("no", 9, GameConfig.state);
        press(FIRE);
        restarted();
        // The restarted match is running, so SOFT_LEFT pauses it again before row 4 is chosen.
        press(SOFT_LEFT);
        pauseRow(4);
        press(FIRE);
        assertEquals("DO YOU WANT TO RETURN TO THE MAIN MENU?", message());
        press(SOFT_LEFT);
        until("main menu", () -> GameConfig.state == 6);
    }
}
