/*
 * Checks the rules of one match on DESERT 1, started once for the whole class: collision probes,
 * the ramp, bullets, death and respawn, carrying the flag and the moving platform. Tests move
 * agents or launch bullets inside frozen(), that is while paused, so the game thread cannot run
 * between the changes. They then let the match run and poll for the outcome. Before each test the
 * hero is locked again and the enemy's flag count is reset, so with FLAGS 9 the enemy's captures
 * never end the shared match.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of a running match on DESERT 1 (FLAGS 9, LIVES 9, 1 enemy); the hero is invincible (locked). */
public class MatchRulesTest {
    @BeforeClass public static void match() { startMatch(1, 1, 9, 9, 1); }

    @Before public void lockHero() {
        hero().locked = true;
        GameCanvas.failedCount = 0; // the enemy keeps scoring flags
    }

    /**
     * Vertical speed is zeroed as well, so a fall does not carry on from the old speed.
     */
    private static void put(Agent a, int x, int y) { a.body.x = x; a.body.y = y; a.verticalSpeed = 0; }

    /** Feet height at x around the ramp "([###])" at x 304..415 */
    private static int ground(int x) {
        // The left slope rises 1 px per 2 px from x 304, and the right slope falls toward 416; the
        // rise is capped at 16. Examples: x 320 gives 144 - 8 = 136, x 336 to 384 gives 128, and x
        // 400 gives 136.
        return x < 304 || x >= 416 ? 144 : 144 - Math.min(16, (x < 360 ? x - 304 : 416 - x) / 2);
    }

    @Test public void wallsStopThinPlatformsPassAndHold() {
        Level l = GameCanvas.level;
        // The probes return 0 where the way is free and 16 against a wall or the map's end. A thin
        // platform blocks nothing sideways, from below or to shots, yet holds an agent that lands
        // on it from above.
        assertEquals("free", 0, l.probeRight(68, 144, 5, 5));
        assertEquals("### is a wall", 16, l.probeRight(330, 144, 5, 5));
        assertEquals("the map's end", 16, l.probeRight(632, 144, 5, 5));
        assertEquals("thin platforms: free sideways", 0, l.probeRight(76, 124, 5, 5));
        assertTrue("and from below", l.canMoveUp(100, 144, 5, 5));
        assertEquals("and to shots", 0, l.tileAt(100, 114));
        Agent hero = hero();
        frozen(() -> put(hero, 100, 90));
        until("lands on the platform", () -> hero.body.y == 112 && hero.verticalSpeed == 0);
        frames(5);
        assertEquals("it holds", 112, hero.body.y);
    }

    @Test public void walkingOverTheRampFollowsItsSurface() {
        Agent hero = hero();
        frozen(() -> put(hero, 290, 144));
        // Walks right from x 290 to 428, then left back to 292. Every frame the feet must stay
        // within 3 px of ground(x), and the top of 128 shows the hero climbed the full 16 px.
        for (int key : new int[] {RIGHT, LEFT}) {
            int top = 144;
            hold(key);
            for (int i = 0; i < 60 && (key == RIGHT ? hero.body.x < 428 : hero.body.x > 292); i++) {
                frames(1);
                int x = hero.body.x, y = hero.body.y;
                assertTrue("feet on the ramp at x=" + x + ": y=" + y, Math.abs(y - ground(x)) <= 3);
                top = Math.min(top, y);
            }
            release(key);
            frames(2);
            assertEquals("back on the ground", 144, hero.body.y);
            assertEquals("was up on the block", 128, top);
        }
    }

    @Test public void bulletsHurtTheOtherSideAndExplodeOnWalls() {
        Agent enemy = enemy();
        Weapon gun = hero().weapon;
        Bullet shot = gun.bullets[0], wall = gun.bullets[1];
        // A one-slot array, because the lambda cannot assign a local variable.
        int[] hp = new int[1];
        frozen(() -> {
            put(enemy, 250, 144);
            enemy.shieldTimer = 0;
            hp[0] = enemy.health;
            // With both explosion x values set to -1 first, the positions checked later must come
            // from these two shots.
            shot.explosion.x = wall.explosion.x = -1;
            shot.launch((byte) 0, 220, 136, (byte) 32, (short) 90); // right
            wall.launch((byte) 0, 160, 120, (byte) 32, (short) 0);  // down
        });
        until("", () -> !shot.inFlight && !wall.inFlight);
        // One hit takes the weapon's power plus the shooter's attack from the enemy's health.
        assertEquals("hit: power + attack", hp[0] - gun.power - hero().attack, enemy.health);
        assertEquals("exploded at the enemy", enemy.body.x, shot.explosion.x, 20);
        assertEquals("exploded in the ground", 160, wall.explosion.x);
        assertTrue(wall.explosion.y >= 144);
    }

    @Test public void aKilledEnemyLosesALifeAndRespawnsAtItsBase() {
        Agent enemy = enemy();
        frozen(() -> { put(enemy, 250, 144); enemy.lives = 2; kill(enemy); });
        // Mode 1 is dying; the enemy has come back once lives reach 1 and the mode has left 1.
        until("loses a life, comes back", () -> enemy.lives == 1 && enemy.mode != 1);
        Spawn base = GameCanvas.level.spawns[GameCanvas.level.spawnIndexB];
        // The respawn x must be within 12 px of the base's start point, and y must match exactly.
        assertEquals("at its base", base.start.x, enemy.body.x, 12);
        assertEquals(base.start.y, enemy.body.y);
        until("alive", () -> enemy.mode == 0);
        assertEquals("full health", enemy.maxHealth, enemy.health);
    }

    @Test public void aCarrierThatDiesDropsTheFlagBackToItsStand() {
        Agent enemy = enemy();
        Level l = GameCanvas.level;
        frozen(() -> { put(hero(), 68, 144); put(enemy, 160, 144); });
        // The hero is put far away at 68 and the enemy next to the stand at 152; x beyond 260
        // shows the flag is being carried away.
        until("the enemy takes the flag", () -> l.flagCarrier() == enemy && enemy.body.x > 260);
        assertTrue(enemy.selected);
        assertEquals("the flag goes with it", enemy.body.x, l.flag().x, 6);
        frozen(() -> kill(enemy));
        // When its carrier dies, the flag returns to its stand at (152, 144).
        until("back on its stand", () -> l.flagCarrier() == null && l.flag().x == 152 && l.flag().y == 144);
        assertFalse(enemy.selected);
    }

    @Test public void ridersMoveWithTheMovingPlatform() {
        Agent hero = hero();
        Platform p = GameCanvas.level.platforms[0];
        // The hero is dropped 16 px in from the left edge and 4 px above the surface; grabbed
        // shows it has landed on the platform.
        frozen(() -> put(hero, p.surface.x + 16, p.surface.y - 4));
        until("lands on it", () -> hero.grabbed);
        int[] at = new int[2];
        // The platform's x and the hero's offset from it are read while paused. After 10 frames
        // the offset must be unchanged, with the feet 1 px above the surface.
        frozen(() -> { at[0] = p.surface.x; at[1] = hero.body.x - p.surface.x; });
        frames(10);
        frozen(() -> {
            assertNotEquals("the platform moved", at[0], p.surface.x);
            assertEquals("the hero with it", at[1], hero.body.x - p.surface.x);
            assertEquals("standing on it", p.surface.y - 1, hero.body.y);
        });
    }
}
