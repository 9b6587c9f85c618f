/*
 * Plays the game's training mode from start to finish in the emulator. It picks the menu entry,
 * checks how the mode is set up, then presses the keys each instruction asks for and waits until
 * the mission index moves on. The helpers poll static fields of GameCanvas and GameConfig with
 * timeouts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** PLAY > TRAINING, played from its first instruction to its last with the keys the instructions name. */
public class TrainingTest {
    /**
     * Fails the test unless missionIndex equals mission within 5000 ms.
     */
    private static void reach(int mission) {
        assertTrue("mission " + mission, waitFor(() -> GameCanvas.missionIndex == mission, 5000));
    }

    /**
     * Holds the key pointing toward x and releases it within 6 pixels. From 80 toward 104 it holds
     * RIGHT until x is 99 to 109. A missed target only times out.
     */
    private static void walkTo(int x) {
        int key = GameCanvas.player.body.x < x ? RIGHT : LEFT;
        hold(key);
        waitFor(() -> Math.abs(GameCanvas.player.body.x - x) < 6, 5000);
        release(key);
        frames(2);
    }

    @Test
    public void everyInstructionAdvancesToTheFlag() {
        Play.toMainMenu();
        press(FIRE);
        Play.select(11);
        press(FIRE);
        assertTrue(waitFor(() -> GameConfig.state == 97, 20000));
        assertEquals(2, GameCanvas.gameMode);
        assertEquals(1, GameCanvas.player.kind);
        assertEquals(1, GameCanvas.enemies.length);
        press(FIRE);
        reach(2);
        hold(RIGHT);
        frames(14);
        release(RIGHT);
        reach(3);
        press(UP);
        reach(4);
        // Holds DOWN only when the player is above y 144.
        if (GameCanvas.player.body.y < 144) {
            hold(DOWN);
            frames(8);
            release(DOWN);
        }
        walkTo(104);
        press(DOWN);
        reach(5);
        assertEquals(1, GameCanvas.player.weapon.type);
        press(FIRE);
        reach(7);
        walkTo(120);
        hold(UP);
        frames(8);
        release(UP);
        assertTrue(waitFor(() -> GameCanvas.player.body.y == 112, 3000));
        hold(DOWN);
        frames(10);
        release(DOWN);
        reach(8);
        press(UP);
        press(UP);
        reach(9);
        walkTo(152);
        assertTrue(GameCanvas.player.selected);
        Play.holdUntil("the flag home", LEFT, () -> GameCanvas.collectedCount == 1);
        press(FIRE);
        assertTrue(waitFor(() -> GameConfig.state == 10, 3000));
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameConfig.state == 6, 20000));
    }
}
