package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Steps shared by the Match* tests. */
final class MatchSupport {
    /** Starts the MIDlet (once per JVM), or leaves a match: the root of the main menu. */
    static void toMainMenu() {
        if (midlet() == null) {
            start();
            GameCanvas.frameDelayMs = 30;
            until("sound prompt", () -> GameConfig.state == 1);
            press(FIRE);
            until("splash", () -> GameConfig.state == 0);
            press(FIRE);
        } else if (GameConfig.state == 97) {
            press(SOFT_LEFT);
            pauseRow(4);
            press(FIRE);
            press(SOFT_LEFT);
        }
        until("main menu", () -> GameConfig.state == 6);
        for (int i = 0; i < 4 && (screenState() != 0 || scene().menu.parent != null); i++) press(SOFT_RIGHT);
    }

    static void toCharacterSelect() {
        toMainMenu();
        press(UP);
        press(FIRE);
        assertEquals("character select", 1, screenState());
    }

    /** FIRE on the settings screen: the match loads, its start message shows. */
    static void startFromSettings() {
        assertEquals(3, screenState());
        press(FIRE);
        until("match", () -> GameConfig.state == 97);
        assertTrue(message(), message().endsWith(" ! START MISSION"));
    }

    /** FIRE dismisses the start message. */
    static void go() {
        press(FIRE);
        assertNull(message());
    }

    static void startMatch(int character, int map, int flags, int lives, int enemies) {
        toCharacterSelect();
        GameScreen.levelNumber = (byte) character;
        press(FIRE);
        GameScreen.worldNumber = (byte) map;
        press(FIRE);
        GameScreen.firstValue = (byte) flags;
        GameScreen.secondValue = (byte) lives;
        GameScreen.thirdValue = (byte) enemies;
        startFromSettings();
        go();
    }

    /** Selects a pause menu row by id (0 CONTINUE .. 5 QUIT); UP/DOWN do not wrap. */
    static void pauseRow(int id) {
        until("pause menu", () -> scene().pauseMenu != null);
        MenuNode m = scene().pauseMenu;
        for (int i = 0; i < 8 && m.getSelected().id != id; i++) press(m.getSelected().id < id ? DOWN : UP);
        assertEquals(id, m.getSelected().id);
    }

    /** Runs r in the pause menu, where the match stands still (no race with the game thread). */
    static void frozen(Runnable r) {
        for (int i = 0; i < 2 && GameConfig.state == 97; i++) press(SOFT_LEFT); // a message can take a key
        assertEquals("paused", 9, GameConfig.state);
        r.run();
        pauseRow(0);
        for (int i = 0; i < 2 && GameConfig.state == 9; i++) press(FIRE);
        assertEquals("continued", 97, GameConfig.state);
    }

    /** takeDamage with no shield and no hit pause left: dies at once. */
    static void kill(Agent a) {
        try { f(Agent.class, "hitTimer").setByte(a, (byte) 0); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        a.shieldTimer = 0;
        a.takeDamage(10000);
        assertEquals("dying", 1, a.mode);
    }

    static void until(String what, BooleanSupplier cond) { assertTrue(what, waitFor(cond, 20000)); }

    static void holdUntil(String what, int key, BooleanSupplier cond) {
        hold(key);
        until(what, cond);
        release(key);
        frames(1);
    }

    static Agent hero() { return GameCanvas.player; }

    static Agent enemy() { return GameCanvas.enemies[1]; }

    static String message() { return (String) get(GameCanvas.class, null, "messageText"); }

    static GameScreen scene() { return (GameScreen) get(GameCanvas.class, Default.MainMIDlet.instance.gamecanvas, "sceneRenderer"); }

    static byte screenState() { return (byte) get(GameScreen.class, scene(), "screenState"); }

    static Object get(Class<?> c, Object owner, String name) {
        try { return f(c, name).get(owner); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    private static Field f(Class<?> c, String name) {
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (NoSuchFieldException e) { throw new AssertionError(e); }
    }
}
