package unnamed;

/**
 * Every text the game shows. ^ breaks a line, {...} is highlighted.
 */
public final class Strings
{
    public static final String[] softKeys = { "OK", "BACK" };

    public static final String[] buttonLabels = { "OK", "BACK" };

    /**
     * Index 0 leads to the menu, index 1 retries.
     */
    public static final String[] loseLabels = { "MENU", "RETRY" };

    /**
     * Index 0 is ON, index 1 is OFF.
     */
    public static final String[] onOff = { "ON", "OFF" };

    // By MenuNode id; 12, 13, 14 and 18 are also screen titles
    public static final String[] menuText =
    {
        "QUICK GAME", "PLAY", "VERSUS", "", "KEYS", "SOUND", "HELP", "QUIT", "MORE GAMES",
        "NEW GAME", "CONTINUE", "TRAINING", "CHARACTER", "MAP", "SETTINGS", "BLUE SIDE", "RED SIDE", "",
        "HIGH SCORES"
    };

    public static final String[] pauseLabels = { "CONTINUE", "RESTART", "SOUND", "KEYS", "MAIN MENU", "QUIT" };

    public static final String[] settingNames = { "FLAGS", "LIVES", "ENEMIES" };

    public static final String[] resultLabels = { "FLAGS", "KILLS", "COMBOS", "DEATHS", "SCORE", "TOTAL" };

    /**
     * Order follows kind - 1, like the rows of GameConfig.statTable.
     */
    public static final String[] characterNames = { "JACK", "ROXY", "TANK", "DASH", "BRUTE", "ACE" };

    public static final String[] worldNames = { "DESERT", "JUNGLE", "ARCTIC", "CITY" };

    // Training instructions, by mission number - 1
    public static final String[] missionTexts =
    {
        "PRESS {0} TO SEE THE KEYS",
        "PRESS {4} AND {6} TO MOVE LEFT AND RIGHT",
        "PRESS {2} TO JUMP",
        "WALK TO THE WEAPON AND PRESS {8} TO PICK IT UP",
        "PRESS {5} TO FIRE AT THE NEAREST TARGET",
        "",
        "STAND ON A PLATFORM AND HOLD {8} TO DROP DOWN",
        "PRESS {2} TWICE TO JUMP AGAIN IN THE AIR",
        "NOW TAKE THE {FLAG} TO YOUR BASE"
    };

    /**
     * ^ breaks a line and {FLAG} is highlighted, as in every text here.
     */
    public static final String helpText = "TAKE THE {FLAG} AND CARRY IT TO YOUR BASE, WHERE YOU STARTED. "
        + "THE ENEMIES WANT IT FOR THEIR BASE TOO.^WHILE YOU CARRY THE FLAG YOU CAN'T SHOOT: "
        + "YOUR FIRE KEY HITS ENEMIES AT CLOSE RANGE.^A SIDE THAT BRINGS HOME AS MANY FLAGS AS THE "
        + "SETTINGS ASK WINS THE MISSION. LOSE ALL YOUR LIVES AND THE MISSION FAILS.^"
        + "SHOOT THE CRATES TO FIND BETTER WEAPONS. THEY USE ENERGY: WHEN IT RUNS OUT YOU GET "
        + "YOUR PISTOL BACK.^WIN LEVELS OF THE CAMPAIGN TO UNLOCK NEW CHARACTERS.";

    public static final String creditsHeader = "{PROGRAM}^^GAME DESIGN^THE PROGRAM TEAM^^PROGRAMMING^"
        + "THE PROGRAM TEAM^^GRAPHICS^THE PROGRAM TEAM^^MUSIC^THE PROGRAM TEAM^^THANK YOU FOR PLAYING!";
}
