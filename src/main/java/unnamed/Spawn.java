package unnamed;

/** Where one side starts and respawns; also that side's base, where a carried flag scores */
public final class Spawn
{
    public Rect start = new Rect();

    public Spawn(int x, int y)
    {
        start.x = x;
        start.y = y;
    }
}
