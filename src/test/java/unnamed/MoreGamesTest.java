/*
 * Opening main-menu entry 8 must end the MIDlet and leave, as the last platform request, the
 * address named URL_ECAP_GMG.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import org.junit.Test;

public class MoreGamesTest {
    @Test public void moreGamesOpensTheJadUrlAndExits() {
        toMainMenu();
        select(8);
        press(KEY_5);
        assertTrue("MIDlet ended", waitFor(Emulator::destroyed, 3000));
        assertEquals("URL_ECAP_GMG", "http://www.gamestudio.example", lastPlatformRequest());
    }
}
