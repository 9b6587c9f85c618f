package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** NEW GAME without and over a saved game, and losing a level (one game, in-memory records, tests in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignNewGameTest {
    @BeforeClass public static void menu() { toMainMenu(); }

    @Test public void t1NewGameWithoutSave() {
        press(FIRE); // PLAY
        assertNull("no CONTINUE", scene().menu.findChild(10));
        assertEquals(9, selected());
        press(FIRE); // NEW GAME
        assertNull("no question", message());
        assertEquals("character select", 1, screenState());
        press(FIRE);
        assertEquals("name entry", 9, screenState());
        press(UP);
        assertEquals(1, GameScreen.nameLetters[0]); // "B"
        press(FIRE);
        assertTrue("loading", waitFor(() -> GameConfig.state == 98, 5000));
        assertEquals(1, GameConfig.levelNumber);
        assertEquals("DESERT 1", Strings.worldNames[(GameConfig.levelNumber - 1) / 3] + " " + GameConfig.levelNumber);
        startMatch();
    }

    @Test public void t2LosingReplaysOrLeaves() {
        endMatch(false);
        press(SOFT_RIGHT); // RETRY
        assertEquals("DO YOU WANT TO RESTART?", message());
        press(SOFT_LEFT);
        until(98);
        assertEquals(1, GameConfig.levelNumber);
        startMatch();
        endMatch(false);
        press(SOFT_LEFT); // MENU
        assertEquals("DO YOU WANT TO RETURN TO THE MAIN MENU?", message());
        press(SOFT_LEFT);
        until(6);
        assertEquals(1, selected());
    }

    @Test public void t3NewGameOverSave() {
        GameConfig.levelNumber = 4;
        GameCanvas.totalScore = 300;
        new SaveData().writeProgress();
        press(FIRE); // PLAY
        press(FIRE); // NEW GAME
        assertEquals("DO YOU WANT TO DELETE YOUR SAVED GAME?", message());
        press(SOFT_RIGHT); // no
        assertNull(message());
        assertTrue("save kept", new SaveData().hasSavedGame());
        assertEquals(0, screenState());
        press(FIRE);
        assertNotNull(message());
        press(SOFT_LEFT); // yes
        assertNull(message());
        assertFalse("save wiped", new SaveData().hasSavedGame());
        assertEquals(1, GameConfig.levelNumber);
        assertEquals(0, GameCanvas.totalScore);
        assertEquals("character select", 1, screenState());
    }
}
