/*
 * Holds the drawing state of one sprite over a SpriteSheet that other bodies share: anchor
 * position, action, frame, facing and a tick count. The sheet's sequences map the current action
 * and frame to a box index, and the size and offset queries read that frame's draw or hit box.
 * Drawing hands this state to the sheet, then draws at the camera offset. snapshot must run before
 * restore can read anything back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite (agent, effect, weapon pose, bullet) over a shared SpriteSheet:
 * position of its anchor (the feet of an agent), animation, frame and facing.
 */
public final class Body
{
    public SpriteSheet sheet;
    public int x;
    public int y;
    public int action;
    public int frame;
    public boolean flipped;
    public int phase;              // ticks since the animation started

    private int[] saved;

    public Body(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    public final void setAction(int action)
    {
        // Setting the action it already plays does not rewind it, so callers may set it every
        // tick.
        if (this.action == action)
        {
            return;
        }
        this.action = action;
        start();
    }

    /** Restart the current animation */
    public final void start()
    {
        frame = 0;
        phase = 0;
    }

    public final void reset()
    {
        action = 0;
        start();
        flipped = false;
    }

    private final int length()
    {
        return sheet.sequences[action].length;
    }

    public final void animate()
    {
        phase++;
        // Wraps at the end: with a 4-frame sequence the frames go 0, 1, 2, 3, 0 while phase keeps
        // counting up.
        frame = (frame + 1) % length();
    }

    public final boolean isFinished()
    {
        return frame >= length() - 1;
    }

    /** For animations nothing else plays: one frame on, and whether the last frame is reached */
    public final boolean hasEnded()
    {
        // Stops advancing at the last frame, so the animation holds there instead of wrapping back
        // to 0.
        if (!isFinished())
        {
            animate();
        }
        return isFinished();
    }

    public final void moveX(int dx)
    {
        x += dx;
    }

    public final void moveY(int dy)
    {
        y += dy;
    }

    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        sheet.applyState(this);
        sheet.drawAt(g, cameraX, cameraY);
    }

    private final byte[] box(byte[][] boxes)
    {
        return boxes[sheet.sequences[action][frame]];
    }

    public final int offsetX()
    {
        byte[] b = box(sheet.boxes);
        // When flipped, the box is mirrored about the anchor: with b[0] = 2 and width 6 it spans
        // 2..8 unflipped and -8..-2 flipped.
        return flipped ? -b[0] - b[2] : b[0];
    }

    public final int offsetY()
    {
        return box(sheet.boxes)[1];
    }

    public final int width()
    {
        return box(sheet.boxes)[2];
    }

    public final int height()
    {
        return box(sheet.boxes)[3];
    }

    public final int hitWidth()
    {
        return box(sheet.hitBoxes)[2];
    }

    public final int hitHeight()
    {
        return box(sheet.hitBoxes)[3];
    }

    public final int originX()
    {
        return sheet.originX;
    }

    public final int originY()
    {
        return sheet.originY;
    }

    public final void snapshot()
    {
        // Six values; restore reads them back in this same order.
        saved = new int[] { x, y, action, frame, phase, flipped ? 1 : 0 };
    }

    public final void restore()
    {
        x = saved[0];
        y = saved[1];
        action = saved[2];
        frame = saved[3];
        phase = saved[4];
        flipped = saved[5] != 0;
    }
}
