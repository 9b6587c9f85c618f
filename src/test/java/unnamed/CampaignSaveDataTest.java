package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.*;

/** The save/load rules of SaveData, on the emulator's in-memory record store (wiped before each test). */
public class CampaignSaveDataTest {
    private final SaveData save = new SaveData();

    @BeforeClass public static void startGame() { Emulator.start(); }

    @Before public void wipe() {
        for (String store : new String[] { "progress", "unlocks", "scores" })
            try { RecordStore.deleteRecordStore(store); } catch (Exception none) { }
    }

    static String rows() { return Arrays.deepToString(SaveData.scoreRows); }

    @Test public void freshStore() {
        assertFalse(save.hasSavedGame());
        GameConfig.levelNumber = 5; GameCanvas.totalScore = 99; GameConfig.bestLevel = 5; GameConfig.unlockedGate = 3;
        save.readProgress();
        assertEquals(1, GameConfig.levelNumber);
        assertEquals(0, GameCanvas.totalScore);
        assertEquals(1, GameConfig.bestLevel);
        assertEquals(1, GameConfig.unlockedGate);
        SaveData.clearAll();
        assertEquals("[[ACE, 1000], [BOB, 800], [CAT, 600], [DAN, 400], [EVE, 200]]", rows());
    }

    @Test public void progressAndUnlocksRoundTrip() {
        GameConfig.levelNumber = 7; GameCanvas.totalScore = 1234; GameConfig.bestLevel = 8; GameConfig.unlockedGate = 4;
        GameScreen.nameLetters = new int[] { 1, 25, 2 };
        save.writeProgress();
        save.saveUnlocks();
        GameScreen.nameLetters = null;
        GameConfig.levelNumber = 1; GameCanvas.totalScore = 0; GameConfig.bestLevel = 1; GameConfig.unlockedGate = 1;
        assertTrue(save.hasSavedGame());
        save.readProgress();
        assertEquals(7, GameConfig.levelNumber);
        assertEquals(1234, GameCanvas.totalScore);
        assertEquals(8, GameConfig.bestLevel);
        assertEquals(4, GameConfig.unlockedGate);
        assertArrayEquals(new int[] { 1, 25, 2 }, GameScreen.nameLetters);
    }

    @Test public void scoreTableKeepsOrderAndDropsTheLastRow() {
        save.saveScore(new int[] { 25, 0, 25 }, 700); // ZAZ
        save.saveScore(new int[] { 1, 1, 1 }, 1500); // BBB
        save.saveScore(new int[] { 2, 2, 2 }, 100); // CCC: lower than all rows, not stored
        String expected = "[[BBB, 1500], [ACE, 1000], [BOB, 800], [ZAZ, 700], [CAT, 600]]";
        assertEquals(expected, rows());
        SaveData.scoreRows = null;
        SaveData.clearAll(); // read back from the record store
        assertEquals(expected, rows());
    }
}
