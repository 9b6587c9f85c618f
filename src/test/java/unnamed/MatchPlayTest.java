/*
 * Plays DESERT 1 against one enemy using only keys and checks walking, jumping, the camera, the
 * thin platform, picking up a weapon and firing. The helpers hold keys, step single frames and
 * read the hero's body, energy and bullets between frames. Feet height 144 is the ground of this
 * map, and 112 is the top of the thin platform.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import java.util.Arrays;
import org.junit.Test;

/** A match on DESERT 1 played with the keys. */
public class MatchPlayTest {
    /**
     * Runs the keys, then tracks the smallest y (the highest point) frame by frame. It runs at
     * least 3 frames so the hero has left the ground, and stops once y is back at 144 or after 25
     * frames.
     */
    private static int jumpTop(Runnable keys) {
        keys.run();
        int top = hero().body.y;
        for (int i = 0; i < 25 && (i < 3 || hero().body.y < 144); i++) { frames(1); top = Math.min(top, hero().body.y); }
        assertEquals("landed", 144, hero().body.y);
        return top;
    }

    /**
     * Holds FIRE until any bullet of the weapon is in flight, then holds 4 more frames before
     * releasing.
     */
    private static void fire() {
        hold(FIRE);
        until("FIRE shoots", () -> Arrays.stream(hero().weapon.bullets).anyMatch(b -> b.inFlight));
        frames(4);
        release(FIRE);
    }

    @Test public void theHeroWalksJumpsDropsPicksUpAndFires() {
        startMatch(1, 1, 3, 3, 1);
        Agent hero = hero(), enemy = enemy();
        int x0 = hero.body.x, cam0 = GameCanvas.level.cameraX, ex0 = enemy.body.x;
        assertFalse("off screen: not in attack range", enemy.inAttackRange);
        int once = jumpTop(() -> press(UP));
        // Screen y grows downward, so a top below 114 means a jump of more than 30 px.
        assertTrue("UP jumps: " + once, once < 144 - 30);
        int twice = jumpTop(() -> { press(UP); frames(2); press(UP); });
        assertTrue("UP again in the air goes higher: " + twice, twice < once - 10);
        holdUntil("RIGHT walks", RIGHT, () -> hero.body.x >= 100);
        assertTrue("the camera follows", GameCanvas.level.cameraX > cam0 + 20);
        assertNotEquals("the enemy moves", ex0, enemy.body.x);
        int x1 = hero.body.x, cam1 = GameCanvas.level.cameraX;
        hold(LEFT);
        frames(3);
        release(LEFT);
        // Three frames of LEFT move the hero back, but no more than 4 px left of where it started.
        assertTrue("LEFT walks back", hero.body.x < x1 && hero.body.x >= x0 - 4);
        assertTrue("the camera follows back", GameCanvas.level.cameraX < cam1);

        // Walks back to x 100, under the thin platform.
        holdUntil("under the thin platform", RIGHT, () -> hero.body.x >= 100);
        press(UP);
        until("lands on the thin platform", () -> hero.body.y == 112 && hero.verticalSpeed == 0);
        frames(3);
        assertEquals("it holds", 112, hero.body.y);
        fire();
        assertEquals("the pistol uses no energy", 120, hero.energy);
        hold(DOWN);
        // On a thin platform, holding DOWN drops the hero through to the ground at 144.
        until("holding DOWN drops through", () -> hero.body.y == 144);
        release(DOWN);
        frames(1);
        // Standing next to the weapon on the ground, DOWN swaps the pistol for weapon type 1.
        assertEquals("DOWN next to the weapon picks it up", 1, hero.weapon.type);
        assertEquals(120, hero.energy);
        fire();
        assertTrue("weapon 1 uses energy: " + hero.energy, hero.energy < 120);
    }
}
