/*
 * A single projectile. `init` builds its flight and explosion sprites from the owner weapon's type
 * and picks a speed from its kind; `launch` can then arm it at a point and heading. Each `fly`
 * tick moves it and ends the shot in one of three ways: silently when it outlives its lifetime or
 * leaves the map, or with an explosion on a solid tile, on a live agent of the other side in mode
 * 0, or on a living crate. While `inFlight` is true, `draw` shows and animates the flight sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** One projectile of a weapon: flies at its heading, hurts the other side, explodes on impact */
public final class Bullet
{
    public boolean inFlight;
    public boolean exploding;
    public Body motion;            // flying sprite
    public Body explosion;
    private Weapon weapon;
    private int speed;
    private int x;
    private int y;
    private int stepX;
    private int stepY;
    private int age;
    private int lifetime;

    public final void init(String kind, Weapon owner)
    {
        weapon = owner;
        motion = new Body(GameCanvas.shotSheets[owner.type]);
        explosion = new Body(GameCanvas.shotBombSheets[owner.type]);
        // Pixels per tick: "fire_bullet" moves 10, "ice_bullet" moves 6, and any other kind moves
        // 8.
        speed = kind.equals("fire_bullet") ? 10 : kind.equals("ice_bullet") ? 6 : 8;
    }

    /** Fire from (x, y) at a heading; the shot lives for lifetime ticks, starting at age */
    public final void launch(byte age, int x, int y, byte lifetime, short angle)
    {
        inFlight = true;
        exploding = false;
        this.age = age;
        this.lifetime = lifetime;
        this.x = x;
        this.y = y;
        // Both steps are speed times a trig value scaled by 10000, divided back down, so integer
        // division truncates toward zero; speed 8 at heading 90 gives stepX 8*10000/10000 = 8 and
        // stepY 8*0/10000 = 0.
        stepX = speed * GameConfig.cosScaled(angle) / 10000;
        stepY = speed * GameConfig.sinScaled(angle) / 10000;
        motion.flipped = stepX < 0;
    }

    /** One tick of flight: move, then stop at a wall, at the end of its life or on a target */
    public final void fly()
    {
        x += stepX;
        y += stepY;
        motion.x = x;
        motion.y = y;
        Level level = GameCanvas.level;
        // Age is counted before the check, and running out of life or leaving the map ends the
        // shot without an explosion; tileAt reports nothing solid on the far edges, so those edge
        // pixels pass on to the hit tests.
        if (++age > lifetime || x < 0 || y < 0 || x > level.columns * level.tileWidth || y > level.rows * level.tileHeight)
        {
            inFlight = false;
            return;
        }
        if (level.tileAt(x, y) != 0)
        {
            explode();
            return;
        }
        Agent shooter = weapon.owner;
        Agent[] agents = GameCanvas.enemies;
        for (int i = 0; i < agents.length; i++)
        {
            Agent target = agents[i];
            // Only an agent of the other side that is not eliminated and is in mode 0 can be hit;
            // the loop stops at the first one, in array order.
            if (target.isPlayer != shooter.isPlayer && !target.eliminated && target.mode == 0 && touches(target.getAttackArea()))
            {
                // Damage is (weapon power + shooter attack) * 10; power 2 with attack 6 gives 80.
                target.takeDamage((weapon.power + shooter.attack) * 10);
                if (target.mode == 1 && shooter.isPlayer)
                {
                    GameCanvas.penaltyCount++;
                }
                explode();
                return;
            }
        }
        Npc[] npcs = level.npcs;
        for (int i = 0; i < npcs.length; i++)
        {
            if (npcs[i].alive && touches(npcs[i].hitBox()))
            {
                npcs[i].onHit();
                explode();
                return;
            }
        }
    }

    private final boolean touches(Rect box)
    {
        // The shot counts as a 4x4 box centred on its position.
        return GameConfig.rectsOverlap(x - 2, y - 2, 4, 4, box.x, box.y, box.width, box.height);
    }

    private final void explode()
    {
        inFlight = false;
        exploding = true;
        explosion.x = x;
        explosion.y = y;
        explosion.start();
    }

    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        motion.draw(g, cameraX, cameraY);
        motion.animate();
    }
}
