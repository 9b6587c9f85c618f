package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.Test;

/** QUIT in the pause menu of a match asks first, then ends the MIDlet. */
public class MatchQuitTest {
    @Test public void pauseMenuQuitAsksThenEndsTheMidlet() {
        startMatch(1, 1, 3, 3, 1);
        press(SOFT_LEFT);
        pauseRow(5);
        press(FIRE);
        assertEquals("DO YOU WANT TO QUIT ?", message());
        press(SOFT_RIGHT);
        assertNull("no", message());
        assertFalse(destroyed());
        press(FIRE);
        press(SOFT_LEFT);
        assertTrue("yes: the MIDlet ends", waitFor(Emulator::destroyed, 3000));
    }
}
