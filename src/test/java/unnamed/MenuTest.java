/*
 * Checks the main menu's screens: moving around and wrapping, the PLAY submenu, the scrolling help
 * and keys texts, the high-score table, pausing when the canvas is hidden, and the menu music. The
 * menu is reached once for the class. Each test goes back to the root with SOFT_RIGHT or KEY_5, so
 * the next one can start there. Menu entries are identified by numeric id, and select() presses
 * DOWN until the wanted id is selected.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main-menu screens; every test starts and ends on the root menu. */
public class MenuTest {
    @BeforeClass public static void mainMenu() { toMainMenu(); }

    @Test public void upDownWrapPlaySubmenuAndBack() {
        select(0);
        int[] ids = new int[8];
        for (int i = 0; i < 8; i++) { press(DOWN); ids[i] = selected(); }
        // From id 0, eight DOWN presses visit all eight root entries and wrap back to 0.
        assertArrayEquals("order, DOWN wraps to the top", new int[] {1, 18, 5, 4, 8, 6, 7, 0}, ids);
        press(UP);
        assertEquals("UP wraps to QUIT", 7, selected());

        select(1);
        press(KEY_5);
        assertEquals("PLAY submenu", 1, menu().id);
        // Without a saved game, the submenu holds only the entries with ids 9 and 11.
        assertEquals("no CONTINUE without a saved game", 2, menu().childCount());
        assertEquals(9, menu().getChild(0).id);
        assertEquals(11, menu().getChild(1).id);
        press(SOFT_RIGHT);
        assertEquals("back to the root", -1, menu().id);
    }

    @Test public void helpAndKeysScrollShowArrowsAndGoBack() {
        for (String box : new String[] {"helpTextBox", "keysHelpBox"}) {
            // Help is under menu id 6 and keys under id 4.
            select(box.startsWith("help") ? 6 : 4);
            press(KEY_5);
            MenuFlags text = (MenuFlags) field(scene(), box);
            assertTrue(box, text.atTop && !text.atEnd);
            // The arrows are checked through one pixel each: (64, 20) for up and (64, 139) for
            // down.
            assertFalse("no up arrow at the top", white(64, 20));
            assertTrue("down arrow", white(64, 139));
            press(DOWN);
            assertEquals("DOWN scrolls", 1, text.scroll);
            // Presses DOWN (at most 40 times) until atEnd; one more press must not scroll further.
            for (int i = 0; i < 40 && !text.atEnd; i++) press(DOWN);
            int end = text.scroll;
            press(DOWN);
            assertEquals("stops at the end", end, text.scroll);
            assertTrue("up arrow", white(64, 20));
            assertFalse("no down arrow at the end", white(64, 139));
            press(UP);
            assertEquals("UP scrolls back", end - 1, text.scroll);
            assertFalse(text.atEnd);
            press(SOFT_RIGHT);
            assertEquals("back to the menu", 0, screenState());
        }
    }

    @Test public void highScoresShowTheDefaultTable() {
        select(18);
        press(KEY_5);
        assertEquals(8, screenState());
        String[][] rows = {{"ACE", "1000"}, {"BOB", "800"}, {"CAT", "600"}, {"DAN", "400"}, {"EVE", "200"}};
        assertArrayEquals(rows, SaveData.scoreRows);
        assertTrue("the table is drawn (the menu has ~330 such pixels)", pixels(BLUE) > 500);
        press(SOFT_RIGHT);
        assertEquals(0, screenState());
    }

    @Test public void hidingTheCanvasPausesAndFiveResumes() {
        Displayable canvas = current();
        Player music = GameCanvas.soundPlayer.playerList[GameCanvas.soundSplash];
        // Showing another Displayable hides the canvas, which should switch the game to its pause
        // state, 101.
        Display.getDisplay(midlet()).setCurrent(new Form("x"));
        sync();
        assertTrue("hideNotify: PAUSE", waitFor(() -> GameConfig.state == 101, 3000));
        assertNotEquals("music stops", Player.STARTED, music.getState());
        Display.getDisplay(midlet()).setCurrent(canvas);
        sync();
        // More than 20 yellow pixels in the top 16 rows show the PAUSE title.
        assertTrue("PAUSE title", waitFor(() -> canvas.isShown() && pixels(YELLOW, 0, 16) > 20, 3000));
        press(KEY_5);
        assertTrue("resumes the menu", waitFor(() -> GameConfig.state == 6, 3000));
        assertTrue("music again", waitFor(() -> music.getState() == Player.STARTED, 3000));
    }

    @Test public void menuMusicPlaysWhenSoundIsOnAndStopsWhenSwitchedOff() {
        Player music = GameCanvas.soundPlayer.playerList[GameCanvas.soundSplash];
        assertTrue(waitFor(() -> music.getState() == Player.STARTED, 3000));
        // currentIndex shows the splash music is the current track.
        assertEquals(GameCanvas.soundSplash, GameCanvas.soundPlayer.currentIndex);
        // Entry 5 toggles the sound: the first KEY_5 stops the music and the second starts it
        // again.
        select(5);
        press(KEY_5);
        assertNotEquals("stopped", Player.STARTED, music.getState());
        press(KEY_5);
        assertEquals("plays again", Player.STARTED, music.getState());
    }
}
