package unnamed;

/**
 * Key state of the game. Raw key codes (Canvas key codes, and '0'..'8' sent by the touch strip)
 * become bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32 jump left, 64 key 7, 128 jump right,
 * 256 key 9, 512 fire, 65536 left soft key, 131072 right soft key, 262144 key 5 / select.
 * update() turns the presses of the last frame into this frame's down / held / released state.
 */
public final class InputHandler
{
    public static final int[] comboKeys = { 1 | 4, 1 | 8 };

    private static final int HELD_LONG_FRAMES = 4;

    private static int raw = 0;
    private static int pressed = 0;
    private static int releasedRaw = 0;
    private static int down = 0;
    private static int held = 0;
    private static int released = 0;
    private static int downHeldFrames = 0;

    private static final int maskOf(int keyCode)
    {
        switch (keyCode)
        {
            case 50:
            case -1:
                return 1;
            case 56:
            case -2:
                return 2;
            case 52:
            case -3:
                return 4;
            case 54:
            case -4:
                return 8;
            case 48:
                return 16;
            case 49:
                return 32;
            case 55:
                return 64;
            case 51:
                return 128;
            case 57:
                return 256;
            case 53:
            case -5:
                return 512 | 262144;
            case -6:
                return 65536;
            case -7:
                return 131072;
            default:
                return 0;
        }
    }

    public static final synchronized void pressKey(int keyCode)
    {
        int mask = maskOf(keyCode);
        raw |= mask;
        pressed |= mask;
    }

    public static final synchronized void releaseKey(int keyCode)
    {
        int mask = maskOf(keyCode);
        raw &= ~mask;
        releasedRaw |= mask;
    }

    /** Once per frame, before the state handlers read the keys */
    public static final synchronized void update()
    {
        down = pressed;
        held = raw | pressed;
        released = releasedRaw & ~raw;
        pressed = 0;
        releasedRaw = 0;
        downHeldFrames = (held & 2) != 0 ? downHeldFrames + 1 : 0;
    }

    public static final synchronized void clearAll()
    {
        raw = 0;
        pressed = 0;
        releasedRaw = 0;
        down = 0;
        held = 0;
        released = 0;
        downHeldFrames = 0;
    }

    /** Forget presses not yet handled */
    public static final synchronized void resetPressed()
    {
        pressed = 0;
        down = 0;
    }

    /** Newly pressed this frame */
    public static final boolean isDown(int mask)
    {
        return (down & mask) != 0;
    }

    public static final boolean isHeld(int mask)
    {
        return (held & mask) != 0;
    }

    /** DOWN kept held for a while */
    public static final boolean isHeldLong(int mask)
    {
        return isHeld(mask) && downHeldFrames >= HELD_LONG_FRAMES;
    }

    public static final boolean isReleased(int mask)
    {
        return (released & mask) != 0;
    }

    /** Every key of the combination held, one of them newly pressed */
    public static final boolean isComboDown(int mask)
    {
        return (held & mask) == mask && (down & mask) != 0;
    }
}
