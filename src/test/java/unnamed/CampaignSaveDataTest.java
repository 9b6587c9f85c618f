package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.*;

/** The score table of SaveData, on the emulator's in-memory record store (wiped before each test). */
public class CampaignSaveDataTest {
    private final SaveData save = new SaveData();

    @BeforeClass public static void startGame() { Emulator.start(); }

    @Before public void wipe() {
        for (String store : new String[] { "progress", "unlocks", "scores" })
            try { RecordStore.deleteRecordStore(store); } catch (Exception none) { }
    }

    static String rows() { return Arrays.deepToString(SaveData.scoreRows); }

    @Test public void scoreTableKeepsOrderAndDropsTheLastRow() {
        save.saveScore(new int[] { 25, 0, 25 }, 700); // ZAZ
        save.saveScore(new int[] { 1, 1, 1 }, 1500); // BBB
        save.saveScore(new int[] { 2, 2, 2 }, 100); // CCC: lower than all rows, not stored
        String expected = "[[BBB, 1500], [ACE, 1000], [BOB, 800], [ZAZ, 700], [CAT, 600]]";
        assertEquals(expected, rows());
        SaveData.scoreRows = null;
        SaveData.readScores(); // read back from the record store
        assertEquals(expected, rows());
    }
}
