package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved data in the record store: the campaign progress (level, total score), the unlocks
 * (best level, unlocked characters) and the high-score table.
 */
public final class SaveData
{
    /**
     * Name letters are indices 0..25 into this set.
     */
    public static final String[] letterSet =
    {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
    public static final int scoreCount = 5;
    public static String[][] scoreRows;

    private static final String PROGRESS = "progress";
    private static final String UNLOCKS = "unlocks";
    private static final String SCORES = "scores";

    private static final String[] DEFAULT_NAMES = { "ACE", "BOB", "CAT", "DAN", "EVE" };

    private static final DataInputStream read(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Each store keeps a single record, id 1. An empty store answers null.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            // The store is closed before the stream over its bytes is handed back.
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static final void write(String store, ByteArrayOutputStream bytes)
    {
        try
        {
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try
            {
                // The first write adds record 1; later writes overwrite it.
                if (rs.getNumRecords() > 0)
                {
                    rs.setRecord(1, data, 0, data.length);
                }
                else
                {
                    rs.addRecord(data, 0, data.length);
                }
            }
            finally
            {
                // Closed even when the write fails.
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static final void write(String store, int[] values)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                out.writeInt(values[i]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // After a write error, the bytes written so far are still stored.
        write(store, bytes);
    }

    public final boolean hasSavedGame()
    {
        return read(PROGRESS) != null;
    }

    /** Level, total score and the name the campaign was started under */
    public final void writeProgress()
    {
        // With no name yet, three zeros are saved, which read back as "AAA".
        int[] name = GameScreen.nameLetters == null ? new int[3] : GameScreen.nameLetters;
        // Five ints in this order. readProgress reads them back in the same order.
        write(PROGRESS, new int[] { GameConfig.levelNumber, GameCanvas.totalScore, name[0], name[1], name[2] });
    }

    public final void saveUnlocks()
    {
        write(UNLOCKS, new int[] { GameConfig.bestLevel, GameConfig.unlockedGate });
    }

    /** Level, total score and name of the saved campaign, and the unlocks (fresh values where none are saved) */
    public final void readProgress()
    {
        // Fresh values come first, so a missing store keeps them. A record that fails midway keeps
        // the fields read before the failure.
        GameConfig.levelNumber = 1;
        GameCanvas.totalScore = 0;
        GameConfig.bestLevel = 1;
        GameConfig.unlockedGate = 1;
        try
        {
            DataInputStream in = read(PROGRESS);
            if (in != null)
            {
                GameConfig.levelNumber = in.readInt();
                GameCanvas.totalScore = in.readInt();
                GameScreen.nameLetters = new int[] { in.readInt(), in.readInt(), in.readInt() };
            }
            in = read(UNLOCKS);
            if (in != null)
            {
                GameConfig.bestLevel = in.readInt();
                // Stored as an int and cut back to a byte.
                GameConfig.unlockedGate = (byte) in.readInt();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void resetProgress()
    {
        try
        {
            // Only the campaign progress goes; unlocks and scores stay.
            RecordStore.deleteRecordStore(PROGRESS);
        }
        catch (Exception e)
        {
            // nothing saved
        }
    }

    /** Keep what was unlocked when leaving for the splash or the menu */
    public final void flushState()
    {
        saveUnlocks();
    }

    /** Put a score into the table, in order, under the name made of the letters */
    public final void saveScore(int[] nameLetters, int score)
    {
        readScores();
        int row = scoreCount;
        // Rises past every row with a lower score, so an equal score goes below the older one.
        // With 1000, 800, 600, 400, 200, a score of 700 lands in row 2.
        while (row > 0 && Integer.parseInt(scoreRows[row - 1][1]) < score)
        {
            row--;
        }
        // A score not above the last row leaves the table as it is and writes nothing.
        if (row == scoreCount)
        {
            return;
        }
        // Rows shift down, and the lowest falls off.
        for (int i = scoreCount - 1; i > row; i--)
        {
            scoreRows[i] = scoreRows[i - 1];
        }
        // Each letter index must be 0..25.
        scoreRows[row] = new String[] { letterSet[nameLetters[0]] + letterSet[nameLetters[1]] + letterSet[nameLetters[2]], "" + score };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int i = 0; i < scoreCount; i++)
            {
                // Record layout: a UTF name, then an int score, five times.
                out.writeUTF(scoreRows[i][0]);
                out.writeInt(Integer.parseInt(scoreRows[i][1]));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        write(SCORES, bytes);
    }

    /** Forget the table held in memory */
    public final void forgetScores()
    {
        scoreRows = null;
    }

    /** Read the table afresh from the record store; a fresh device has its default rows */
    public static final void readScores()
    {
        scoreRows = new String[scoreCount][];
        DataInputStream in = read(SCORES);
        for (int i = 0; i < scoreCount; i++)
        {
            // Defaults are 1000, 800, 600, 400, 200. They stay for any row the stored data can't
            // supply.
            scoreRows[i] = new String[] { DEFAULT_NAMES[i], "" + (scoreCount - i) * 200 };
            try
            {
                if (in != null)
                {
                    scoreRows[i] = new String[] { in.readUTF(), "" + in.readInt() };
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
