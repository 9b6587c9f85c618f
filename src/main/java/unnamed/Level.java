/*
 * A tile map and its game rules, built in one pass by the constructor. The pass records bases, the
 * flag stand, loose weapons, crates and moving platforms, then puts the flag on its stand, creates
 * the agents into GameCanvas.enemies and GameCanvas.player, and aims the camera at the hero.
 * slopeGrid holds -1 (air) for every cell until buildTiles fills it from the map, so all collision
 * through kindAt sees open space before that call. Per frame, prepareFrame moves platforms before
 * the camera is placed and commitFrame hides off-screen crates after it, while advance applies the
 * flag and pickup rules. dispose clears the shared agent references that createAgents set.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map read from /res/level/N.txt, one character a 16x16 tile:
 * '.' air, '#' ground, '=' platform you can drop through, '(' '[' a ramp rising to the right,
 * ']' ')' a ramp falling to the right, 'A' your base, 'B' the enemies' base, 'F' the flag,
 * '1' '2' '3' a weapon of that type, 'x' a crate with a weapon inside,
 * 'M' a platform moving 4 tiles right and back, 'V' one moving 4 tiles up and back.
 * It holds the agents' world: tiles, camera, bases, flag, weapons, crates and moving platforms.
 */
public final class Level
{
    /**
     * Action indexes on the prop sheet, passed to drawProp.
     */
    public static final int PROP_FLAG = 0;
    public static final int PROP_WEAPON = 1;
    public static final int PROP_CRATE = 2;
    public static final int PROP_BASE = 3;

    /**
     * buildTiles stores a character's index in this string, and slopeKinds turns that index into a
     * kind bit: '#' 16, '=' 64, '(' 4, '[' 1, ']' 2, ')' 8.
     */
    private static final String TILE_CHARS = "#=([])";

    public int tileWidth = 16;
    public int tileHeight = 16;
    public int columns;
    public int rows;
    /**
     * Order must match TILE_CHARS index by index.
     */
    public short[] slopeKinds = { 16, 64, 4, 1, 2, 8 };
    public short[][] slopeGrid;
    public int cameraX;
    public int cameraY;
    public boolean running;
    public boolean respawnAllowed = false;
    public Spawn[] spawns = new Spawn[2];
    public int spawnIndexA = 0;
    public int spawnIndexB = 1;
    public Platform[] platforms;
    public Npc[] npcs;

    private String[] map;
    private int targetX;
    private int targetY;
    private Rect flagStand = new Rect();
    private Rect flag = new Rect();
    private Agent flagCarrier;
    /**
     * Each element is an int[] of {x, y, type}.
     */
    private Vector weapons = new Vector();
    private Body prop = new Body(GameCanvas.propSet);

