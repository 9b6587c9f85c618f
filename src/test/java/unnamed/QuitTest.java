/*
 * QUIT (menu id 7) asks first. SOFT_RIGHT closes the question and stays on the main menu, while
 * KEY_5 and then SOFT_LEFT end the MIDlet within 3 s.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.Test;

public class QuitTest {
    @Test public void quitAsksThenNoStaysAndYesEndsTheMidlet() {
        toMainMenu();
        select(7);
        press(KEY_5);
        assertEquals("DO YOU WANT TO QUIT ?", message());
        press(SOFT_RIGHT);
        assertNull("no: message gone", message());
        assertEquals(6, GameConfig.state);
        assertFalse(destroyed());
        press(KEY_5);
        press(SOFT_LEFT);
        assertTrue("yes: MIDlet ended", waitFor(Emulator::destroyed, 3000));
    }
}
