package unnamed;

/**
 * Mutable box in pixels; the flag uses only x and y, as a point.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;
}
