package unnamed;

import java.util.Random;

/**
 * Game state numbers, constants and small helpers shared by the game.
 * Angles follow the aim convention of Weapon.computeAim: 0 = down, 90 = right, 180 = up, 270 = left.
 */
public final class GameConfig
{
    // Top-level state: 0 splash, 1 sound prompt, 6 menu, 9 pause menu, 10 win, 11 lose, 12 credits,
    // 95 new character, 96 tutorial overlay, 97 game, 98 loading, 99 error, 100 logo, 101 paused
    public static byte state = 100;
    /**
     * previousState and state both start at the logo state, 100.
     */
    public static byte previousState = 100;
    public static byte nextState = 0;
    public static int stateTimer = 0;
    public static int menuState = 0;
    public static int errorStep = 0;
    public static String errorDetail = "";
    public static String gameStateText = "";

    public static final boolean cheatsEnabled = false;
    public static final boolean debugEnabled = false;
    public static final boolean debugMode = false;
    public static final boolean showHitBoxes = false;
    public static boolean unlockedAll = false;
    public static boolean startEnabled = true;
    public static int sfxMode = 0;
    public static int musicMode = 0;

    // Campaign
    public static int levelNumber = 1;
    public static final int maxLevel = 12;
    public static int bestLevel = 1;
    public static byte unlockedGate = 1;
    public static final byte characterCount = 6;
    /**
     * Equals characterCount, 6.
     */
    public static final int unlockThreshold = characterCount;
    public static final byte worldCount = 12;
    public static final int worldSlots = 12;

    // Choices of the menus (GameScreen.applySettings): character, map, flags, lives, enemies
    public static int startCharacter = 1;
    public static int startWorld = 1;
    public static int startFlags = 1;
    public static int startLives = 3;
    public static int startEnemies = 1;

    // Match rules, set from the choices when a level is built
    public static byte flagsToWin = 3;
    public static byte startingLives = 3;
    public static final byte teamA = 0;
    public static final byte teamB = 1;
    public static final boolean teamMode = false;
    /**
     * Starts at teamB; resetGameState and Level.createAgents set it back.
     */
    public static byte activeTeam = teamB;
    public static int pendingCommand = -1;
    public static final int playerIndex = 0;
    public static final int selectedIndex = 0;
    public static final int opponentIndex = 1;

    // Per character (row = kind - 1): attack, strength, defense, baseSpeed, unused, maxHealth
    public static final int[][] statTable =
    {
        { 6, 3, 2, 4, 0, 100 },
        { 7, 3, 2, 5, 0, 90 },
        { 8, 4, 3, 4, 0, 110 },
        { 6, 3, 1, 6, 0, 80 },
        { 9, 4, 3, 4, 0, 120 },
        { 8, 4, 2, 5, 0, 100 }
    };

    // HUD panel layout
    public static int hudSlot = 0;
    public static final int barX = 18;
    public static final int barY = 3;
    public static final int barMaxWidth = 24;
    public static final int iconX = 14;
    public static final int iconY = 9;
    public static final int numberX = 10;
    public static final int numberY = 0;

    /**
     * 10000 * sin for 0..90 degrees. sin() folds every other angle into this range.
     */
    private static final int[] SIN = new int[91];
    private static final Random random = new Random();
    private static int rangeMin = 0;
    private static int rangeMax = 100;

    static
    {
        for (int i = 0; i <= 90; i++)
        {
            // Cut toward zero, so 45 degrees stores 7071.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 10000);
        }
    }

    /** Called every menu frame: forget what the last match left behind */
    public static final void resetGameState()
    {
        hudSlot = 0;
        pendingCommand = -1;
        activeTeam = teamB;
    }

    /** Range of the values randomInRange() answers */
    public static final void setRange(int min, int max)
    {
        rangeMin = min;
        rangeMax = max;
    }

    public static final int randomInRange()
    {
        // max must exceed min; equal bounds divide by zero. The answer lies in [min, max).
        return rangeMin + Math.abs(random.nextInt() % (rangeMax - rangeMin));
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges that only touch don't overlap, and a box of zero width or height never overlaps.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** 10000 * sin of an angle in degrees */
    private static final int sin(int degrees)
    {
        // Brings any angle into 0..359. -90 becomes 270, which answers -SIN[90] = -10000.
        degrees %= 360;
        if (degrees < 0)
        {
            degrees += 360;
        }
        if (degrees <= 90)
        {
            return SIN[degrees];
        }
        if (degrees <= 180)
        {
            // Mirrors the quadrant: 120 degrees reads SIN[60].
            return SIN[180 - degrees];
        }
        if (degrees <= 270)
        {
            return -SIN[degrees - 180];
        }
        return -SIN[360 - degrees];
    }

    /** Y step x10000 of a heading (0 = down) */
    public static final int sinScaled(int degrees)
    {
        // Shifted by 90, so heading 0 gives +10000 (down) and heading 180 gives -10000 (up).
        return sin(degrees + 90);
    }

    /** X step x10000 of a heading (90 = right) */
    public static final int cosScaled(int degrees)
    {
        // Heading 90 gives +10000 (right) and heading 270 gives -10000.
        return sin(degrees);
    }

    /** 10000 * dX / dY of a heading, compared with the aim direction in Weapon.computeAim */
    public static final int lookup(short degrees)
    {
        int dy = sinScaled(degrees);
        if (dy == 0)
        {
            // A level heading has no dY. It answers the largest value, signed by the x direction,
            // instead of dividing by zero.
            return cosScaled(degrees) > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
        }
        // Heading 45 gives 7071 * 10000 / 7071 = 10000. Heading 135 gives 7071 over -7071, so
        // -10000.
        return (int) ((long) cosScaled(degrees) * 10000 / dy);
    }
}
