/*
 * Moves a platform surface back and forth between its start and end points, one pixel per axis per
 * call, and shifts each registered rider's body by the same amount so agents standing on it travel
 * with it. setRider adds and removes riders.
 */
package unnamed;

import java.util.Vector;

/** A platform moving to and fro between two points, carrying the agents that ride it */
public final class Platform
{
    public boolean solid = true;
    public Rect surface = new Rect();
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int step = 1;
    private Vector riders = new Vector();

    public Platform(int x, int y, int width, int toX, int toY)
    {
        surface.x = fromX = x;
        surface.y = fromY = y;
        surface.width = width;
        surface.height = 4;
        this.toX = toX;
        this.toY = toY;
    }

    public final Rect bounds()
    {
        return surface;
    }

    public final void setRider(Agent agent, boolean riding, byte team)
    {
        // Removing first keeps an agent from being listed twice when it is set riding again.
        riders.removeElement(agent);
        if (riding)
        {
            riders.addElement(agent);
        }
    }

    /** One step towards the current end point; riders move along */
    public final void move()
    {
        int targetX = step > 0 ? toX : fromX;
        int targetY = step > 0 ? toY : fromY;
        int dx = sign(targetX - surface.x);
        int dy = sign(targetY - surface.y);
        // On reaching an end point this call only reverses direction, so the platform rests one
        // call there.
        if (dx == 0 && dy == 0)
        {
            step = -step;
            return;
        }
        // A diagonal path steps on both axes until one arrives: (0,0) to (3,1) passes (1,1), then
        // (2,1).
        surface.x += dx;
        surface.y += dy;
        for (int i = 0; i < riders.size(); i++)
        {
            Body body = ((Agent) riders.elementAt(i)).body;
            body.moveX(dx);
            body.moveY(dy);
        }
    }

    private static final int sign(int value)
    {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }
}
