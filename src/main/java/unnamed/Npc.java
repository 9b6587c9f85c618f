package unnamed;

/** A crate standing in the level: shots break it, and the weapon inside is left on the ground */
public final class Npc
{
    public Body body;
    public boolean alive = true;
    public boolean hidden;             // out of the screen: enemies do not aim at it
    public byte weaponType;
    private int strength = 3;

    public Npc(int x, int y, byte weaponType)
    {
        body = new Body(GameCanvas.propSet);
        body.setAction(Level.PROP_CRATE);
        body.x = x;
        body.y = y;
        this.weaponType = weaponType;
    }

    public final Rect hitBox()
    {
        Rect box = new Rect();
        box.x = body.x + body.offsetX();
        box.y = body.y + body.offsetY();
        box.width = body.width();
        box.height = body.height();
        return box;
    }

    public final void onHit()
    {
        if (--strength <= 0 && alive)
        {
            alive = false;
            GameCanvas.level.dropWeapon(body.x, body.y, weaponType);
        }
    }
}
