package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

/** Shared test steps: start the MIDlet and reach the main menu; read the menu screen (GameScreen). */
final class Play {
    static final int KEY_5 = 53, YELLOW = 0xFFE040, BLUE = 0x9CD0FF, WHITE = 0xFFFFFF;

    private Play() {}

    /** Starts, answers yes (left soft key) to ENABLE SOUND? and presses 5 on the splash. */
    static void toMainMenu() {
        start();
        GameCanvas.frameDelayMs = 30;
        assertTrue("sound prompt", waitFor(() -> GameConfig.state == 1, 10000));
        press(SOFT_LEFT);
        assertTrue("splash", waitFor(() -> GameConfig.state == 0, 10000));
        press(KEY_5);
        assertEquals("main menu", 6, GameConfig.state);
    }

    /** A private field of the object (or a static one of its class). */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static GameScreen scene() { return (GameScreen) field(Default.MainMIDlet.instance.gamecanvas, "sceneRenderer"); }

    static int screenState() { return (Byte) field(scene(), "screenState"); }

    static MenuNode menu() { return scene().menu; }

    /** Presses DOWN until the menu entry with this id is selected. */
    static void select(int id) {
        for (int i = 0; i < 9 && menu().getSelected().id != id; i++) press(DOWN);
        assertEquals(id, menu().getSelected().id);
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
}
