/*
 * Runs one agent's gun: a Body pose from the gun sheet for the weapon type, plus a pool of twelve
 * bullets reused in place. createBullets builds the pose and pool and sets the per-type stats.
 * aimAtTarget picks the nearest target, and computeAim turns it into aimAngle plus a heading
 * snapped to 30 degrees. shoot then launches free bullets from the pose's offset point. update
 * animates the pose and flies bullets, checkHits tests the pose's hit rectangle against targets,
 * and render draws everything relative to the level camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 1.处理精灵动画
 * 2.显示子弹
 *  
 */
public final class Weapon {

    public Body pose = null; // 持枪姿势
    /**
     * Static, so every weapon shares it; createBullets sets it back to 12 on each call.
     */
    public static byte bulletCount = 12; // 子弹数量
    public Bullet[] bullets; // 子弹列表




    public byte type; // 武器类型（分几种子弹）
    public Agent owner;
    /**
     * Fine aim in degrees from computeAim. heading holds the same angle rounded to a multiple of
     * 30, which setHeading maps to a pose action.
     */
    public short aimAngle;
    public short heading; // 当前瞄向
    public byte damage; // 伤害值
    public short power = 5;
    public static SpriteSheet sheet = null; // 子弹动画
    public int fireDelay; // 发射子弹间隔
    public int spread;

    /**
     * The pose built from the given sheet is replaced at once by createBullets with one built from
     * the gun sheet for type.
     */
    public Weapon(SpriteSheet sheet, Agent owner, byte type) {
        this.owner = owner;
        this.type = type;
        pose = new Body(sheet);
        createBullets();
    }

