package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.lang.reflect.Field;

/** Steps of the campaign tests: reach the menu, play (win/lose) a match, read the menu screen. */
final class CampaignSteps {
    private CampaignSteps() {}

    /** Starts (records in memory, or in files in dir), sound on, splash: main menu with PLAY selected. */
    static void toMenu(File dir) {
        start(dir);
        GameCanvas.frameDelayMs = 30;
        await(1);
        press(FIRE);
        await(0);
        press(FIRE);
        await(6);
    }

    static void await(int state) {
        assertTrue("state " + state + ", now " + GameConfig.state, waitFor(() -> GameConfig.state == state, 30000));
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static GameScreen scene() { return (GameScreen) field(Default.MainMIDlet.instance.gamecanvas, "sceneRenderer"); }

    static int screenState() { frames(2); return (Byte) field(scene(), "screenState"); }

    static int selected() { return scene().menu.getSelected().id; }

    /** DOWN until the menu entry with this id is selected. */
    static void select(int id) {
        for (int i = 0; i < 9 && selected() != id; i++) press(DOWN);
        assertEquals(id, selected());
    }

    static String message() { frames(2); return (String) field(GameCanvas.class, "messageText"); }

    /** The match runs: dismiss "WORLD N ! START MISSION" with FIRE. */
    static void startMatch() {
        await(97);
        assertTrue(waitFor(() -> message() != null, 5000));
        assertTrue(message().endsWith("START MISSION"));
        press(FIRE);
        assertNull(message());
    }

    /** Ends the running match: result message, FIRE, win (10) or lose (11) screen. */
    static void endMatch(boolean win) {
        // Stands in for really playing: the player's side (or the enemies) brought all flags home.
        if (win) GameCanvas.collectedCount = GameConfig.levelCount; else GameCanvas.failedCount = GameConfig.levelCount;
        String text = win ? "MISSION COMPLETE" : "MISSION FAILED";
        assertTrue(waitFor(() -> text.equals(message()), 5000));
        press(FIRE);
        await(win ? 10 : 11);
    }

    /** At the root menu: whether QUICK GAME's character select takes character n (not locked). Back to PLAY. */
    static boolean characterTaken(int n) {
        press(UP);
        press(FIRE);
        assertEquals("character select", 1, screenState());
        tap(RIGHT, n - 1);
        assertEquals(n, GameScreen.levelNumber);
        press(FIRE);
        boolean taken = screenState() == 2;
        tap(SOFT_RIGHT, taken ? 2 : 1);
        assertEquals(0, screenState());
        assertEquals(1, selected());
        return taken;
    }
}
