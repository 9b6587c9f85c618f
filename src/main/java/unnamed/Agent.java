/*
 * Agent runs one fighter in a tile-based side-view shooter: movement, jumping and platforms,
 * shooting, taking hits, dying, respawning and drawing. Each update, updateMode dispatches on
 * mode: 0 runs tick, 1 plays the death hop and effect, and 2 waits for the respawn effect. tick
 * reads the flags bitmask, which input or the Behavior sets beforehand, then applies jumps,
 * gravity through moveAlongPath and horizontal moves with slope handling, and clears the flags.
 * takeDamage and applyHit set hitTimer, actionState and actionTimer, which render, drawAction and
 * drawAnimated read to pick hit and attack poses. Level tiles, slope kinds and platforms, plus
 * GameCanvas statics such as player, enemies and the score counters, are shared with the rest of
 * the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Player / NPC entity: movement, combat, AI behavior, and rendering
public final class Agent
{
    // Physics / movement fields
    public Body    body             = null;           // Visual sprite
    public Weapon  weapon;                            // Weapon/projectile
    /**
     * Bits read by tick: 0x01 fire, 0x02 move left, 0x04 move right, 0x08 start a jump, 0x10 drop
     * through, 0x20 jump held for boost, 0x40 hop via jump(). tick sets flags to 0 after movement,
     * so input must set them again before every tick. The one exception is the bit set by the
     * action-24 branch, which runs after the clear.
     */
    public int     flags            = 0;              // Per-tick input/state bit flags
    /**
     * tick turns 1 into bit 0x02 and 0 into bit 0x04 on every tick. Landing on ground or grabbing
     * a platform resets it to -1, which ends the queued move.
     */
    public byte    pendingMove      = -1;             // -1=none, 0=right, 1=left
    public byte    hitWidth         = 5;              // Collision box width
    public byte    hitHeight        = 5;              // Collision box height
    public short   tileX;                             // Grid column
    public short   tileY;                             // Grid row
    public byte    team;                              // Team id
    public byte    kind             = 0;              // Character type (1-based stat index)
    public boolean locked           = false;          // Ignores damage and energy cost
    /**
     * Set to 2 on every landing. Each jump request lowers it by one: 2→1 is the first jump (action
     * 7) and 1→0 is the second (action 8), so at most two jumps happen between landings.
     */
    private byte   jumpsLeft;                         // Remaining jumps before landing
    /**
     * Reset to 4 on landing. Boost is applied only while jumpsLeft is at least 1 and the agent is
     * still rising, so only the first jump of an arc can be extended.
     */
    private byte   boostTicks       = 0;              // Remaining boost ticks while rising
    /**
     * Moved one pixel per step, |verticalSpeed| steps per tick. Gravity then adds 4 per tick while
     * airborne, so a -12 jump with no boost rises 12+8+4 = 24 px.
     */
    public short   verticalSpeed    = 0;              // Vertical velocity (negative=up)
    private boolean droppingThrough = false;          // Dropping through a platform: keeps moving down through it

    // Combat / stats fields
    public boolean isPlayer         = false;          // Whether controlled by player
    public byte    lives;                             // Remaining extra lives
    public short   health;                            // Current HP
    public short   maxHealth;                         // Maximum HP
    /**
     * Each shot of a non-zero weapon type subtracts weapon.damage, floored at 0. addEnergy caps it
     * at 120 and setWeapon refills it to 120.
     */
    public short   energy;                            // Charge/shoot energy 0-120
    public short   attack           = 6;              // Base attack damage
    public short   strength         = 2;              // Stat from the character table: base of a weapon hit
    private short  defense          = 2;              // Damage reduction
    public short   baseSpeed        = 0;              // Base movement speed
    public short   speed            = 0;              // Current movement speed
    public byte    jumpBoost        = -3;             // Velocity added per boost tick while rising
    public boolean attacking        = false;          // Attack animation state
    public boolean facingLeft       = false;          // Counter-hit effect pending
    public boolean selected;                          // Player has selected this character
    private boolean collided;                         // Collided with other character
    public boolean inAttackRange;                     // Inside attack detection zone
    public boolean shooting;                          // Shooting action in progress
    /**
     * While above zero, takeDamage and applyHit return without effect. tick lowers it by one per
     * tick and clears actionState once it reaches 0.
     */
    private byte   hitTimer         = 0;              // Stun/recovery tick counter
    public byte    actionTimer      = 0;              // Attack animation timer
    /**
     * Counts point-2 hits. It is cleared after more than 30 ticks without such a hit, or when a
     * fifth hit triggers the combo break.
     */
    private byte   combo            = 0;              // Hit combo counter
    private short  idleTicks        = 0;              // Ticks since last hit received
    private int    cooldown         = 0;              // Respawn wait counter
    /**
     * While shieldTimer and shield are both positive, takeDamage spends 5 shield per hit instead
     * of health, whatever the damage amount.
     */
    public short   shield           = 100;            // Shield HP
    /**
     * Counts down one per tick. Once it is 0, tick resets speed to baseSpeed every tick, so a
     * raised speed lasts only while this timer runs.
     */
    public int     shieldTimer      = 30;             // Shield activation counter
    /**
     * Shared by all agents. render increments it on each frame drawn at speed baseSpeed+4. Above
     * 15, a walking agent gets the effect action 8 trail drawn under it.
     */
    public static int attackTicks   = 0;              // Frames drawn at dash speed
    // Global landing counter
    public static int     bumpCount        = 0;
    /**
     * tryGrab raises it on every call from any agent. The player skips platform checks until the
     * shared count reaches 3.
     */
    public static int     waitCounter      = 0;      // Global counter of platform checks
    /**
     * Wraps at 98. updateTick fires when the count mod 3 is 1, which gives 1, 4 … 97, so 33 shots
     * per 98 ticks. The wrap from 97 to 1 leaves a two-tick gap instead of three.
     */
    private byte   tickCounter      = 0;              // Rate limiter for shooting
    /**
     * Values set by the hit code: 0 light hit, 1 knocked back by contact, 2 heavy hit (25-tick
     * stun), 3 combo break (60-tick overlay).
     */
    public byte    actionState;                       // Hit reaction state, -1 = none

    // Platform grab fields
    public boolean grabbed          = false;          // Riding a platform
    public byte    grabIndex        = -1;             // Index of grabbed platform

    // Dead-state flags
    private boolean effectPlaying   = false;          // Death/respawn effect playing
    public boolean eliminated       = false;          // Permanently gone this session

    // Shared effect sprite sheet
    public static SpriteSheet effectSheet    = null;

    // Effect sprite / transportation circle
    public Body effect          = null;
    /**
     * setMode(1) also starts a jump() hop, and setMode(2) refills health.
     */
    public byte mode;             // 0=alive, 1=dying, 2=respawning

    public boolean hidden          = false;

    public int     lowestY          = 0;              // Peak height during jump arc
    /**
     * measureLeap sets it to body.x and adds speed for each simulated tick, giving the x reached
     * at the apex.
     */
    public int     trajectory       = -1;             // Horizontal distance accumulated while moving
    public int     frameTicks       = 0;              // Attack animation frame counter
    /**
     * 0 means not computed yet. measureLeap fills it on the first call with phase 1, and
     * longJumpDist on the first call with phase 2.
     */
    public int     shortJumpDist    = 0;              // Cached first jump arc height
    public int     longJumpDist     = 0;              // Cached second jump arc height
    /**
     * requestJump compares this with verticalSpeed to detect the apex. It updates on every call,
     * so the check works only if requestJump is called each tick during the jump.
     */
    private int     prevVerticalSpeed= 0;             // Previous tick vertical speed

    /**
     * tick calls behavior.update() only for agents where isPlayer is false, so every non-player
     * agent needs one set through setBehavior.
     */
    public Behavior        behavior;                  // AI behavior (null for player)

    // Player input and training counters
    public static int tapCount      = 0;              // Ticks of moving left/right
    public static int hitTapCount   = 0;              // Jump inputs
    public static int idleTimer     = 0;              // Reset by jump inputs
    public boolean idle             = false;
    public boolean ducking          = false;          // DOWN held: picks up a weapon nearby
    /**
     * isCaptured is true while this is above zero.
     */
    public byte    captureTimer     = 0;              // Ticks left held by a capture
    public boolean breakingFree     = false;          // Mashing fire to get free

    public boolean isCaptured()
    {
        return captureTimer > 0;
    }

    /** Draws the agent according to its current mode */
    public void render()
    {
        // Every sprite is drawn relative to the level camera, so world positions are passed with
        // lv.cameraX and lv.cameraY.
        Graphics g = GameCanvas.g;
        Level    lv = GameCanvas.level;
        switch (mode)
        {
        // Alive: a pending hit reaction replaces the normal body-and-weapon drawing with
        // drawAction. The weapon is hidden while the body shows action 4.
        case 0:
            if (actionState != -1) drawAction(g, lv);
            else
            {
                body.draw(g, lv.cameraX, lv.cameraY);
                if (body.action != 4) weapon.render();
                // speed equals baseSpeed+4 only when raised above base. After more than 15 such
                // frames while walking (action 1), effect action 8 is drawn 10 px below the feet,
                // mirrored against the body.
                if (speed == baseSpeed + 4)
                {
                    attackTicks++;
                    if (attackTicks > 15 && body.action == 1)
                    {
                        effect.setAction(8);
                        effect.flipped = !body.flipped;
                        effect.x = body.x;
                        effect.y = body.y + 10;
                        effect.draw(g, lv.cameraX, lv.cameraY);
                        effect.animate();
                    }
                }
            }
            // The selection marker is placed three tiles above the foot point.
            int sy = body.y - 3 * lv.tileHeight;
            if (selected)
            {
                // mapIcon is a strip of five equal columns, and the source x is column × width/5.
                // For example, with a width of 100 the player at difficulty 0 uses column 3,
                // source x 60, width 20. Difficulty 1 swaps columns 2 and 3 between player and
                // others.
                if (GameConfig.teamMode)
                {
                    if (GameCanvas.getDifficulty() == 0) DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, ((isPlayer) ? 3 : 2) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, body.x - lv.cameraX - 5, sy - lv.cameraY, 20);
                    else DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, ((isPlayer) ? 2 : 3) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, body.x - lv.cameraX - 5, sy - lv.cameraY, 20);
                }
                else DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, ((isPlayer) ? 3 : 2) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, body.x - lv.cameraX - 5, sy - lv.cameraY, 20);
            }
            // The attack or hit overlay draws on top and lowers actionTimer by one per render, so
            // this timer advances with drawing, not with tick.
            if (actionTimer > 0)
            {
                drawAnimated(g, lv);
                actionTimer--;
                return;
            }
            break;
        case 1:
        case 2:
            // Dying or respawning: once the effect has started, it follows the body and replaces
            // it. Mode 2 also draws the transport image centered on the effect and 3 px above its
            // foot.
            if (effectPlaying)
            {
                effect.flipped = body.flipped;
                effect.x = body.x;
                effect.y = body.y;
                effect.draw(g, lv.cameraX, lv.cameraY);
                if (mode == 2)
                {
                    DrawUtil.resetClip();
                    g.drawImage(ImageAssets.transportImage, effect.x - ImageAssets.transportImage.getWidth() / 2 - lv.cameraX, effect.y - lv.cameraY - 3, 20);
                    return;
                }
                return;
            }
            // Before the death effect starts (the hop in mode 1), the plain body is drawn.
            body.draw(g, lv.cameraX, lv.cameraY);
            break;
        }
    }

    /** Plays attack/hit-react animation overlay on the effect body */
    public void drawAnimated(Graphics g, Level lv)
    {
        // During the last two overlay frames the hit state is cleared, so render goes back to
        // normal body drawing once actionTimer runs out.
        if (actionTimer <= 2) actionState = -1;
        // frameTicks cycles 0 to 6. On every seventh call, attacking is cleared, which ends the
        // action 6 loop below.
        if (frameTicks > 5)
        {
            if (attacking) attacking = false;
            frameTicks = 0;
        }
        else frameTicks++;
        // Overlay choice: an attack with more than 5 frames left loops action 6. A counter hit
        // (facingLeft) plays action 7 to its end and then cancels the timer. Otherwise, action 0
        // is held at phase 3 until the final 5 frames, which play action 7.
        if (attacking && actionTimer > 5)
            effect.setAction(6);
        else if (facingLeft)
        {
            effect.setAction(7);
            if (effect.isFinished())
            {
                facingLeft = false;
                actionTimer = 0;
            }
        }
        else
        {
            if (actionTimer <= 5) effect.setAction(7);
            else
            {
                effect.setAction(0);
                effect.phase = 3;
            }
        }
        // Action 7 keeps the position and facing it had when it started, so it stays in place
        // while the body moves on.
        if (effect.action != 7)
        {
            effect.flipped = body.flipped;
            effect.x = body.x;
            effect.y = body.y;
        }
        effect.draw(g, lv.cameraX, lv.cameraY);

        // Action 6 keeps looping; other actions animate only until finished
        switch (effect.action)
        {
        case 6:
            effect.animate();
            break;
        default:
            if (!effect.isFinished()) effect.animate();
        }
    }


    /** Draws the body or the hit effect for the current actionState */
    public void drawAction(Graphics g, Level lv)
    {
        // actionState 3 matches no case here, so the combo-break look is drawn only by
        // drawAnimated through its 60-tick actionTimer.
        switch (actionState)
        {
        // Light hit: effect action 3 replaces the body while hitTimer is below 2. takeDamage sets
        // hitTimer to 3, so the body shows first and the effect appears as the timer runs down.
        case 0:
            if (hitTimer < 2)
            {
                effect.setAction(3);
                effect.flipped = body.flipped;
                effect.x = body.x;
                effect.y = body.y;
                effect.draw(g, lv.cameraX, lv.cameraY);
                break;
            }
            body.draw(g, lv.cameraX, lv.cameraY);
            if (body.action != 4) weapon.render();
            break;
        // Knocked-back state draws the body without the weapon.
        case 1:
            body.draw(g, lv.cameraX, lv.cameraY);
            break;
        // Heavy hit: effect action 2 is drawn and advanced every frame for the whole 25-tick stun.
        case 2:
            effect.setAction(2);
            effect.flipped = body.flipped;
            effect.x = body.x;
            effect.y = body.y;
            effect.draw(g, lv.cameraX, lv.cameraY);
            effect.animate();
            break;
        }
    }

    /** Draws the per-character HUD (health bar, icon, lives) */
    public void drawHud()
    {
        Graphics g = GameCanvas.g;
        Font f = GameCanvas.fontLarge;
        {
            DrawUtil.resetClip();
            // slot marks the HUD of the local side: the player, or in team mode the team picked by
            // difficulty (teamA at 0, teamB at 1). It is drawn at the top-left corner (4,4).
            boolean slot = false;
            if (GameConfig.teamMode)
            {
                if (GameCanvas.getDifficulty() == 0 && team == GameConfig.teamA) slot = true;
                else if (GameCanvas.getDifficulty() == 1 && team == GameConfig.teamB) slot = true;
            }
            else if (isPlayer) slot = true;
            int bx = 0;
            int by = 0;
            if (slot)
            {
                bx = 4;
                by = 4;
            }
            else
            {
                // Other agents take the next position from GameConfig.hudSlot: 0→(79,4),
                // 1→(4,115), 2→(79,115). Any other value leaves the box at (0,0).
                switch (GameConfig.hudSlot)
                {
                case 0:
                    bx = 79;
                    by = 4;
                    break;
                case 1:
                    bx = 4;
                    by = 115;
                    break;
                case 2:
                    bx = 79;
                    by = 115;
                    break;
                }
                // The slot counter only grows here, so each HUD drawn in turn moves to the next
                // position.
                GameConfig.hudSlot++;
            }
            if (ImageAssets.infoIcons[0] != null) g.drawImage(ImageAssets.infoIcons[0], bx, by, 20);
            // The health bar is four 1-px lines in three blues, barMaxWidth×health/maxHealth long.
            // Multiplying first keeps precision: barMaxWidth 40, health 30 of 60 gives 20 px.
            DrawUtil.drawLine(bx + GameConfig.barX, by + GameConfig.barY + 0, bx + GameConfig.barX + GameConfig.barMaxWidth * health / maxHealth, by + GameConfig.barY + 0, 0x205DE1);
            DrawUtil.drawLine(bx + GameConfig.barX, by + GameConfig.barY + 1, bx + GameConfig.barX + GameConfig.barMaxWidth * health / maxHealth, by + GameConfig.barY + 1, 0x61B2FF);
            DrawUtil.drawLine(bx + GameConfig.barX, by + GameConfig.barY + 2, bx + GameConfig.barX + GameConfig.barMaxWidth * health / maxHealth, by + GameConfig.barY + 2, 0x0C41B5);
            DrawUtil.drawLine(bx + GameConfig.barX, by + GameConfig.barY + 3, bx + GameConfig.barX + GameConfig.barMaxWidth * health / maxHealth, by + GameConfig.barY + 3, 0x205DE1);
            // Energy shows as seven icons revealed by a clip of width iconWidth×7×energy/120. With
            // 6-px icons and energy 60, 21 of 42 px are visible.
            int barW = ImageAssets.infoIcons[1].getWidth();
            g.setClip(bx + GameConfig.iconX, by + GameConfig.iconY, barW * 7 * energy / 120, 500);
            for (int k = 0; k < 7; k++)
                g.drawImage(ImageAssets.infoIcons[1], bx + 3 + GameConfig.iconX + k * barW, by + GameConfig.iconY, 20);
            DrawUtil.resetClip();
            // The counter icon is column 3 for the local side and column 2 otherwise. The number
            // beside it is collectedCount for the local side and failedCount otherwise.
            DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, (2 + ((slot) ? 1 : 0)) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, bx, by + 1 + 15, 20);
            if (!slot) f.drawText(g, "" + GameCanvas.failedCount, bx + GameConfig.numberX, by + GameConfig.numberY + 1 + 15, 10, f.spacing, 20);
            else f.drawText(g, "" + GameCanvas.collectedCount, bx + GameConfig.numberX, by + GameConfig.numberY + 1 + 15, 10, f.spacing, 20);
            // The lives group starts 3/7 of the icon strip's width to the right and uses column 0
            // for the local side, 1 otherwise.
            int mx = 3 * ImageAssets.mapIcon.getWidth() / 7;
            DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, ((slot) ? 0 : 1) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, bx + mx, by + 1 + 15, 20);
            // kind is 1-based, so portrait index kind-1 picks this character's head image.
            g.drawImage(ImageAssets.headImages[kind - 1], bx + 3, by + 2, 20);
            if (!slot) f.drawText(g, "" + lives, bx + mx + GameConfig.numberX, by + GameConfig.numberY + 1 + 15, 10, f.spacing, 20);
            else f.drawText(g, "" + lives, bx + mx + GameConfig.numberX, by + GameConfig.numberY + 1 + 15, 10, f.spacing, 20);
        }
    }

    /** Aims and, every third tick, shoots while energy lasts */
    public void updateTick()
    {
        updateFacing();
        // Aiming runs every tick, but only every third tick reaches the shot code below.
        tickCounter++;
        tickCounter %= 98;
        if (tickCounter % 3 != 1) return;
        // The action 24 pose blocks shooting. Weapon type 0, locked agents and gameMode 2 fire
        // without spending energy.
        if (energy > 0 && body.action != 24)
        {
            shooting = true;
            weapon.shoot();
            if (weapon.type != 0 && !locked)
            {
                if (GameCanvas.gameMode != 2)
                {
                    energy -= weapon.damage;
                    if (energy < 0) energy = 0;
                }
            }
        }
        else
        {
            shooting = false;
            weapon.checkHits();
        }
        // While falling, the horizontal distance covered is added to trajectory.
        if (verticalSpeed > 0) trajectory += speed;
    }

    private boolean isSelected()
    {
        if (selected) return true;
        return false;
    }

    /**
     * Used in place of updateTick when the agent cannot shoot (no energy, selected or collided).
     * It keeps the aim pose, turns non-player agents toward the player, and ends shooting through
     * weapon.checkHits without firing.
     */
    private void updateAi()
    {
        updateFacing();
        if (!isPlayer)
        {
            if (GameCanvas.player.body.x > body.x) body.flipped = false;
            else body.flipped = true;
        }
        if (energy <= 0 || isSelected() || body.action == 24)
        {
            shooting = false;
            weapon.checkHits();
        }
        if (verticalSpeed > 0) trajectory += speed;
    }

    /**
     * A short hop: action 4 with an upward speed of 8, moved at once by moveAlongPath. tick uses
     * it for flag 0x40, and setMode(1) uses it for the death hop.
     */
    public void jump()
    {
        body.setAction(4);
        verticalSpeed = -8;
        moveAlongPath();
    }

    public void updateFacing()
    {
        // Facing follows the aim: below 180 faces right, above 180 faces left, and exactly 180
        // keeps the current facing.
        if (body.flipped && weapon.aimAngle < 180) body.flipped = false;
        else if (!body.flipped && weapon.aimAngle > 180) body.flipped = true;
        // When the agent cannot shoot, a grounded one switches to action 24 and clears collided,
        // while an airborne one keeps its pose. In both cases no aim pose is chosen.
        if (isGrounded())
        {
            if (energy <= 0 || isSelected() || weapon.getOwnerEnergy() == 0 || collided)
            {
                collided = false;
                body.setAction(24);
                return;
            }
        }
        else if (energy <= 0 || isSelected() || weapon.getOwnerEnergy() == 0 || collided)
        {
            return;
        }
        // Pick the aiming pose for the weapon heading: standing or airborne
        if (isGrounded())
        {
            // Headings are multiples of 30, and mirrored pairs share one pose because the flip
            // handles the side. Standing poses run from 15 (level) to 9 (180), and airborne poses
            // are the same angles shifted by 7, 22 down to 16.
            switch (weapon.heading)
            {
            case 0:
            case 360:
                body.setAction(15);
                break;
            case 30:
            case 330:
                body.setAction(14);
                break;
            case 60:
            case 300:
                body.setAction(13);
                break;
            case 90:
            case 270:
                body.setAction(12);
                break;
            case 120:
            case 240:
                body.setAction(11);
                break;
            case 150:
            case 210:
                body.setAction(10);
                break;
            case 180:
                body.setAction(9);
                break;
            default:
                System.out.println("============================================");
                break;
            }
        }
        else
        {
            switch (weapon.heading)
            {
            case 0:
            case 360:
                body.setAction(22);
                break;
            case 30:
            case 330:
                body.setAction(21);
                break;
            case 60:
            case 300:
                body.setAction(20);
                break;
            case 90:
            case 270:
                body.setAction(19);
                break;
            case 120:
            case 240:
                body.setAction(18);
                break;
            case 150:
            case 210:
                body.setAction(17);
                break;
            case 180:
                body.setAction(16);
                break;
            default:
                System.out.println("============================================");
                break;
            }
        }
    }

    /** Apply damage; handles shield, death and the switch to the dying mode */
    public void takeDamage(int dmg)
    {
        // Order matters: stun and lock ignore the hit entirely, and an active shield absorbs it
        // before any health is touched.
        if (hitTimer > 0) return;
        if (locked) return;
        if (shieldTimer > 0 && shield > 0)
        {
            shield -= 5;
            return;
        }
        hitTimer = 3;
        // Damage is divided by 10 with integer division: 25 removes 2 HP and anything below 10
        // removes none.
        health -= dmg / 10;
        actionState = 0;
        // Only negative health counts as death, so exactly 0 HP stays alive. Health is refilled at
        // once, and setMode(1) starts the death hop.
        if (health < 0)
        {
            health = maxHealth;
            if (mode != 1 && isPlayer)
            {
                GameCanvas.missCount++;
                GameCanvas.showMessage("YOU'RE DEAD!", -1, (byte) 1);
            }
            setMode((byte) 1);
            if (lives < 0) System.out.println("!!!!!!!!!!!" + ((isPlayer) ? "no life-hero" : "no life-monster") + GameCanvas.frameCounter);
        }
    }

    /** Applies a hit from an opponent at the specified contact point */
    public void applyHit(int point, short base)
    {
        // An attacking agent ignores every hit except body contact (point -1). An agent in a
        // heavy-hit stun, or a locked one, ignores all hits.
        if (hitTimer > 0 || (isAttacking() && point != -1)) return;
        if (actionState == 2) return;
        if (locked) return;
        // Damage is base plus this agent's weapon.power minus defense. For example, base 10, power
        // 3 and defense 2 give 11. Body contact uses attack minus defense instead.
        int dmg = base + weapon.power - defense;
        // Contact points: -1 body contact (knockback, and a counter overlay if attacking), 0 and 3
        // light hit, 1 heavy hit with a 25-tick stun, 2 combo hit.
        switch (point)
        {
        case -1:
            if (isAttacking())
            {
                actionTimer = 5;
                facingLeft = true;
            }
            hitTimer = 4;
            actionState = 1;
            dmg = attack - defense;
            break;
        case 0:
        case 3:
            actionState = 0;
            hitTimer = 1;
            break;
        case 1:
            actionState = 2;
            hitTimer = 25;
            break;
        case 2:
            // Combo hits count up, and idleTicks restarts each time. The fifth hit within the idle
            // window (combo 5 > 4) sets actionState 3 with a 60-tick overlay and restarts the
            // count. During state 3, further combo hits only deal damage.
            if (actionState != 3)
            {
                combo++;
                idleTicks = 0;
                if (combo > 4)
                {
                    actionState = 3;
                    hitTimer = 3;
                    actionTimer = 60;
                    combo = 0;
                }
                else
                {
                    actionState = 0;
                    hitTimer = 1;
                }
            }
            break;
        }
        // Knockback replaces any queued input with the 0x40 bit, which tick turns into a jump()
        // hop.
        switch (actionState)
        {
        case 1:
            setFlag(0);
            setFlag(64);
            break;
        }
        health -= dmg;
        // Death here also updates the score: a non-player death counts a penalty and the player's
        // death counts a miss. The message is skipped if the agent is already dying.
        if (health < 0)
        {
            health = maxHealth;
            if (mode != 1)
            {
                if (!isPlayer)
                {
                    GameCanvas.penaltyCount++;
                    GameCanvas.showMessage("YOU'VE KILLED AN ENEMY!", -1, (byte) 1);
                }
                else
                {
                    GameCanvas.missCount++;
                    GameCanvas.showMessage("YOU'RE DEAD!", -1, (byte) 1);
                }
            }
            setMode((byte) 1);
        }
    }

    /** Loads the shared effect sprite sheet and creates the effect Body */
    public void loadSprites()
    {
        // effectSheet is static, so each call replaces the sheet shared by all agents. The effect
        // Body created from it belongs to this agent only.
        effectSheet = null;
        effectSheet = SpriteSheet.load("effect", ImageAssets.effectImage);
        effect = null;
        effect = new Body(effectSheet);
    }

    /** Returns the hit-detection box, horizontally centered above the body's foot point */
    public Rect getHitBox()
    {
        // Centered on the foot point and extending upward. A body at (100,80) with a 5×5 box gives
        // x 98 (5/2 = 2), y 75.
        Rect box = new Rect();
        box.width = hitWidth;
        box.height = hitHeight;
        box.x = body.x - box.width / 2;
        box.y = body.y - box.height;
        return box;
    }

    /** Bounding box of the body's current frame */
    public Rect getAttackArea()
    {
        // Uses the current frame's offsets, so the box changes with the animation. findTarget and
        // tryGrab rely on it.
        Rect box = new Rect();
        box.x = body.x + body.offsetX();
        box.y = body.y + body.offsetY();
        box.width = body.width();
        box.height = getBaseY();
        return box;
    }

    /** Height of the body sprite frame */
    public int getBaseY()
    {
        return body.height();
    }

    /** Sets the selected state, playing the select animation when newly selected */
    public void setSelected(boolean value)
    {
        // The select animation (action 23) plays only on a change from unselected to selected, and
        // not for eliminated agents. tick pauses all movement until it ends.
        if (!selected && value && !eliminated)
        {
            body.setAction(23);
        }
        selected = value;
    }

    /** Sets a state bit in the flags bitmask; 0 clears all bits */
    public void setFlag(int flag)
    {
        // Passing 0 is the only way to clear bits. A non-zero argument can only add a bit.
        if (flag == 0)
        {
            flags = 0;
        }
        else if ((flags & flag) == 0) flags |= flag;
    }

    /** Updates whether the hit box intersects the level's bounds rect */
    public void updateInRange()
    {
        // inAttackRange is true while the hit box overlaps the level's screen bounds. findTarget
        // reads it on the player.
        Level lv = GameCanvas.level;
        Rect range = lv.screenBounds();
        Rect box = getHitBox();
        inAttackRange = GameConfig.rectsOverlap(box.x, box.y, box.width, box.height, range.x, range.y, range.width, range.height);
    }

    public boolean isStunned()
    {
        if (hitTimer != 0) return true;
        return false;
    }

    public boolean isAttacking()
    {
        if (actionTimer > 0) return true;
        return false;
    }

    /** Scans toward the player; sets facing for AI characters.
     *  Returns [0, teamA] if the player is in attack range, [1, 0] otherwise
     *  when a target is found, null if nothing found. */
    public byte[] findTarget()
    {
        // Only non-player agents outside team mode, standing on ground, can acquire the player as
        // a target, and only if the player is not stunned. The result is [0, teamA] or [1, 0];
        // null means no shot.
        if (isPlayer) return null;
        if (GameConfig.teamMode) return null;
        if (!isGrounded()) return null;
        Agent opponent = GameCanvas.player;
        if (opponent.actionState == 2) return null;
        if (opponent.hitTimer > 0) return null;
        Level lv = GameCanvas.level;
        final int QUERY_RANGE = 24;
        final int STEP = 16;
        final int PROBE_SIZE = 5;
        final int PROBE_OFFSET = 2;
        final int RESULT_SIZE = 2;
        Rect opRect = new Rect();
        byte[] result = new byte[RESULT_SIZE];
        if (!opponent.inAttackRange) return null;
        // Close-range check against the opponent's center
        Rect testRect = opponent.getAttackArea();
        // Probes start at the weapon pose's origin, not at the body.
        int testX = weapon.pose.x + weapon.pose.originX();
        int testY = weapon.pose.y + weapon.pose.originY();
        int cx = testRect.x + testRect.width / 2;
        int cy = testRect.y + testRect.height / 2;
        opRect.x = opponent.body.x + opponent.body.offsetX();
        opRect.y = opponent.body.y + opponent.body.offsetY();
        opRect.width = opponent.body.width();
        opRect.height = opponent.body.height();
        // Close range: within 24 px on both axes of the player's area center counts as a hit
        // without any line-of-sight probe.
        if (Math.abs(testX - cx) < QUERY_RANGE && Math.abs(testY - cy) < QUERY_RANGE)
        {
            if (opponent.inAttackRange)
            {
                result[0] = 0;
                result[1] = GameConfig.teamA;
            }
            else
            {
                result[0] = 1;
                result[1] = 0;
            }
            if (testX > cx) body.flipped = false;
            else body.flipped = true;
            return result;
        }
        // A selected agent does not probe. It reports a target only when the player is within two
        // tiles horizontally and less than one tile vertically.
        if (selected)
        {
            if (Math.abs(opponent.body.x - body.x) < 2 * lv.tileWidth && Math.abs(opponent.body.y - body.y) < lv.tileHeight)
            {
                result[0] = 0;
                result[1] = GameConfig.teamA;
                return result;
            }
            return null;
        }
        if (weapon.getOwnerEnergy() <= 0) return null;
        if (opponent.isAttacking()) return null;
        int i = 0;
        int ty = 0;
        int tx = 0;
        // The sin and cos values are scaled by 10000, and each step advances 16 px along the aim.
        // For example, cos 8660 at step 16 gives 16×8660/10000 = 13 px. The 5×5 probe is shifted
        // by 2 to center it on the path.
        int sinVal = GameConfig.sinScaled(weapon.aimAngle);
        int cosVal = GameConfig.cosScaled(weapon.aimAngle);
        // Probe along the aim direction until a wall, the target or the level edge
        while (true)
        {
            tx = testX + i * cosVal / 10000 - PROBE_OFFSET;
            ty = testY + i * sinVal / 10000 - PROBE_OFFSET;
            if (lv.tileAt(tx, ty) != 0) break;
            if (GameConfig.rectsOverlap(tx, ty, PROBE_SIZE, PROBE_SIZE, opRect.x, opRect.y, opRect.width, opRect.height))
            {
                if (!opponent.inAttackRange)
                {
                    result[0] = 1;
                    result[1] = 0;
                }
                else
                {
                    result[0] = 0;
                    result[1] = GameConfig.teamA;
                }
                return result;
            }
            // The probe stops at the first solid tile or once it leaves the level. It checks the
            // player overlap before the bounds, so a target at the very edge still counts.
            if (tx < 0 || tx > lv.columns * lv.tileWidth || ty < 0 || ty > lv.rows * lv.tileHeight) break;
            i += STEP;
        }
        // Probe along the mirrored direction; turn around on a hit
        int bounceAngle = 180 - (weapon.aimAngle - 180);
        i = 0;
        int by = 0;
        int bx = 0;
        sinVal = GameConfig.sinScaled(bounceAngle);
        cosVal = GameConfig.cosScaled(bounceAngle);
        while (true)
        {
            bx = testX + i * cosVal / 10000;
            by = testY + i * sinVal / 10000;
            if (lv.tileAt(bx, by) != 0) return null;
            if (GameConfig.rectsOverlap(bx, by, PROBE_SIZE, PROBE_SIZE, opRect.x, opRect.y, opRect.width, opRect.height))
            {
                if (!opponent.inAttackRange)
                {
                    result[0] = 1;
                    result[1] = 0;
                }
                else
                {
                    result[0] = 0;
                    result[1] = GameConfig.teamA;
                }
                // A hit behind the agent turns it around and swings aimAngle by 180 so the next
                // shot goes that way.
                if (!isPlayer)
                {
                    if (weapon.aimAngle < 180)
                    {
                        body.flipped = true;
                        weapon.aimAngle += 180;
                    }
                    else
                    {
                        body.flipped = false;
                        weapon.aimAngle -= 180;
                    }
                }
                return result;
            }
            if (bx < 0 || bx > lv.columns * lv.tileWidth) return null;
            if (by < 0 || by > lv.rows * lv.tileHeight) return null;
            i += STEP;
        }
    }

    /** True when the agent is standing on solid ground or riding a platform */
    public boolean isGrounded()
    {
        // isGrounded is not a pure query. It can grab or release platforms, reset fall poses to 0
        // and push body.y down, so calling it repeatedly in one tick can move the agent.
        if (grabbed || tryGrab())
        {
            switch (body.action)
            {
            case 3:
            case 7:
            case 8:
                body.setAction(0);
                break;
            }
            return true;
        }
        Level lv = GameCanvas.level;
        // Slope kinds come in mirrored pairs that span two tiles: 4 then 1 rise to the right, and
        // 8 then 2 rise to the left. Each kind covers half a tile of height.
        switch (lv.checkSlope(this))
        {
        case 1:
            // Kind 1 surface is row bottom − (x%tw + tw)/2. With 16-px tiles, x%16 = 4 and row top
            // 48: 64 − 10 = 54. A foot below that line is moved down tileHeight/6 (2 px) and
            // reported airborne.
            if (body.y > (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth + lv.tileWidth) / 2)
            {
                body.y += lv.tileHeight / 6;
                return false;
            }
            return true;
        case 2:
            if (body.y > (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth + lv.tileWidth) / 2)
            {
                body.y += lv.tileHeight / 6;
                return false;
            }
            return true;
        // Kind 4 surface is row bottom − (x%tw)/2, which covers the lower half of the tile.
        case 4:
            if (body.y > (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth) / 2)
            {
                body.y += lv.tileHeight / 6;
                return false;
            }
            // During the second jump (jumpsLeft 0) the foot is not snapped. Otherwise, a foot
            // above the line is pulled down onto it.
            if (jumpsLeft == 0) return true;
            if (body.y < (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth) / 2) body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth) / 2;
            return true;
        case 8:
            if (body.y > (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth) / 2)
            {
                body.y += lv.tileHeight / 6;
                return false;
            }
            // Kind 8 snaps the foot only when jumpsLeft is 1.
            if (jumpsLeft != 1) return true;
            if (body.y < (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth) / 2) body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth) / 2;
            return true;
        // Flat tile kinds count as ground only when the level reports non-zero clearance under the
        // body.
        case 16:
        case 64:
        case 128:
            if (lv.bodyClearance(this) == 0) return false;
            return true;
        // -1, 0 and any other kind mean no ground.
        default:
            return false;
        }
    }

    /** Checks whether the agent lands on or leaves a moving platform */
    public boolean tryGrab()
    {
        Level lv = GameCanvas.level;
        Platform[] plats = lv.platforms;
        if (plats == null || plats.length <= 0) return false;
        if (plats[0] == null) return false;
        // The counter is static and rises with every agent's call.
        waitCounter++;
        if (isPlayer && waitCounter < 3) return false;
        for (int i = 0; i < plats.length; i++)
        {
            if (plats[i].solid)
            {
                // The overlap box reaches 10 px below the feet, so a platform just under a falling
                // agent is caught before contact.
                if (GameConfig.rectsOverlap(plats[i].bounds().x, plats[i].bounds().y, plats[i].bounds().width, plats[i].bounds().height, getAttackArea().x, getAttackArea().y, getAttackArea().width, getAttackArea().height + 10))
                {
                    // There are two landing cases. Already below the surface line while falling
                    // faster than 6, or above it while falling at 1 to 5. Both put the foot 1 px
                    // above the surface and register the agent and its team as rider.
                    if (body.y > plats[i].surface.y)
                    {
                        if (verticalSpeed > 6)
                        {
                            if (!grabbed)
                            {
                                grabbed = true;
                                body.y = plats[i].surface.y - 1;
                                plats[i].setRider(this, true, team);
                                grabIndex = (byte) i;
                                pendingMove = -1;
                            }
                            return true;
                        }
                    }
                    else if (verticalSpeed > 0 && verticalSpeed < 6)
                    {
                        if (!grabbed)
                        {
                            grabbed = true;
                            body.y = plats[i].surface.y - 1;
                            plats[i].setRider(this, true, team);
                            grabIndex = (byte) i;
                            pendingMove = -1;
                        }
                        return true;
                    }
                }
                else if (grabIndex == i)
                {
                    // The agent releases only the platform it holds, and only once the exact area
                    // without the 10-px margin no longer overlaps it.
                    if (!GameConfig.rectsOverlap(plats[i].bounds().x, plats[i].bounds().y, plats[i].bounds().width, plats[i].bounds().height, getAttackArea().x, getAttackArea().y, getAttackArea().width, getAttackArea().height))
                    {
                        plats[grabIndex].setRider(this, false, team);
                        grabbed = false;
                        grabIndex = -1;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** State machine dispatcher for alive, death animation, respawn */
    public void updateMode()
    {
        switch (mode)
        {
        case 0:
            tick();
            // Apply a pending heal to the team B agent
            if (GameConfig.pendingCommand >= 0)
            {
                // Whichever alive agent updates first applies the queued heal to the teamB enemy.
                // -1 marks the queue empty so it is used once.
                GameCanvas.enemies[GameConfig.teamB].heal(GameConfig.pendingCommand);
                GameConfig.pendingCommand = -1;
            }
            break;
        case 1:
            // Dying: setMode(1) started a jump() hop (action 4). After landing returns the body to
            // action 0, the death effect 5 starts.
            Level lv = GameCanvas.level;
            switch (body.action)
            {
            case 0:
                body.animate();
                effectPlaying = true;
                effect.setAction(5);
                break;
            // The hop drifts backward by baseSpeed−3 per tick while airborne. When the animation
            // ends on ground, one life is spent.
            case 4:
                if (body.isFinished())
                {
                    if (isGrounded())
                    {
                        body.setAction(0);
                        moveAlongPath();
                        snapToTile(true);
                        actionState = -1;
                        hitTimer = 0;
                        // Reaching 0 lives eliminates the agent. For example, with startingLives 3
                        // the third death is final.
                        --lives;
                        if (lives <= 0)
                        {
                            eliminated = true;
                            // Hand the active team over to another surviving team
                            if (!isPlayer && team == GameConfig.activeTeam)
                            {
                                // The first non-player enemy on another team that is still in play
                                // gets behavior state 2, and its team becomes the active one.
                                for (int enemyIdx = 0; enemyIdx < GameCanvas.enemies.length; enemyIdx++)
                                {
                                    if (!GameCanvas.enemies[enemyIdx].isPlayer && GameCanvas.enemies[enemyIdx].team != GameConfig.activeTeam && !GameCanvas.enemies[enemyIdx].eliminated)
                                    {
                                        GameCanvas.enemies[enemyIdx].behavior.setState((byte) 2);
                                        GameConfig.activeTeam = GameCanvas.enemies[enemyIdx].team;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (!isGrounded())
                    {
                        if (body.flipped)
                        {
                            switch (lv.probeRight(body.x, body.y, hitWidth, hitHeight))
                            {
                            case -1:
                            case 0:
                                body.moveX(baseSpeed - 3);
                                break;
                            }
                        }
                        else
                        {
                            switch (lv.probeLeft(body.x, body.y, hitWidth, hitHeight))
                            {
                            case -1:
                            case 0:
                                body.moveX(-(baseSpeed - 3));
                                break;
                            }
                        }
                    }
                    body.animate();
                }
                moveAlongPath();
                snapToTile(true);
                break;
            }
            switch (effect.action)
            {
            case 5:
                if (effect.isFinished())
                {
                    health = maxHealth;
                    if (!GameConfig.teamMode)
                    {
                        // Outside team mode only non-player agents wait, 50 ticks after the effect
                        // ends. The player and every agent in team mode go straight to 50.
                        if (isPlayer) cooldown = 50;
                        else cooldown++;
                    }
                    else cooldown = 50;
                    if (cooldown >= 50)
                    {
                        // The player respawns here only when the level's respawnAllowed is false.
                        // cooldown returns to 0 in either case.
                        if (!isPlayer || !lv.respawnAllowed)
                        {
                            health = maxHealth;
                            respawn();
                            setMode((byte) 2);
                            effect.setAction(4);
                        }
                        cooldown = 0;
                    }
                }
                else effect.animate();
                break;
            }
            break;
        case 2:
            // Respawning holds effect action 4 until it has ended, then returns the agent to alive
            // with full health.
            if (effect.action != 4) effect.setAction(4);
            switch (effect.action)
            {
            case 4:
                if (effect.hasEnded())
                {
                    effectPlaying = false;
                    setMode((byte) 0);
                    body.setAction(0);
                    health = maxHealth;
                }
                break;
            }
            break;
        }
    }

    /** Relocates the character to its team's spawn point */
    public void respawn()
    {
        Level lv = GameCanvas.level;
        Spawn[] spawns = lv.spawns;
        // Outside team mode, the player uses spawn A and every other agent uses spawn B. In team
        // mode, the difficulty decides which team counts as side A: teamA at 0, teamB at 1.
        if (!GameConfig.teamMode)
        {
            if (isPlayer)
            {
                body.x = spawns[lv.spawnIndexA].start.x;
                body.y = spawns[lv.spawnIndexA].start.y;
                lv.focusCamera(body.x, body.y);
                lv.leaderA().setMode((byte) 2);
                setSelected(false);
            }
            else
            {
                body.x = spawns[lv.spawnIndexB].start.x;
                body.y = spawns[lv.spawnIndexB].start.y;
                lv.leaderB().setMode((byte) 2);
                setSelected(false);
            }
        }
        else if (GameCanvas.getDifficulty() == 0 && team == GameConfig.teamA || GameCanvas.getDifficulty() == 1 && team == GameConfig.teamB)
        {
            {
                body.x = spawns[lv.spawnIndexA].start.x;
                body.y = spawns[lv.spawnIndexA].start.y;
                lv.focusCamera(body.x, body.y);
                lv.leaderA().setMode((byte) 2);
                setSelected(false);
            }
        }
        else if (GameCanvas.getDifficulty() == 1 && team == GameConfig.teamA || GameCanvas.getDifficulty() == 0 && team == GameConfig.teamB)
        {
            body.x = spawns[lv.spawnIndexB].start.x;
            body.y = spawns[lv.spawnIndexB].start.y;
            lv.focusCamera(body.x, body.y);
            lv.leaderB().setMode((byte) 2);
            setSelected(false);
        }
        // After placement the agent faces the middle of the level: on the right half it faces
        // left.
        if (body.x > (lv.tileWidth * lv.columns / 2)) body.flipped = true;
        else body.flipped = false;
        // Going back to weapon type 0 also refills energy to 120.
        setWeapon((byte) 0);
        reset();
        lv.updateCamera();
    }

    /** Resets transient state (timers, combat, flags) to defaults */
    private void reset()
    {
        actionTimer = 0;
        actionState = -1;
        hitTimer = 0;
        // With shieldTimer at 0, the next tick sets speed back to baseSpeed.
        shieldTimer = 0;
        body.setAction(0);
        setFlag(0);
        grabbed = false;
    }

    /** Per-frame update while alive: timers, input flags, movement and animation */
    public void tick()
    {
        // Order matters: timers, then grabbing, then behavior input, jumps, gravity, aim or
        // shooting, horizontal moves, and finally the flag clear and animation.
        weapon.aimAtTarget();
        if (hitTimer > 0)
        {
            hitTimer--;
            // During a heavy-hit stun the player can only steer. The held direction (4 left, 8
            // right) sets facing, and the flags are replaced with a single move that way.
            if (actionState == 2 && isPlayer)
            {
                if (InputHandler.isHeld(4)) body.flipped = true;
                else if (InputHandler.isHeld(8)) body.flipped = false;
                if (body.flipped)
                {
                    setFlag(0);
                    setFlag(2);
                }
                else
                {
                    setFlag(0);
                    setFlag(4);
                }
            }
        }
        else actionState = -1;
        // Speed resets only once shieldTimer reaches 0.
        if (shieldTimer > 0) shieldTimer--;
        else speed = baseSpeed;
        // More than 30 ticks without a combo hit resets the combo count.
        if (idleTicks > 30) combo = 0;
        else idleTicks++;
        tryGrab();
        if (!isPlayer) behavior.update();
        Level lv = GameCanvas.level;
        // Wait for the select animation to end
        if (body.action == 23)
        {
            // While the select animation plays, all movement, aiming and flag handling is skipped.
            // The flags stay set until it ends.
            if (body.hasEnded()) body.setAction(0);
            return;
        }
        boolean landed = false;
        // A jump request lowers jumpsLeft first. Going to 1 is the first jump, and going to 0 is
        // the second jump, shown with action 8 after the animation switch. A falling pose (action
        // 3) spends the jump without lifting.
        if (jumpsLeft > 0 && (flags & 0x08) != 0)
        {
            jumpsLeft--;
            switch (jumpsLeft)
            {
            case 0:
                if (body.action != 3)
                {
                    landed = true;
                    verticalSpeed = -12;
                    // In gameMode 2 on mission 8, a double jump requests transition 9.
                    if (GameCanvas.missionIndex == 8 && GameCanvas.gameMode == 2) GameCanvas.requestTransition((byte) 9);
                }
                break;
            case 1:
                if (body.action != 3)
                {
                    body.setAction(7);
                    verticalSpeed = -12;
                }
                break;
            }
        }
        // While jump is held on the first jump's rise, up to 4 ticks add jumpBoost. For example,
        // -12 with -3 boosts moves up 15, 14, 13 and 12 px on the first four ticks.
        if (jumpsLeft >= 1 && verticalSpeed < 0 && boostTicks > 0 && (flags & 0x20) != 0)
        {
            boostTicks--;
            verticalSpeed += jumpBoost;
        }
        // Gravity and landing run before the ground test below, so a jump started this tick is
        // already airborne there.
        moveAlongPath();
        // Aim and shooting run only when airborne or when no horizontal move is requested. Walking
        // on ground ignores the fire and hop bits.
        if (!isGrounded() || pendingMove != 1 && pendingMove != 0 && (flags & 0x02) == 0 && (flags & 0x04) == 0)
        {
            if ((flags & 0x01) != 0)
            {
                // An empty non-default weapon falls back to type 0. That refills energy to 120, so
                // the same tick goes on to updateTick.
                if (energy <= 0 && weapon.type != 0) setWeapon((byte) 0);
                if (energy <= 0 || isSelected() || collided) updateAi();
                else updateTick();
            }
            else if ((flags & 0x40) != 0) jump();
            else
            {
                // Releasing fire resets the rate limiter, so the next press fires on its first
                // tick (the counter becomes 1). Aim poses revert to standing 0 or airborne 7.
                tickCounter = 0;
                switch (body.action)
                {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    body.setAction(0);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    body.setAction(7);
                    break;
                }
            }
        }
        // pendingMove lets a move continue without the input being set again each tick.
        if (pendingMove == 1) flags |= 0x02;
        else if (pendingMove == 0) flags |= 0x04;
        boolean moved_left = true;
        boolean moved_right = true;
        if ((flags & 0x02) != 0) moveLeft();
        else moved_left = false;
        if ((flags & 0x04) != 0) moveRight();
        else moved_right = false;
        // In gameMode 2 on mission 7, dropping through requests transition 8.
        if ((flags & 0x10) != 0 && lv.canDropAt(body.x, body.y))
        {
            droppingThrough = true;
            if (GameCanvas.missionIndex == 7 && GameCanvas.gameMode == 2) GameCanvas.requestTransition((byte) 8);
        }
        // Flags are cleared here after use. Only the action-24 branch below can set a bit that
        // carries into the next tick.
        flags = 0;
        switch (body.action)
        {
        case 0:
            body.animate();
            break;
        case 1:
            // The walk animation stops as soon as no move bit was set this tick.
            if (moved_left == false && moved_right == false)
            {
                body.setAction(0);
                break;
            }
            body.animate();
            break;
        case 4:
            // The jump() hop drifts backward while airborne and settles to idle once it has
            // finished and landed.
            if (body.isFinished())
            {
                if (isGrounded()) body.setAction(0);
            }
            else
            {
                if (!isGrounded())
                {
                    if (body.flipped)
                    {
                        switch (lv.probeRight(body.x, body.y, hitWidth, hitHeight))
                        {
                        case -1:
                        case 0:
                            body.moveX(baseSpeed - 3);
                            break;
                        }
                    }
                    else
                    {
                        switch (lv.probeLeft(body.x, body.y, hitWidth, hitHeight))
                        {
                        case -1:
                        case 0:
                            body.moveX(-(baseSpeed - 3));
                            break;
                        }
                    }
                }
                body.animate();
            }
            moveAlongPath();
            snapToTile(true);
            break;
        case 8:
            if (body.hasEnded()) body.setAction(7);
            break;
        case 24:
            if (shooting)
            {
                body.animate();
                break;
            }
            if (body.isFinished())
            {
                body.setAction(0);
                break;
            }
            // In the action-24 pose, phase 2 sets the fire bit for the next tick, so the agent
            // starts shooting again by itself.
            if (body.phase == 2)
            {
                setFlag(0x01);
                body.animate();
            }
            else body.animate();
            break;
        default:
            body.animate();
            break;
        }
        // Set after the animation switch so the second jump's pose 8 is not overwritten in the
        // same tick.
        if (landed) body.setAction(8);
        weapon.update();
        checkProximity();
        updateInRange();
        // Grid cell of the foot point, used by code that works in tiles.
        tileX = (short) (body.x / lv.tileWidth);
        tileY = (short) (body.y / lv.tileHeight);
    }

    /** Marks both this agent and the player as collided when an AI agent is close to the player */
    public void checkProximity()
    {
        Agent player = GameCanvas.player;
        // Within 15 px on both axes, both this agent and the player are marked collided. That puts
        // each into the no-shoot path (updateAi and action 24) until updateFacing clears it.
        if (!isPlayer && Math.abs(player.body.x - body.x) < 15 && Math.abs(player.body.y - body.y) < 15)
        {
            collided = true;
            player.collided = true;
        }
    }

    public void heal(int amount)
    {
        // Clamped at maxHealth, so overhealing is lost.
        health += amount;
        if (health > maxHealth) health = maxHealth;
    }

    public void addEnergy(int amount)
    {
        energy += amount;
        if (energy > 120) energy = 120;
    }

    public void moveLeft()
    {
        Level lv = GameCanvas.level;
        // While facing right, the first left input only turns around and does not move. With fire
        // held (0x01) the body keeps facing, but the aim is still mirrored.
        if (!body.flipped)
        {
            // Facing right: turn around and mirror the aim angle
            if ((flags & 0x01) == 0) body.flipped = true;
            // The aim is mirrored as 360 − angle: for example, 60 becomes 300, so the aim stays at
            // the same height on the other side.
            weapon.aimAngle = (short) (180 - (weapon.aimAngle - 180));
            return;
        }
        short mc = 0;
        // Any tile kind other than 0 or -1 under the feet shows the walk animation, unless a jump
        // pose (7 or 8) is playing.
        switch (mc = lv.checkSlope(this))
        {
        case 0:
        case -1:
            break;
        default:
            if (body.action != 7 && body.action != 8) body.setAction(1);
            break;
        }
        // Moving left climbs kinds 1 and 4 (rising right) and slides back on kinds 2 and 8 (rising
        // left).
        switch (mc)
        {
        case 1:
        case 4:
            climb();
            return;
        case 2:
        case 8:
            slideBack();
            return;
        default:
            // On flat ground the tile ahead decides: free (-1, 0) moves by speed, and a slope
            // ahead starts the matching climb or slide.
            switch (lv.probeLeft(body.x, body.y, hitWidth, hitHeight))
            {
            case -1:
            case 0:
                body.moveX(-speed);
                // The left edge is clamped at x 8.
                if (body.x < 8) body.x = 8;
                if (speed == baseSpeed + 4 && body.x < 8) body.x = 8;
                break;
            case 1:
            case 4:
                climb();
                return;
            case 2:
            case 8:
                slideBack();
                return;
            }
        }
    }


    public void slideBack()
    {
        Level lv = GameCanvas.level;
        // Moves left by speed and up by speed/2, following a slope that rises to the left.
        body.moveX(-speed);
        body.moveY(-speed / 2);
        snapToTile(true);
        // Stepping off the slope moves the foot to the bottom of its row: for example, y 50 with
        // 16-px tiles becomes 64.
        switch (lv.checkSlope(this))
        {
        case -1:
        case 0:
            body.y = (body.y / lv.tileHeight + 1) * lv.tileHeight;
            break;
        }
    }

    public void slideForward()
    {
        Level lv = GameCanvas.level;
        // Mirror of slideBack: right by speed and up by speed/2, with the same bottom-of-row fix
        // when leaving the slope.
        body.moveX(speed);
        body.moveY(-speed / 2);
        snapToTile(true);
        switch (lv.checkSlope(this))
        {
        case -1:
        case 0:
            body.y = (body.y / lv.tileHeight + 1) * lv.tileHeight;
            break;
        }
    }

    public void walk()
    {
        // Moves right and down by speed/2 to follow a descending slope.
        body.moveX(speed);
        body.moveY(speed / 2);
        snapToTile(true);
    }

    public void climb()
    {
        Level lv = GameCanvas.level;
        // Moves left by speed−2 and down by speed/2−1.
        body.moveX(-speed + 2);
        body.moveY(speed / 2 - 1);
        snapToTile(true);
        // Stepping off the slope lifts the foot to the top of the row above: for example, y 50
        // with 16-px tiles becomes 32.
        switch (lv.checkSlope(this))
        {
        case -1:
        case 0:
            body.y = (body.y / lv.tileHeight - 1) * lv.tileHeight;
            break;
        }
    }

    public void moveRight()
    {
        Level lv = GameCanvas.level;
        if (body.flipped)
        {
            // Facing left: turn around and mirror the aim angle
            if ((flags & 0x01) == 0) body.flipped = false;
            // Same mirror as in moveLeft, 360 − angle: for example, 300 becomes 60.
            weapon.aimAngle = (short) (180 + (180 - weapon.aimAngle));
            return;
        }
        short mc = 0;
        switch (mc = lv.checkSlope(this))
        {
        case 0:
        case -1:
            break;
        default:
            if (body.action != 7 && body.action != 8) body.setAction(1);
            break;
        }
        // Moving right slides forward on kinds 1 and 4 and walks on kinds 2 and 8, the mirror of
        // moveLeft.
        switch (mc)
        {
        case 1:
        case 4:
            slideForward();
            return;
        case 2:
        case 8:
            walk();
            return;
        default:
            switch (lv.probeRight(body.x, body.y, hitWidth, hitHeight))
            {
            case -1:
            case 0:
                body.moveX(speed);
                // The right edge is clamped 8 px inside the level width.
                if (body.x > lv.tileWidth * lv.columns - 8) body.x = lv.tileWidth * lv.columns - 8;
                if (speed == baseSpeed + 4 && body.x > lv.tileWidth * lv.columns - 8) body.x = lv.tileWidth * lv.columns - 8;
                break;
            case 1:
            case 4:
                slideForward();
                return;
            case 2:
            case 8:
                walk();
                return;
            }
        }
    }


    public void setMode(byte mode)
    {
        this.mode = mode;
        {
            // Mode 1 starts the death hop that updateMode follows. Mode 2 refills health before
            // the respawn effect.
            switch (this.mode)
            {
            case 1:
                jump();
                break;
            case 2:
                health = maxHealth;
                break;
            }
            return;
        }
    }

    /** Simulates jump arc to compute and cache peak height for trajectory */
    public int measureLeap(int phase)
    {
        // Cached heights are reused. A real height of 0 looks the same as not computed, so it
        // would be simulated again.
        if (phase == 1 && shortJumpDist != 0) return shortJumpDist;
        if (phase == 2 && longJumpDist != 0) return longJumpDist;
        // The simulation moves the real body. snapshot and restore, together with the saved speed,
        // flags, boost and jumps, put everything back before returning.
        body.snapshot();
        short prevSpeed = -12;
        int startY = body.y;
        short saveSpeed = verticalSpeed;
        int saveFlags = flags;
        byte saveBoost = boostTicks;
        byte saveJumps = jumpsLeft;
        verticalSpeed = -12;
        boostTicks = 4;
        // Phase 1 allows no extra jump and stops at the first apex. Phase 2 allows one extra jump
        // at the apex and measures the second apex.
        jumpsLeft = (byte) (phase - 1);
        trajectory = body.x;
        // Each pass is one simulated tick: boost, then moveVertical. For example, with jumpBoost
        // -3 and no ceiling the rises are 15, 14, 13, 12, 8 and 4, a height of 66 px.
        while (true)
        {
            if (boostTicks > 0)
            {
                boostTicks--;
                verticalSpeed += jumpBoost;
            }
            moveVertical();
            // The apex is the tick where speed goes from negative to zero or positive. The loop
            // ends only at an apex when no extra jump is left or the agent is grounded.
            if (prevSpeed < 0 && verticalSpeed >= 0)
            {
                if (jumpsLeft <= 0 || isGrounded())
                {
                    lowestY = body.y;
                    jumpsLeft = saveJumps;
                    boostTicks = saveBoost;
                    flags = saveFlags;
                    verticalSpeed = saveSpeed;
                    body.y = startY;
                    // The height is startY minus the apex y, positive for upward.
                    if (phase == 1) shortJumpDist = body.y - lowestY;
                    else longJumpDist = body.y - lowestY;
                    body.restore();
                    return body.y - lowestY;
                }
                jumpsLeft--;
                verticalSpeed = -12;
            }
            prevSpeed = verticalSpeed;
            trajectory += speed;
        }
    }

    public void requestJump(boolean isAtLand)
    {
        // A grounded agent starts a jump. The held bit 0x20 is always set, so the first jump keeps
        // its boost while the request continues.
        if (isGrounded()) flags |= 0x08;
        flags |= 0x20;
        // Allow another jump at the top of the arc
        if (prevVerticalSpeed < 0 && verticalSpeed >= 0 && isAtLand && jumpsLeft > 0)
        {
            flags |= 0x08;
            prevVerticalSpeed = verticalSpeed;
        }
        // Stored on every call so the next call can detect the apex crossing.
        prevVerticalSpeed = verticalSpeed;
    }

    /** Integrates vertical velocity, handling jump arcs and landing */
    public void moveVertical()
    {
        Level lv = GameCanvas.level;
        // Same physics as moveAlongPath, minus the platform skip, the landing counter and the
        // extra lift. measureLeap uses it for simulated arcs.
        int stepCount = Math.abs(verticalSpeed);
        for (byte i = 0; i < stepCount; i++)
        {
            if (verticalSpeed < 0)
            {
                if (lv.canMoveUp(body.x, body.y, hitWidth, hitHeight)) body.moveY(-1);
                else verticalSpeed = 0;
            }
            else if (verticalSpeed > 0)
            {
                switch (body.action)
                {
                case 7:
                case 8:
                    body.setAction(3);
                    break;
                }
                // Falling moves one pixel per step and checks ground each time, so fast falls
                // cannot pass through thin ground. Dropping through keeps moving down instead of
                // landing.
                if (isGrounded())
                {
                    if (droppingThrough)
                    {
                        body.moveY(1);
                    }
                    else
                    {
                        switch (body.action)
                        {
                        case 3:
                        case 7:
                        case 8:
                            body.setAction(0);
                            break;
                        }
                        pendingMove = -1;
                        jumpsLeft = 2;
                        boostTicks = 4;
                        verticalSpeed = 0;
                        snapToTile(false);
                    }
                }
                else
                {
                    body.moveY(1);
                    droppingThrough = false;
                }
            }
        }
        // After the steps, landing resets jumps to 2, boost to 4 and speed to 0. When dropping
        // through, gravity continues. When airborne, gravity adds 4 and a walking pose becomes a
        // fall.
        if (verticalSpeed >= 0 && isGrounded())
        {
            if (!droppingThrough)
            {
                switch (body.action)
                {
                case 3:
                case 7:
                case 8:
                    body.setAction(0);
                    break;
                }
                pendingMove = -1;
                verticalSpeed = 0;
                jumpsLeft = 2;
                boostTicks = 4;
            }
            else
            {
                verticalSpeed += 4;
                if (verticalSpeed >= 0) body.setAction(3);
            }
        }
        else
        {
            if (body.action == 1) body.setAction(7);
            verticalSpeed += 4;
            droppingThrough = false;
        }
    }

    /** Applies vertical velocity and landing unless riding a platform */
    public void moveAlongPath()
    {
        // A grabbed agent gets no vertical movement here. Its height comes from the platform it
        // rides.
        if (!grabbed)
        {
            Level lv = GameCanvas.level;
            int numSteps = Math.abs(verticalSpeed);
            // One pixel per step, up to |verticalSpeed| steps. Rising stops at any blocked pixel
            // by setting speed to 0.
            for (byte i = 0; i < numSteps; i++)
            {
                if (verticalSpeed < 0)
                {
                    if (lv.canMoveUp(body.x, body.y, hitWidth, hitHeight)) body.moveY(-1);
                    else verticalSpeed = 0;
                    // On the first jump, steps after the 16th lift an extra 2 px each, so only
                    // speeds beyond 16 gain from it.
                    if (jumpsLeft == 1 && Math.abs(i) > 15) body.moveY(-2);
                }
                else if (verticalSpeed > 0)
                {
                    switch (body.action)
                    {
                    case 7:
                    case 8:
                        body.setAction(3);
                        break;
                    }
                    // The landing on a step snaps the foot with alignTop false, so flat tiles keep
                    // their height and only slopes are fitted.
                    if (isGrounded())
                    {
                        if (droppingThrough)
                        {
                            body.moveY(1);
                        }
                        else
                        {
                            switch (body.action)
                            {
                            case 3:
                            case 7:
                            case 8:
                                body.setAction(0);
                                break;
                            }
                            pendingMove = -1;
                            jumpsLeft = 2;
                            boostTicks = 4;
                            verticalSpeed = 0;
                            snapToTile(false);
                        }
                    }
                    else
                    {
                        body.moveY(1);
                        droppingThrough = false;
                    }
                }
            }
            // End-of-tick ground check: on ground the jump state resets, and in the air gravity
            // adds 4 for the next tick.
            if (verticalSpeed >= 0 && isGrounded())
            {
                if (!droppingThrough)
                {
                    switch (body.action)
                    {
                    case 3:
                    case 7:
                    case 8:
                        body.setAction(0);
                        bumpCount++;
                        break;
                    }
                    pendingMove = -1;
                    verticalSpeed = 0;
                    jumpsLeft = 2;
                    boostTicks = 4;
                }
                else
                {
                    // While dropping through, gravity still builds so the next tick steps the
                    // agent down through the platform.
                    verticalSpeed += 4;
                    if (verticalSpeed >= 0) body.setAction(3);
                }
            }
            else
            {
                // Walking off an edge switches to the fall pose 7, and any drop-through ends once
                // airborne.
                if (body.action == 1) body.setAction(7);
                verticalSpeed += 4;
                droppingThrough = false;
            }
            return;
        }
    }

    /** Snaps the agent's position to the surface of the tile it stands in */
    public void snapToTile(boolean alignTop)
    {
        Level lv = GameCanvas.level;
        short sk = -1;
        // The slope kind comes from the foot's cell in slopeGrid. -1 there means no entry, and the
        // position is left alone.
        if (lv.slopeGrid[body.y / lv.tileHeight][body.x / lv.tileWidth] != -1) sk = lv.slopeKinds[lv.slopeGrid[body.y / lv.tileHeight][body.x / lv.tileWidth]];
        switch (sk)
        {
        case 1:
            // The same surface formulas as isGrounded, applied as a snap. For example, kind 4 at
            // x%16 = 6 in the row starting at 48 gives y 64 − 3 = 61.
            body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth + lv.tileWidth) / 2;
            break;
        case 2:
            body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth + lv.tileWidth) / 2;
            return;
        case 4:
            body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (body.x % lv.tileWidth) / 2;
            return;
        case 8:
            body.y = (body.y / lv.tileHeight) * lv.tileHeight + lv.tileHeight - (lv.tileWidth - body.x % lv.tileWidth) / 2;
            return;
        case 16:
        case 64:
        case 128:
            // Flat tiles snap to the row top only when alignTop is true: for example, y 50 becomes
            // 48.
            if (alignTop)
            {
                body.y = (body.y / lv.tileHeight) * lv.tileHeight;
                return;
            }
            break;
        }
    }

    /** Constructs the Agent with stat preset index (1-based) and sprites */
    public Agent(int statIndex, SpriteSheet bodySheet, SpriteSheet weaponSheet)
    {
        // statIndex is 1-based and must be at least 1, because the stat row used is statIndex−1.
        kind = (byte) statIndex;
        collided = false;
        selected = false;
        // statTable columns used: 0 attack, 1 strength, 2 defense, 3 baseSpeed, 5 maxHealth.
        attack = (short) GameConfig.statTable[statIndex - 1][0];
        strength = (short) GameConfig.statTable[statIndex - 1][1];
        defense = (short) GameConfig.statTable[statIndex - 1][2];
        baseSpeed = (short) GameConfig.statTable[statIndex - 1][3];
        maxHealth = (short) GameConfig.statTable[statIndex - 1][5];
        health = maxHealth;
        speed = baseSpeed;
        lives = GameConfig.startingLives;
        energy = 120;
        body = new Body(bodySheet);
        if (weapon != null) weapon.release();
        weapon = new Weapon(weaponSheet, this, (byte) 0);
        // Sprites load before setMode(0) so the effect Body exists for the first render.
        loadSprites();
        setMode((byte) 0);
    }

    public void setWeapon(byte type)
    {
        // Every weapon change refills energy to 120 and rebuilds the bullets for the new type.
        weapon.type = type;
        weapon.createBullets();
        energy = 120;
    }

    /** Attaches an AI behavior strategy */
    public void setBehavior(Behavior b)
    {
        behavior = b;
        // The behavior is bound back to this agent. b must not be null, since bind is called on
        // it.
        behavior.bind(this);
    }

    public boolean isFree()
    {
        if (selected) return false;
        return true;
    }

    /** Releases the weapon and drops sprite references for GC */
    public void dispose()
    {
        body = null;
        weapon.release();
        weapon = null;
        effect = null;
        // effectSheet is static, so clearing it here clears it for every Agent until loadSprites
        // runs again. body and weapon are null afterwards, so the agent must not be updated or
        // drawn again.
        effectSheet = null;
        System.gc();
    }
}