    /**
     * Rebuilds the pose and bullet pool for the current type, so it must be called again after
     * type changes. The stats are set once per bullet inside the loop, with the same values each
     * time. Any type other than 1, 2 or 3 gets the plain shot stats.
     */
    public final void createBullets() {
        if (pose != null) {
            pose = null;
        }
        pose = new Body(GameCanvas.gunSheets[type]);
        if (bullets != null) {
            bullets = null;
        }
        bulletCount = 12;//子弹数量
        bullets = new Bullet[bulletCount];
 
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
            switch (this.type) {
                case 1: //火枪
                    bullets[i].init("fire_bullet", this);
                    power = 5;
                    damage = 5;
                    fireDelay = 15;
                    spread =3;
                    break;
                case 2:
                    bullets[i].init("ice_bullet", this);
                    power = 2;
                    damage = 5;
                    fireDelay = 18;
                    spread = 2;
                    break;
                case 3:
                    bullets[i].init("special_bullet", this);
                    power = 3;
                    damage = 4;
                    fireDelay = 16;
                    spread = 3;
                    break;
                default:
                    bullets[i].init("shot", this);
                    power = 2;
                    damage = 2;
                    fireDelay =18;
                    spread =2;
                    break;
            }

        }
    }
    /**
     * 获取攻击者能量
     */
    public final int getOwnerEnergy() {
        return owner.energy;
    }

    /**
     * 射出子弹
     */
    public final void shoot() {
        // The pose is placed at the owner's offset point, and bullets start from the pose's own
        // offset point. Types 0 to 2 fire along heading and type 3 along aimAngle, so aiming
        // should come first; any other type launches nothing.
        int shotOffsetX = owner.body.x + owner.body.offsetX();
        int shotOffsetY = owner.body.y + owner.body.offsetY();
        this.pose.flipped = this.owner.body.flipped;
        setHeading(this.heading);
        pose.x = shotOffsetX;
        pose.y = shotOffsetY;
        int x = pose.x + pose.offsetX();
        int y = pose.y + pose.offsetY();
        switch (this.type) {
            case 0:
            case 1:
            case 2:
                // Takes the first bullet that is not in flight; if all twelve are in flight, the
                // shot is dropped.
                int i = 0;
                while (i < this.bullets.length) {
                    if (!this.bullets[i].inFlight) {
                        this.bullets[i].launch((byte)0, x, y, (byte)32, this.heading);
                        this.bullets[i].motion.start();
                        break;
                    }
                    ++i;
                }
                return;
            case 3:
                // Scans slots in groups of three and fires at aimAngle minus 30, aimAngle, and
                // aimAngle plus 30, but only when a whole group is free. This needs the pool size
                // to be a multiple of three, as 12 is.
                int group = 0;
                while (group < this.bullets.length) {
                    if (!this.bullets[group].inFlight && !this.bullets[group + 1].inFlight && !this.bullets[group + 2].inFlight) {
                        this.bullets[group].launch((byte)0, x, y, (byte)32, addAngle(this.aimAngle, (short)-30));
                        this.bullets[group + 1].launch((byte)0, x, y, (byte)32, this.aimAngle);
                        this.bullets[group + 2].launch((byte)0, x, y, (byte)32, addAngle(this.aimAngle, (short)30));
                        return;
                    }
                    group += 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 计算角度
     */
    public final short addAngle(short angle, short delta) {
        // Wraps the sum into range: 350 plus 30 gives 20, and 10 minus 30 gives 340. A sum of
        // exactly 360 stays 360, which setHeading treats the same as 0.
        if (angle + delta > 360) {
            return (short)(angle + delta - 360);
        }
        if (angle + delta < 0) {
            return (short)(360 + (angle + delta));
        }
        return (short)(angle + delta);
    }

    /**
     * Places the pose, then tests its hit rectangle against targets unless the owner is mid-shot.
     * A player's weapon hits every other agent in attack range and every live NPC that it
     * overlaps. Any other owner's weapon hits only the player, and only while the player's mode is
     * 0, plus any overlapping live NPCs.
     */
    public final void checkHits() {
        int x = this.owner.body.x + this.owner.body.offsetX();

        int y = this.owner.body.y + this.owner.body.offsetY();
        this.pose.flipped = this.owner.body.flipped;
        setHeading(this.heading);
        this.pose.x = x;
        this.pose.y = y;
        if (this.owner.shooting) {
            return;
        }
        Agent[] enemies = GameCanvas.enemies;
        Npc[] npcs = GameCanvas.level.npcs;
        if (this.owner.isPlayer) {
            for (int i = 0; i < enemies.length; i++) {
                if (i != GameConfig.playerIndex && enemies[i].inAttackRange && GameConfig.rectsOverlap(this.pose.x + this.pose.offsetX(), this.pose.y + this.pose.offsetY(), this.pose.hitWidth(), this.pose.hitHeight(), enemies[i].getAttackArea().x, enemies[i].getAttackArea().y, enemies[i].getAttackArea().width, enemies[i].getAttackArea().height)) {
                    // The struck agent is turned to face opposite to the attacker's facing.
                    if (this.owner.body.flipped) {
                        enemies[i].body.flipped = false;
                    } else {
                        enemies[i].body.flipped = true;
                    }
                    enemies[i].applyHit(-1, this.owner.strength);
                    enemies[i].behavior.struck = true;
                    LogScreen.log("===========hit the enemy");
                }
            }
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i].alive && GameConfig.rectsOverlap(this.pose.x + this.pose.offsetX(), this.pose.y + this.pose.offsetY(), this.pose.hitWidth(), this.pose.hitHeight(), npcs[i].hitBox().x, npcs[i].hitBox().y, npcs[i].hitBox().width, npcs[i].hitBox().height)) {
                    npcs[i].onHit();
                    LogScreen.log("===========hit the npc");
                }
            }
        } else {
            if (GameConfig.rectsOverlap(this.pose.x + this.pose.offsetX(), this.pose.y + this.pose.offsetY(), this.pose.hitWidth(), this.pose.hitHeight(), enemies[GameConfig.playerIndex].getAttackArea().x, enemies[GameConfig.playerIndex].getAttackArea().y, enemies[GameConfig.playerIndex].getAttackArea().width, enemies[GameConfig.playerIndex].getAttackArea().height) && enemies[GameConfig.playerIndex].mode == 0) {
                if (this.owner.body.flipped) {
                    enemies[GameConfig.playerIndex].body.flipped = false;
                } else {
                    enemies[GameConfig.playerIndex].body.flipped = true;
                }
                enemies[GameConfig.playerIndex].applyHit(-1, this.owner.strength);
                // Here the flag is set on the attacker's own behavior, not on the player's.
                this.owner.behavior.hit = true;
                LogScreen.log("================= hit the hero");
            }
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i].alive && GameConfig.rectsOverlap(this.pose.x + this.pose.offsetX(), this.pose.y + this.pose.offsetY(), this.pose.hitWidth(), this.pose.hitHeight(), npcs[i].hitBox().x, npcs[i].hitBox().y, npcs[i].hitBox().width, npcs[i].hitBox().height)) {
                    npcs[i].onHit();
                    LogScreen.log("===========hit the npc");
                }
            }
            return;
        }
    }

    /**
     * With owner action 7 the pose plays once and then holds its last frame; any other action
     * keeps it animating on each call. Each in-flight bullet then advances one step.
     */
    public final void update() {
        switch (this.owner.body.action) {
            case 7:
                if (!this.pose.isFinished()) {
                    this.pose.animate();
                }
                break;
            default:
                this.pose.animate();
        }
        for (int i = 0; i < this.bullets.length; i++) {
            if (this.bullets[i].inFlight) {
                this.bullets[i].fly();
            }
        }

    }

    /**
     * Only owner actions 9 to 22 take the new heading; otherwise heading keeps its old value. The
     * pose then shows action 7 for owner action 24, and action 8 for any other action.
     */
    public final void setHeading(short direct) {
        switch (this.owner.body.action) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                this.heading = direct;
                // Each pair of angles mirrors across the vertical and shares one pose action, from
                // 6 at 0 or 360 down to 0 at 180; for example, 90 and 270 both give 3. A heading
                // that is not a multiple of 30 leaves the pose action unchanged.
                switch (this.heading) {
                    case 0:
                    case 360:
                        this.pose.setAction(6);
                        break;
                    case 30:
                    case 330:
                        this.pose.setAction(5);
                        return;
                    case 60:
                    case 300:
                        this.pose.setAction(4);
                        return;
                    case 90:
                    case 270:
                        this.pose.setAction(3);
                        return;
                    case 120:
                    case 240:
                        this.pose.setAction(2);
                        return;
                    case 150:
                    case 210:
                        this.pose.setAction(1);
                        return;
                    case 180:
                        this.pose.setAction(0);
                        return;
                }
                break;
            case 24:
                this.pose.setAction(7);
                return;
            default:
                this.pose.setAction(8);
        }
    }

    /**
     * Repins the pose to the owner and resyncs its flip and action before drawing, as shoot and
     * checkHits do. Bullets are drawn after the gun.
     */
    public final void render() {
        Graphics g = GameCanvas.g;
        Level scene = GameCanvas.level;
        int shotOffsetX = this.owner.body.x + this.owner.body.offsetX();
        int shotOffsetY = this.owner.body.y + this.owner.body.offsetY();
        this.pose.flipped = this.owner.body.flipped;
        setHeading(this.heading);
        this.pose.x = shotOffsetX;
        this.pose.y = shotOffsetY;
        this.pose.draw(g, scene.cameraX, scene.cameraY);
        renderBullets();
    }

    public final void renderBullets() {
        Graphics g = GameCanvas.g;
        Level scene = GameCanvas.level;
        DrawUtil.resetClip();
        // A bullet that is not in flight but is exploding plays its explosion once. When the
        // explosion finishes, the flag is cleared and the explosion is reset for the next use.
        // Slots that are neither in flight nor exploding are skipped.
        for (int i = this.bullets.length - 1; i >= 0; i--) {
            if (this.bullets[i].inFlight) {
                this.bullets[i].draw(g, scene.cameraX, scene.cameraY);
            } else if (this.bullets[i].exploding) {
                this.bullets[i].explosion.setAction(0);
                this.bullets[i].explosion.draw(g, scene.cameraX, scene.cameraY);
                if (!this.bullets[i].explosion.isFinished()) {
                    this.bullets[i].explosion.animate();
                } else {
                    this.bullets[i].exploding = false;
                    this.bullets[i].explosion.reset();
                }
            }
        }
    }

    /**
     * Starts aiming straight ahead, 90 when unflipped or 270 when flipped, and keeps that when no
     * target qualifies. Apart from the player, whose distance replaces the bound, a candidate must
     * beat a squared distance of 99999: dx 200 and dy 250 give 102500, which never wins.
     */
    public final void aimAtTarget() {
        if (!this.pose.flipped) {
            this.heading = 90;
            this.aimAngle = 90;
        } else {
            this.heading = 270;
            this.aimAngle = 270;
        }
        int minDistance = 99999;
        int target = -1;
        int targetsHero = 0;
        int targetsEnemy = 0;
        // A player's weapon prefers the nearest non-eliminated enemy in attack range and considers
        // NPCs only when no enemy qualifies.
        if (this.owner.isPlayer) {
            Agent[] enemies = GameCanvas.enemies;
            Npc[] npcs = GameCanvas.level.npcs;
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].isPlayer && !enemies[i].eliminated && enemies[i].inAttackRange) {
                    int tempDistance = distanceSquared(enemies[i].body.x, this.owner.body.x, enemies[i].body.y, this.owner.body.y);
                    if (minDistance > tempDistance) {
                        minDistance = tempDistance;
                        target = i;
                        targetsEnemy = 1;
                    }
                }
            }
            if (targetsEnemy == 0) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i].alive) {
                        int tempDistance = distanceSquared(npcs[i].body.x, this.owner.body.x, npcs[i].body.y, this.owner.body.y);
                        if (minDistance > tempDistance) {
                            minDistance = tempDistance;
                            target = i;
                            targetsEnemy = 0;
                        }
                    }
                }
            }
            if (target != -1) {
                if (targetsEnemy != 0) {
                    // Aims from the owner's mid-height to the target's mid-height; NPCs are aimed
                    // at 6 above their base point instead.
                    computeAim(enemies[target].body.x, enemies[target].body.y - (enemies[target].hitHeight / 2), this.owner.body.x, this.owner.body.y - (this.owner.hitHeight / 2));
                    return;
                }
                int targetX = npcs[target].body.x;
                int targetY = npcs[target].body.y;
                computeAim(targetX, targetY - 6, this.owner.body.x, this.owner.body.y - (this.owner.hitHeight / 2));
                return;
            }
            return;
        }
        // Any other owner takes the player whenever the player is in attack range, but a live,
        // visible NPC that is strictly closer wins instead.
        Agent player = GameCanvas.player;
        Npc[] npcs2 = GameCanvas.level.npcs;
        if (player.inAttackRange) {
            minDistance = distanceSquared(player.body.x, this.owner.body.x, player.body.y, this.owner.body.y);
            targetsHero = 1;
            target = GameConfig.playerIndex;
        }
        for (int i = 0; i < npcs2.length; i++) {
            if (npcs2[i].alive && !npcs2[i].hidden) {
                int tempDistance2 = distanceSquared(npcs2[i].body.x, this.owner.body.x, npcs2[i].body.y, this.owner.body.y);
                if (minDistance > tempDistance2) {
                    minDistance = tempDistance2;
                    target = i;
                    targetsHero = 0;
                }
            }
        }
        if (target != -1) {
            if (targetsHero != 0) {
                computeAim(player.body.x, player.body.y - (player.hitHeight / 2), this.owner.body.x, this.owner.body.y - (this.owner.hitHeight / 2));
                return;
            }
            int targetX = npcs2[target].body.x;
            int targetY = npcs2[target].body.y;
            computeAim(targetX, targetY - 6, this.owner.body.x, this.owner.body.y - (this.owner.hitHeight / 2));
        }
    }

    /**
     * Takes both x values first, then both y values: (3, 0, 4, 0) gives 9 plus 16, which is 25.
     */
    public final int distanceSquared(int x0, int x1, int y0, int y1) {
        int iX = (x0 - x1) * (x0 - x1);
        int iY = (y0 - y1) * (y0 - y1);
        return iX + iY;
    }

    /**
     * With a vertical gap under 15 the aim is level: 90 when dX is 0 or more, 270 when it is
     * negative. In the other branch dY is at least 15 in size, so the division below never divides
     * by zero.
     */
    public final void computeAim(int targetX, int targetY, int fromX, int fromY) {
        int dX = targetX - fromX;
        int dY = targetY - fromY;
        if (Math.abs(dY) < 15) {
            if (dX >= 0) {
                this.aimAngle = 90;
            } else {
                this.aimAngle = 270;
            }
        } else {
            // The signs of dX and dY pick a 90-degree band. With dX of 0 no branch matches, so the
            // whole 0 to 360 band is searched.
            int angle_min = 0;
            int angle_max = 360;
            if (dX > 0 && dY > 0) {
                angle_min = 0;
                angle_max = 90;
            } else if (dX > 0 && dY < 0) {
                angle_min = 90;
                angle_max = 180;
            } else if (dX < 0 && dY < 0) {
                angle_min = 180;
                angle_max = 270;
            } else if (dX < 0 && dY > 0) {
                angle_min = 270;
                angle_max = 360;
            }
            // The band is widened by 20 on each side and scanned in steps of 10, skipping 90 and
            // 270. It keeps the angle whose GameConfig.lookup value is nearest to ratio, which is
            // dX over dY scaled by 10000. For the 0 to 90 band, the scan runs from -20 to 100.
            short begin = (short)(angle_min - 20);
            short end = (short)(angle_max + 20);
            int ratio = (dX * 10000) / dY;
            long diff = 1999999999;
            for (short i = begin; i < end; i = (short)(i + 10)) {
                if (i != 90 && i != 270) {
                    long temp = Math.abs(GameConfig.lookup(i) - ratio);
                    if (temp < diff) {
                        diff = temp;
                        this.aimAngle = i;
                    }
                }
            }
        }
        // Rounds to the nearest multiple of 30, with ties going down: 50 becomes 60, 40 becomes
        // 30, and 45 becomes 30.
        this.heading = (short)((this.aimAngle / 30) * 30);
        if (this.aimAngle % 30 > 15) {
            this.heading = (short)(this.heading + (this.aimAngle > 0 ? 30 : -30));
        }
    }

 /**
  * Also clears the static sheet shared by all weapons. update, render and shoot must not run on
  * this weapon afterwards.
  */
 public final void release() {
        this.bullets = null;
        this.pose = null;
        sheet = null;
    }
}
