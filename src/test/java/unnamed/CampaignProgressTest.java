package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.Play.*;

import java.io.File;
import java.nio.file.*;
import java.util.Comparator;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * One campaign on a file record store (tests in order): win level 1, win level 2 (unlock), play levels 10 to 12
 * to the end; restarts of the game are second JVMs on the same store (main below).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignProgressTest {
    static final File DIR = new File("target/campaign-store");
    static int total1, total2;

    @BeforeClass public static void menu() throws Exception {
        if (DIR.exists()) Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        toMainMenu(DIR);
    }

    static void restart(Object... args) throws Exception {
        String[] a = new String[args.length + 1];
        a[0] = DIR.getPath();
        for (int i = 0; i < args.length; i++) a[i + 1] = "" + args[i];
        assertEquals("restarted game", 0, runInNewJvm(CampaignProgressTest.class, a));
    }

    @Test public void t1WinSavesProgress() throws Exception {
        tap(FIRE, 3); // PLAY, NEW GAME, character 1
        assertEquals("name entry", 9, screenState());
        press(UP); press(RIGHT); press(DOWN); press(RIGHT); tap(UP, 2); // "BZC"
        press(FIRE);
        startMatch();
        endMatch(true);
        assertEquals(3, GameCanvas.resultStats[0]);
        int[] s = GameCanvas.resultStats;
        assertEquals(s[0] * 50 + s[1] * 10 + s[2] * 25 - s[3] * 10, s[4]);
        assertEquals(total1 = s[4], GameCanvas.totalScore);
        press(FIRE); // NEXT
        until(98);
        assertEquals(2, GameConfig.levelNumber);
        startMatch();
        press(SOFT_LEFT); // pause menu: the match waits while the game restarts
        until(9);
        restart(1, 2, total1);
        press(SOFT_RIGHT);
        until(97);
    }

    @Test public void t2WinUnlocksCharacter() throws Exception {
        endMatch(true);
        assertEquals(total2 = total1 + GameCanvas.resultStats[4], GameCanvas.totalScore);
        press(FIRE); // NEXT
        until(95);
        assertEquals(2, GameConfig.unlockedGate);
        assertNotNull("picture of " + Strings.characterNames[1], ImageAssets.bodyImages[1]);
        press(SOFT_RIGHT);
        until(6);
        assertTrue(characterTaken(2));
        assertFalse(characterTaken(3));
        press(FIRE); // PLAY
        select(10);
        press(FIRE); // CONTINUE
        until(98);
        assertEquals(3, GameConfig.levelNumber);
        assertEquals(total2, GameCanvas.totalScore);
    }

    @Test public void t3PlayingOnFromLevel10ReachesTheCredits() throws Exception {
        startMatch();
        GameConfig.levelNumber = 9; // shortcut to the last world
        endMatch(true);
        for (int level = 10; level <= 12; level++) {
            press(FIRE); // NEXT
            if (level < 12) { until(95); press(FIRE); } // a character unlocked
            startMatch();
            assertEquals(level, GameConfig.levelNumber);
            playToWin();
        }
        int total = GameCanvas.totalScore, total11 = total - GameCanvas.resultStats[4];
        press(FIRE); // NEXT
        until(12);
        int y = creditsY();
        frames(5);
        assertTrue("credits scroll", creditsY() < y);
        press(FIRE);
        until(6);
        select(18);
        press(FIRE); // HIGH SCORES
        assertEquals(8, screenState());
        highScoresList("BZC", total);
        restart(6, 12, total11, "BZC", total);
    }

    static int creditsY() { return (Integer) field(field(Default.MainMIDlet.instance.gamecanvas, "creditsScroller"), "current"); }

    static void highScoresList(String name, int score) {
        int row = -1; // the last row with a score >= this one
        while (row + 1 < SaveData.scoreCount && Integer.parseInt(SaveData.scoreRows[row + 1][1]) >= score) row++;
        assertArrayEquals(new String[] { name, "" + score }, SaveData.scoreRows[row]);
        for (int i = 1; i < SaveData.scoreCount; i++)
            assertTrue(Integer.parseInt(SaveData.scoreRows[i - 1][1]) >= Integer.parseInt(SaveData.scoreRows[i][1]));
    }

    /** The restarted game: DIR gate level total [name score]: unlocks, high scores, CONTINUE, finishing. */
    public static void main(String[] a) {
        try {
            toMainMenu(new File(a[0]));
            assertEquals(Byte.parseByte(a[1]), GameConfig.unlockedGate);
            assertTrue(characterTaken(GameConfig.unlockedGate));
            if (GameConfig.unlockedGate < GameConfig.characterCount) assertFalse(characterTaken(GameConfig.unlockedGate + 1));
            if (a.length > 4) {
                select(18);
                press(FIRE);
                assertEquals(8, screenState());
                highScoresList(a[4], Integer.parseInt(a[5]));
                press(SOFT_RIGHT);
            }
            press(FIRE); // PLAY
            select(10);
            press(FIRE); // CONTINUE
            until(98);
            assertEquals(Integer.parseInt(a[2]), GameConfig.levelNumber);
            assertEquals(Integer.parseInt(a[3]), GameCanvas.totalScore);
            if (a.length > 4) { // the continued campaign finishes under its name
                startMatch();
                playToWin();
                press(FIRE);
                until(12);
                highScoresList(a[4], GameCanvas.totalScore);
            }
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
