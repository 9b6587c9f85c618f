package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The AI of a non-player agent: goes for the flag, carries it to its base or chases the carrier,
 * jumps over what stands in its way and fires when the hero is in its line of fire.
 */
public final class Behavior
{
    public boolean struck;         // the hero's weapon hit it
    public boolean hit;            // its weapon hit the hero
    private Agent agent;
    private byte state = 2;        // 2: its side is the active one and attacks
    private int lastX;
    private int blockedTicks;
    private int holdTicks;
    private int alertTicks;

    public final void bind(Agent agent)
    {
        this.agent = agent;
    }

    public final void setState(byte state)
    {
        this.state = state;
    }

    public final void update()
    {
        Level level = GameCanvas.level;
        Agent carrier = level.flagCarrier();
        int goalX;
        int goalY;
        if (carrier == agent)
        {
            goalX = level.spawns[level.spawnIndexB].start.x;
            goalY = level.spawns[level.spawnIndexB].start.y;
        }
        else if (carrier == null)
        {
            goalX = level.flag().x;
            goalY = level.flag().y;
        }
        else
        {
            goalX = GameCanvas.player.body.x;
            goalY = GameCanvas.player.body.y;
        }
        if (struck || hit)
        {
            // Hold its ground and answer for a moment
            holdTicks = struck ? 6 : 3;
            struck = false;
            hit = false;
        }
        if (state == 2 && agent.findTarget() != null && GameConfig.randomInRange() < 70)
        {
            agent.setFlag(0x01);
            alertTicks = 5;
            return;
        }
        if (holdTicks > 0)
        {
            holdTicks--;
            return;
        }
        int dx = goalX - agent.body.x;
        if (Math.abs(dx) > 4)
        {
            agent.setFlag(dx < 0 ? 0x02 : 0x04);
        }
        blockedTicks = agent.body.x == lastX && Math.abs(dx) > 4 ? blockedTicks + 1 : 0;
        lastX = agent.body.x;
        int climb = agent.body.y - goalY;
        if (blockedTicks > 2 || climb > 8 && Math.abs(dx) < 48)
        {
            agent.requestJump(climb > agent.measureLeap(1));
        }
    }

    /** A red mark over the agent while it fires at the hero */
    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        if (alertTicks > 0)
        {
            alertTicks--;
            g.setColor(0xFF0000);
            g.fillRect(agent.body.x - cameraX - 1, agent.body.y - cameraY - 31, 2, 5);
            g.fillRect(agent.body.x - cameraX - 1, agent.body.y - cameraY - 25, 2, 2);
        }
    }
}
