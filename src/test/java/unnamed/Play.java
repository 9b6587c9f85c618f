package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared test steps: reach the main menu, read the game's screens, play (start, pause, end) a match. */
final class Play {
    /**
     * 53 is the key code of the '5' key; the colours are 24-bit RGB, compared after the alpha byte
     * is masked off.
     */
    static final int KEY_5 = 53, YELLOW = 0xFFE040, BLUE = 0x9CD0FF, WHITE = 0xFFFFFF;

    private Play() {}

    /** Starts (in-memory records) or leaves a running match: the root of the main menu, PLAY selected. */
    static void toMainMenu() { toMainMenu(null); }

    /** As toMainMenu(); a first start keeps the records in files in dir (null: in memory). Sound on. */
    static void toMainMenu(File dir) {
        // Only the first call starts the MIDlet; the frame delay is set right after start, before
        // the sound prompt is awaited.
        if (midlet() == null) {
            start(dir);
            GameCanvas.frameDelayMs = 30;
            until("sound prompt", () -> GameConfig.state == 1);
            // FIRE answers the sound prompt with sound on; SOFT_RIGHT would turn it off.
            press(FIRE);
            until("splash", () -> GameConfig.state == 0);
            press(FIRE);
        } else if (GameConfig.state == 97) {
            press(SOFT_LEFT);
            pauseRow(4);
            press(FIRE);
            press(SOFT_LEFT);
        }
        until(6);
        // At most four backs: out of nested screens and submenus until screen 0 at a menu with no
        // parent.
        for (int i = 0; i < 4 && (screenState() != 0 || menu().parent != null); i++) press(SOFT_RIGHT);
    }

    /** From the main menu: QUICK GAME, its character select. */
    static void toCharacterSelect() {
        toMainMenu();
        // UP from PLAY (id 1) reaches entry 0, QUICK GAME.
        press(UP);
        press(FIRE);
        assertEquals("character select", 1, screenState());
    }

    /** Waits (up to 30 s) until cond holds. */
    static void until(String what, BooleanSupplier cond) {
        boolean ok = waitFor(cond, 30000);
        // The failure message names the game state reached, to show where it got stuck.
        assertTrue(what + " (state " + GameConfig.state + ")", ok);
    }

    /** Waits until GameConfig.state is this one. */
    static void until(int state) { until("state " + state, () -> GameConfig.state == state); }

    /** Holds key down until cond holds. */
    static void holdUntil(String what, int key, BooleanSupplier cond) {
        hold(key);
        until(what, cond);
        release(key);
        // One frame after the release lets the game see the key go up before the next step.
        frames(1);
    }

