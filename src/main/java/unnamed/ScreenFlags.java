/*
 * Holds one static flag shared across the program, false at start.
 */
package unnamed;

public final class ScreenFlags
{
    public static boolean creditsActive = false;
}
