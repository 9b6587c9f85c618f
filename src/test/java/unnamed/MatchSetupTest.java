/*
 * Walks QUICK GAME's setup screens with key presses and then checks that the loaded match uses the
 * choices. The screens are character select, map select and settings, and screenState reports
 * which one is shown (1, 2, 3; 0 is the main menu). Every test begins on character select. The
 * chosen values live in static fields of GameScreen and GameConfig, so the settings test puts
 * unlockedGate back in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** QUICK GAME: character select, map select and settings, and what they change in the match. */
public class MatchSetupTest {
    @Before public void characterSelect() { toCharacterSelect(); }

    /**
     * characterNumber counts from 1, hence the - 1.
     */
    private static String name() { return Strings.characterNames[GameScreen.characterNumber - 1]; }

    /**
     * A 128 x 60 block of screen pixels from y 40; equal arrays mean the same picture.
     */
    private static int[] portrait() { return screen().getRGB(0, 40, 128, 60, null, 0, 128); } // the picture

    @Test public void characterSelectCyclesLocksAndGoesBack() {
        int[] jack = portrait();
        String[] seen = new String[8];
        for (int i = 0; i < 8; i++) { press(RIGHT); seen[i] = name(); }
        // Starting from JACK, six presses come back around to JACK.
        assertArrayEquals("RIGHT wraps 6 -> 1", new String[] {"ROXY", "TANK", "DASH", "BRUTE", "ACE", "JACK", "ROXY", "TANK"}, seen);
        int[] tank = portrait();
        press(LEFT);
        assertEquals("ROXY", name());
        // ROXY shows the same picture as TANK, so both show the lock image, which differs from
        // JACK's portrait.
        assertArrayEquals("lock image", tank, portrait());
        assertFalse(Arrays.equals(jack, tank));
        press(FIRE);
        assertEquals("a locked character cannot be taken", 1, screenState());
        press(LEFT);
        press(LEFT);
        assertEquals("LEFT wraps 1 -> 6", "ACE", name());
        press(SOFT_RIGHT);
        assertEquals("back to the main menu", 0, screenState());
    }

    @Test public void mapSelectCyclesGoesBackAndLoadsTheChosenMap() {
        press(FIRE);
        assertEquals("map select", 2, screenState());
        press(LEFT);
        assertEquals("LEFT wraps 1 -> 12", 12, GameScreen.worldNumber);
        press(RIGHT);
        assertEquals("RIGHT wraps 12 -> 1", 1, GameScreen.worldNumber);
        // Four RIGHT presses from map 1 choose map 5, and the choice survives going back to
        // character select and forward again.
        for (int i = 0; i < 4; i++) press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals("back to character select", 1, screenState());
        press(FIRE);
        assertEquals(5, GameScreen.worldNumber);
        press(FIRE);
        startFromSettings();
        assertEquals("JUNGLE 2 ! START MISSION", message());
        assertEquals("the flag stand of level/5.txt", 200, GameCanvas.level.flag().x);
        go();
        Agent enemy = enemy();
        int[] leap = { -1 };
        frozen(() -> { // the AI's first leap, measured under the map's block ".#####", ends
            enemy.body.x = 56; enemy.body.y = 144; enemy.verticalSpeed = 0; enemy.shortJumpDist = 0;
            // measureLeap runs on a daemon thread that is joined for at most 5 s, so a measurement
            // that never returns cannot hang the test; leap then stays -1.
            Thread t = new Thread(() -> leap[0] = enemy.measureLeap(1));
            t.setDaemon(true);
            t.start();
            try { t.join(5000); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        assertEquals("up to the block, 21 px over the head", 12, leap[0]);
    }

    @Test public void settingsRowsWrapAndTakeEffect() {
        // unlockedGate 3 makes TANK (character 3) selectable; setting it back to 1 keeps the later
        // tests' characters locked.
        GameConfig.unlockedGate = 3;
        try {
            press(RIGHT);
            press(RIGHT);
            press(FIRE);
            assertEquals("TANK, unlocked, is taken", 2, screenState());
        } finally { GameConfig.unlockedGate = 1; }
        press(FIRE);
        // focusRow is private, so it is read by reflection. Rows 1 to 3 are FLAGS, LIVES and
        // ENEMIES, and UP and DOWN wrap between 1 and 3.
        assertEquals(1, (byte) field(scene(), "focusRow"));
        press(UP);
        assertEquals("UP wraps 1 -> 3", 3, (byte) field(scene(), "focusRow"));
        press(DOWN);
        assertEquals("DOWN wraps 3 -> 1", 1, (byte) field(scene(), "focusRow"));
        press(LEFT);
        // FLAGS and LIVES wrap within 1..9, and ENEMIES within 1..3.
        assertEquals("FLAGS 1 -> 9", 9, GameScreen.flagsSetting);
        press(RIGHT);
        press(RIGHT);
        assertEquals("FLAGS 9 -> 1 -> 2", 2, GameScreen.flagsSetting);
        press(DOWN);
        press(LEFT);
        press(LEFT);
        assertEquals("LIVES 1 -> 9 -> 8", 8, GameScreen.livesSetting);
        press(DOWN);
        press(LEFT);
        assertEquals("ENEMIES 1 -> 3", 3, GameScreen.enemiesSetting);
        press(RIGHT);
        press(RIGHT);
        assertEquals("ENEMIES 3 -> 1 -> 2", 2, GameScreen.enemiesSetting);
        startFromSettings();
        assertEquals("FLAGS", 2, GameConfig.flagsToWin);
        // The enemies array is one longer than the ENEMIES setting, and every entry gets the LIVES
        // setting.
        assertEquals("1 + ENEMIES", 3, GameCanvas.enemies.length);
        for (Agent a : GameCanvas.enemies) assertEquals("LIVES", 8, a.lives);
        // Kind 3 is TANK, the character taken above.
        assertEquals("the chosen character", 3, GameCanvas.player.kind);
        go();
    }
}