    /** A private field of owner, or a static one of the class owner. */
    static Object field(Object owner, String name) {
        try {
            // A Class argument reads a static field; Field.get ignores its object argument for
            // static fields.
            return access(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    private static Field access(Class<?> c, String name) {
        // getDeclaredField finds only fields declared by that exact class, not inherited ones.
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (NoSuchFieldException e) { throw new AssertionError(e); }
    }

    static GameScreen scene() { return (GameScreen) field(Default.MainMIDlet.instance.gamecanvas, "sceneRenderer"); }

    /** The menu screen shown (0 menu, 1 character select, 2 map select, 3 settings ..), after 2 frames. */
    static int screenState() { frames(2); return (Byte) field(scene(), "screenState"); }

    /** The message box text (null: none); read at once, as the start message goes after 30 frames. */
    static String message() { return (String) field(GameCanvas.class, "messageText"); }

    static MenuNode menu() { return scene().menu; }

    static int selected() { return menu().getSelected().id; }

    /** Presses DOWN until the menu entry with this id is selected. */
    static void select(int id) {
        // Nine presses cover a full cycle of the eight root entries.
        for (int i = 0; i < 9 && selected() != id; i++) press(DOWN);
        assertEquals(id, selected());
    }

    /** How many pixels of the screen have this colour. */
    static int pixels(int rgb) { return pixels(rgb, 0, height); }

    /** How many pixels of the rows fromY until toY have this colour. */
    static int pixels(int rgb, int fromY, int toY) {
        BufferedImage s = screen();
        int n = 0;
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < s.getWidth(); x++) if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    static boolean white(int x, int y) { return (screen().getRGB(x, y) & 0xFFFFFF) == WHITE; }

    /** At the root menu: whether QUICK GAME's character select takes character n (not locked). Back to PLAY. */
    static boolean characterTaken(int n) {
        toCharacterSelect();
        // From character 1, n - 1 RIGHT presses reach character n.
        tap(RIGHT, n - 1);
        assertEquals(n, GameScreen.characterNumber);
        press(FIRE);
        boolean taken = screenState() == 2;
        // A taken character reached map select, which needs one more back than character select.
        tap(SOFT_RIGHT, taken ? 2 : 1);
        assertEquals(0, screenState());
        assertEquals(1, selected());
        return taken;
    }

    /** A quick game from the main menu with these settings, started. */
    static void startMatch(int character, int map, int flags, int lives, int enemies) {
        toCharacterSelect();
        // The settings are written directly instead of being tapped in; each FIRE carries them on,
        // so values must be in the screens' ranges.
        GameScreen.characterNumber = (byte) character;
        press(FIRE);
        GameScreen.worldNumber = (byte) map;
        press(FIRE);
        GameScreen.flagsSetting = (byte) flags;
        GameScreen.livesSetting = (byte) lives;
        GameScreen.enemiesSetting = (byte) enemies;
        startFromSettings();
        go();
    }

    /** FIRE on the settings screen: the match loads. */
    static void startFromSettings() {
        assertEquals(3, screenState());
        press(FIRE);
        loaded();
    }

    /** The match runs, its start message "WORLD N ! START MISSION" shows. */
    static void loaded() {
        // State 97 comes before the start message, so both are awaited in turn.
        until(97);
        until("start message", () -> message() != null);
        String m = message();
        assertTrue(m, m != null && m.endsWith(" ! START MISSION"));
    }

    /** FIRE dismisses the start message. */
    static void go() {
        press(FIRE);
        assertNull(message());
    }

    /** A campaign level loads and starts. */
    static void startMatch() {
        loaded();
        go();
    }

    /** Ends the running match: result message, FIRE, win (10) or lose (11) screen. */
    static void endMatch(boolean win) {
        // Stands in for really playing: the player's side (or the enemies) brought all flags home.
        if (win) GameCanvas.collectedCount = GameConfig.flagsToWin; else GameCanvas.failedCount = GameConfig.flagsToWin;
        result(win);
    }

    /** Wins the running match with the keys: the hero walks to the flag, or after its carrier, and carries it home. */
    static void playToWin() {
        Level l = GameCanvas.level;
        // At most 500 steps of 4 frames each; a match not won by then fails in result().
        for (int i = 0; i < 500 && GameCanvas.collectedCount < GameConfig.flagsToWin; i++) {
            assertTrue("the enemies won", GameCanvas.failedCount < GameConfig.flagsToWin);
            // While the hero carries the flag it heads for spawn A's start, otherwise for the flag
            // or its carrier.
            int x = l.flagCarrier() == hero() ? l.spawns[l.spawnIndexA].start.x : l.flag().x;
            int key = hero().body.x < x ? RIGHT : LEFT;
            hold(key);
            frames(4);
            release(key);
        }
        result(true);
    }

    /** The match's result message, FIRE, win (10) or lose (11) screen. */
    private static void result(boolean win) {
        String text = win ? "MISSION COMPLETE" : "MISSION FAILED";
        // The result message is awaited, since it appears only once the game thread has seen the
        // counts.
        until(text, () -> text.equals(message()));
        press(FIRE);
        until(win ? 10 : 11);
    }

    /** Selects a pause menu row by id (0 CONTINUE .. 5 QUIT); UP/DOWN do not wrap. */
    static void pauseRow(int id) {
        // pauseMenu stays null until the pause menu is built, a frame or more after the key.
        until("pause menu", () -> scene().pauseMenu != null);
        MenuNode m = scene().pauseMenu;
        // Rows do not wrap, so the direction follows the ids; eight presses span all six rows.
        for (int i = 0; i < 8 && m.getSelected().id != id; i++) press(m.getSelected().id < id ? DOWN : UP);
        assertEquals(id, m.getSelected().id);
    }

    /** Runs r in the pause menu, where the match stands still (no race with the game thread). */
    static void frozen(Runnable r) {
        // Up to two presses, since a message on screen can take the first key.
        for (int i = 0; i < 2 && GameConfig.state == 97; i++) press(SOFT_LEFT); // a message can take a key
        assertEquals("paused", 9, GameConfig.state);
        r.run();
        pauseRow(0);
        // Up to two presses for the same reason as when pausing.
        for (int i = 0; i < 2 && GameConfig.state == 9; i++) press(FIRE);
        assertEquals("continued", 97, GameConfig.state);
    }

    /** takeDamage with no shield and no hit pause left: dies at once. */
    static void kill(Agent a) {
        // hitTimer is private; clearing it makes the damage apply at once.
        try { access(Agent.class, "hitTimer").setByte(a, (byte) 0); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        a.shieldTimer = 0;
        a.takeDamage(10000);
        assertEquals("dying", 1, a.mode);
    }

    static Agent hero() { return GameCanvas.player; }

    static Agent enemy() { return GameCanvas.enemies[1]; }
}