    public Level(String name)
    {
        map = readLines("/res/level/" + name + ".txt");
        rows = map.length;
        // The width comes from the first line; readLines has already trimmed every line and
        // dropped blank ones.
        columns = map[0].length();
        slopeGrid = new short[rows][columns];
        Vector plats = new Vector();
        Vector crates = new Vector();
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Air until buildTiles runs.
                slopeGrid[row][col] = -1;
                // Markers are placed at the tile's horizontal centre and bottom edge; col 3, row 2
                // gives x 56, y 48.
                int x = col * tileWidth + tileWidth / 2;
                int y = (row + 1) * tileHeight;
                switch (map[row].charAt(col))
                {
                    case 'A':
                        spawns[spawnIndexA] = new Spawn(x, y);
                        break;
                    case 'B':
                        spawns[spawnIndexB] = new Spawn(x, y);
                        break;
                    case 'F':
                        flagStand.x = x;
                        flagStand.y = y;
                        break;
                    case '1':
                    case '2':
                    case '3':
                        // The digit minus '0' gives weapon type 1 to 3.
                        dropWeapon(x, y, (byte) (map[row].charAt(col) - '0'));
                        break;
                    case 'x':
                        // The crate's content cycles with the column: column 4 gives 1 + 4 % 3 =
                        // 2.
                        crates.addElement(new Npc(x, y, (byte) (1 + col % 3)));
                        break;
                    case 'M':
                        // Arguments are the tile's left edge and top, a width of two tiles, and a
                        // second point four tiles to the right at the same height.
                        plats.addElement(new Platform(x - tileWidth / 2, y - tileHeight, 2 * tileWidth, x - tileWidth / 2 + 4 * tileWidth, y - tileHeight));
                        break;
                    case 'V':
                        // The second point is four tiles above the top of the tile: y - 5 tiles
                        // equals (y - 1 tile) - 4 tiles.
                        plats.addElement(new Platform(x - tileWidth / 2, y - tileHeight, 2 * tileWidth, x - tileWidth / 2, y - 5 * tileHeight));
                        break;
                }
            }
        }
        platforms = new Platform[plats.size()];
        plats.copyInto(platforms);
        npcs = new Npc[crates.size()];
        crates.copyInto(npcs);
        returnFlag();
        // createAgents sets GameCanvas.player, which the next line reads, so it must come first.
        createAgents();
        focusCamera(GameCanvas.player.body.x, GameCanvas.player.body.y);
        updateCamera();
    }

    private static final String[] readLines(String path)
    {
        StringBuffer text = new StringBuffer();
        try
        {
            // Each byte read becomes one char, so the file is taken as single-byte text; any
            // exception is printed, and whatever was read so far is still split into lines.
            InputStream in = "".getClass().getResourceAsStream(path);
            int c;
            while ((c = in.read()) != -1)
            {
                text.append((char) c);
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Vector lines = new Vector();
        int start = 0;
        // i runs up to the length so a last line without a newline is kept; trim also strips a
        // trailing '\r'.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '\n')
            {
                String line = text.toString().substring(start, i).trim();
                if (line.length() > 0)
                {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The hero and the enemies, from the choices of the menus */
    private final void createAgents()
    {
        GameConfig.flagsToWin = (byte) GameConfig.startFlags;
        GameConfig.startingLives = (byte) GameConfig.startLives;
        GameConfig.activeTeam = GameConfig.teamB;
        Agent[] agents = new Agent[1 + GameConfig.startEnemies];
        for (int i = 0; i < agents.length; i++)
        {
            // Kinds rotate from the chosen character and wrap at characterCount; start 5 with i =
            // 2 gives (5 - 1 + 2) % 6 + 1 = 1.
            int kind = (GameConfig.startCharacter - 1 + i) % GameConfig.characterCount + 1;
            Agent agent = new Agent(kind, SpriteSheet.load("agent", ImageAssets.loadImage("res/agent" + kind)), GameCanvas.gunSheets[0]);
            Spawn spawn = spawns[i == GameConfig.playerIndex ? spawnIndexA : spawnIndexB];
            // Agents from the third on are offset 12 px further left per index from their base (i
            // = 2 by 12, i = 3 by 24), and never closer than one tile to the map's left edge.
            agent.body.x = Math.max(tileWidth, spawn.start.x - Math.max(0, i - 1) * 12);
            agent.body.y = spawn.start.y;
            if (i == GameConfig.playerIndex)
            {
                agent.isPlayer = true;
                agent.team = GameConfig.teamA;
                GameCanvas.player = agent;
            }
            else
            {
                agent.team = GameConfig.teamB;
                agent.setBehavior(new Behavior());
            }
            // Agents in the right half of the map start facing left.
            agent.body.flipped = agent.body.x > tileWidth * columns / 2;
            agents[i] = agent;
        }
        GameCanvas.enemies = agents;
    }

    public final void buildTiles()
    {
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Characters outside TILE_CHARS give -1, so bases, flag, weapon, crate and
                // platform markers become air.
                slopeGrid[row][col] = (short) TILE_CHARS.indexOf(map[row].charAt(col));
            }
        }
    }

    /** Kind of the tile at a pixel; outside the map left, right and below is ground */
    private final int kindAt(int x, int y)
    {
        // Above the map is open air, while left, right and below it count as ground.
        if (y < 0)
        {
            return 0;
        }
        if (x < 0 || y >= rows * tileHeight || x >= columns * tileWidth)
        {
            return 16;
        }
        int index = slopeGrid[y / tileHeight][x / tileWidth];
        return index == -1 ? 0 : slopeKinds[index];
    }

    /** Tiles that stop shots and sight: everything but air and platforms */
    public final int tileAt(int x, int y)
    {
        // Unlike kindAt, any point outside the map blocks nothing here.
        if (x < 0 || y < 0 || x >= columns * tileWidth || y >= rows * tileHeight)
        {
            return 0;
        }
        int kind = kindAt(x, y);
        // Drop-through platforms (64) let shots and sight pass.
        return kind == 64 ? 0 : kind;
    }

    public final short checkSlope(Agent agent)
    {
        return (short) kindAt(agent.body.x, agent.body.y);
    }

    /** 1 when the agent's feet are on the top edge of its flat tile */
    public final int bodyClearance(Agent agent)
    {
        // Feet at y 48 give 1; at y 50 they give 0.
        return agent.body.y % tileHeight == 0 ? 1 : 0;
    }

    private final int probe(int x, int y)
    {
        // Samples one pixel above the feet, where platforms do not block sideways movement; if
        // that spot is open but the spot one tile higher is ground, ground is reported, so an
        // overhang at head height also blocks.
        int kind = kindAt(x, y - 1);
        if (kind == 64)
        {
            kind = 0;
        }
        if (kind == 0 && kindAt(x, y - tileHeight) == 16)
        {
            kind = 16;
        }
        return kind;
    }

    /** What stands in the way when moving right */
    public final int probeRight(int x, int y, int w, int h)
    {
        // The probe point is 6 px past the half-width edge.
        return probe(x + w / 2 + 6, y);
    }

    /** What stands in the way when moving left */
    public final int probeLeft(int x, int y, int w, int h)
    {
        return probe(x - w / 2 - 6, y);
    }

    public final boolean canMoveUp(int x, int y, int w, int h)
    {
        // Upward movement needs more than one tile plus 4 px of room from the map top, and no
        // ground 5 px above the next tile up.
        return y > tileHeight + 4 && kindAt(x, y - tileHeight - 5) != 16;
    }

    /** Dropping through: only from a platform, and not with the flag */
    public final boolean canDropAt(int x, int y)
    {
        // The carrier check compares exact coordinates with the given point.
        return kindAt(x, y) == 64 && (flagCarrier == null || flagCarrier.body.x != x || flagCarrier.body.y != y);
    }

    public final Rect screenBounds()
    {
        Rect screen = new Rect();
        screen.x = cameraX;
        screen.y = cameraY;
        // The view is fixed at 128x160.
        screen.width = 128;
        screen.height = 160;
        return screen;
    }

    public final void focusCamera(int x, int y)
    {
        // The focus point lands 64 px from the left (the view's horizontal centre) and 100 px from
        // the top.
        targetX = x - 64;
        targetY = y - 100;
    }

    public final void updateCamera()
    {
        // The camera is clamped into the map; with 40 columns cameraX tops out at 640 - 128 = 512,
        // and a target of -30 becomes 0; a map narrower than the view also pins it at 0.
        cameraX = Math.max(0, Math.min(targetX, columns * tileWidth - 128));
        cameraY = Math.max(0, Math.min(targetY, rows * tileHeight - 160));
    }

    /** The agent of a side that is coming back, else its first agent */
    private final Agent leader(boolean player)
    {
        Agent first = null;
        for (int i = 0; i < GameCanvas.enemies.length; i++)
        {
            Agent agent = GameCanvas.enemies[i];
            if (agent.isPlayer == player)
            {
                // An agent of that side in mode 1 wins over the first one found; with no agent on
                // that side the result is null.
                if (agent.mode == 1)
                {
                    return agent;
                }
                if (first == null)
                {
                    first = agent;
                }
            }
        }
        return first;
    }

    public final Agent leaderA()
    {
        return leader(true);
    }

    public final Agent leaderB()
    {
        return leader(false);
    }

    public final Agent flagCarrier()
    {
        return flagCarrier;
    }

    public final Rect flag()
    {
        return flag;
    }

    private final void returnFlag()
    {
        if (flagCarrier != null)
        {
            flagCarrier.setSelected(false);
        }
        flagCarrier = null;
        flag.x = flagStand.x;
        flag.y = flagStand.y;
    }

    public final void dropWeapon(int x, int y, byte type)
    {
        weapons.addElement(new int[] { x, y, type });
    }

    /** Before the camera: platforms move with their riders */
    public final void prepareFrame()
    {
        for (int i = 0; i < platforms.length; i++)
        {
            platforms[i].move();
        }
    }

    /** After the camera: crates out of the screen are hidden from the enemies */
    public final void commitFrame()
    {
        Rect screen = screenBounds();
        for (int i = 0; i < npcs.length; i++)
        {
            Rect box = npcs[i].hitBox();
            npcs[i].hidden = !GameConfig.rectsOverlap(box.x, box.y, box.width, box.height, screen.x, screen.y, screen.width, screen.height);
        }
    }

    private static final boolean near(Body body, int x, int y)
    {
        return Math.abs(body.x - x) < 10 && Math.abs(body.y - y) < 16;
    }

    /** The rules of a tick: taking, carrying and scoring the flag, picking up weapons */
    public final void advance()
    {
        Agent[] agents = GameCanvas.enemies;
        // The flag goes back to its stand before the loop, so another agent can take it in the
        // same tick.
        if (flagCarrier != null && (flagCarrier.mode != 0 || flagCarrier.eliminated || flagCarrier.isFree()))
        {
            returnFlag();
        }
        for (int i = 0; i < agents.length; i++)
        {
            Agent agent = agents[i];
            if (agent.eliminated || agent.mode != 0)
            {
                continue;
            }
            // The first agent in array order that is near the flag takes it.
            if (flagCarrier == null && near(agent.body, flag.x, flag.y))
            {
                flagCarrier = agent;
                agent.setSelected(true);
            }
            // Pickups happen only while ducking; the loop counts down so removing element k never
            // shifts one not yet visited, and with several weapons in reach the lowest index is
            // set last and is kept.
            for (int k = weapons.size() - 1; agent.ducking && k >= 0; k--)
            {
                int[] weapon = (int[]) weapons.elementAt(k);
                if (near(agent.body, weapon[0], weapon[1]))
                {
                    weapons.removeElementAt(k);
                    agent.setWeapon((byte) weapon[2]);
                    if (GameCanvas.gameMode == 2 && GameCanvas.missionIndex == 4)
                    {
                        GameCanvas.requestTransition((byte) 5);
                    }
                }
            }
        }
        if (flagCarrier != null)
        {
            // The flag rides 16 px above its carrier.
            flag.x = flagCarrier.body.x;
            flag.y = flagCarrier.body.y - 16;
            // A carrier scores at its own side's base: the hero at A, enemies at B.
            Spawn base = spawns[flagCarrier.isPlayer ? spawnIndexA : spawnIndexB];
            if (near(flagCarrier.body, base.start.x, base.start.y))
            {
                if (flagCarrier.isPlayer)
                {
                    GameCanvas.collectedCount++;
                }
                else
                {
                    GameCanvas.failedCount++;
                }
                returnFlag();
            }
        }
        running = false;
    }

    public final void drawTiles(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x6090C0);
        g.fillRect(0, 0, 128, 160);
        // Visible tile rows run from cameraY / 16 through (cameraY + 160) / 16, so cameraY 20
        // draws rows 1 to 11, including partly shown ones.
        for (int row = cameraY / tileHeight; row <= (cameraY + 160) / tileHeight && row < rows; row++)
        {
            for (int col = cameraX / tileWidth; col <= (cameraX + 128) / tileWidth && col < columns; col++)
            {
                int x = col * tileWidth - cameraX;
                int y = row * tileHeight - cameraY;
                // Each tile's kind is read from its top-left pixel.
                switch (kindAt(col * tileWidth, row * tileHeight))
                {
                    case 16:
                        g.setColor(0x805830);
                        g.fillRect(x, y, tileWidth, tileHeight);
                        break;
                    case 64:
                        g.setColor(0xD0C090);
                        g.fillRect(x, y, tileWidth, 4);
                        break;
                    // Ramps are drawn as triangles; kinds 1 and 2 also fill the lower half of the
                    // tile.
                    case 4:
                        g.setColor(0x805830);
                        g.fillTriangle(x, y + tileHeight, x + tileWidth, y + tileHeight, x + tileWidth, y + tileHeight / 2);
                        break;
                    case 1:
                        g.setColor(0x805830);
                        g.fillTriangle(x, y + tileHeight / 2, x + tileWidth, y, x + tileWidth, y + tileHeight);
                        g.fillRect(x, y + tileHeight / 2, tileWidth, tileHeight / 2);
                        break;
                    case 2:
                        g.setColor(0x805830);
                        g.fillTriangle(x, y, x + tileWidth, y + tileHeight / 2, x, y + tileHeight);
                        g.fillRect(x, y + tileHeight / 2, tileWidth, tileHeight / 2);
                        break;
                    case 8:
                        g.setColor(0x805830);
                        g.fillTriangle(x, y + tileHeight / 2, x + tileWidth, y + tileHeight, x, y + tileHeight);
                        break;
                }
            }
        }
    }

    private final void drawProp(int sequence, int x, int y)
    {
        prop.setAction(sequence);
        prop.x = x;
        prop.y = y;
        prop.draw(GameCanvas.g, cameraX, cameraY);
    }

    /** The two bases: yours blue, the enemies' red */
    public final void drawBackground()
    {
        Graphics g = GameCanvas.g;
        for (int i = 0; i < spawns.length; i++)
        {
            drawProp(PROP_BASE, spawns[i].start.x, spawns[i].start.y);
            g.setColor(i == spawnIndexA ? 0x2040FF : 0xFF2020);
            // A 16x4 colour bar is drawn centred 26 px above the base point.
            g.fillRect(spawns[i].start.x - 8 - cameraX, spawns[i].start.y - 26 - cameraY, 16, 4);
        }
    }

    /** Moving platforms, crates and the weapons lying around */
    public final void drawForeground()
    {
        Graphics g = GameCanvas.g;
        g.setColor(0xE0E0E0);
        for (int i = 0; i < platforms.length; i++)
        {
            Rect p = platforms[i].bounds();
            g.fillRect(p.x - cameraX, p.y - cameraY, p.width, p.height);
        }
        for (int i = 0; i < npcs.length; i++)
        {
            if (npcs[i].alive)
            {
                npcs[i].body.draw(g, cameraX, cameraY);
            }
        }
        for (int i = 0; i < weapons.size(); i++)
        {
            int[] weapon = (int[]) weapons.elementAt(i);
            drawProp(PROP_WEAPON, weapon[0], weapon[1]);
        }
    }

    /** The flag, on its stand or above its carrier */
    public final void drawOverlay()
    {
        drawProp(PROP_FLAG, flag.x, flag.y);
    }

    public final void dispose()
    {
        // The null check lets dispose run again after enemies has been cleared.
        for (int i = 0; GameCanvas.enemies != null && i < GameCanvas.enemies.length; i++)
        {
            GameCanvas.enemies[i].dispose();
        }
        GameCanvas.enemies = null;
        GameCanvas.player = null;
        platforms = null;
        npcs = null;
    }
}
