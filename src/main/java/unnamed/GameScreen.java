/*
 * Drives the front-end menus and the in-game pause screen on a fixed 128 by 160 canvas. A byte
 * screenState selects what paint draws and how handleKeys reacts. setState switches screens and
 * resets that screen's data, and enterMenu lays out rows again whenever the current MenuNode
 * changes. Choices made on the character, level and settings screens stay in static fields until
 * applySettings copies them into GameConfig according to GameCanvas.gameMode; the canvas is then
 * asked to change state. For menus with more than three entries, handleKeys raises scrollUp or
 * scrollDown and tick later rotates rowOrder, so the selected entry stays in the highlighted
 * middle row.
 */
package unnamed;

import Default.MainMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Within this class it is read only by the debug output in handleMenuInput.
     */
    public byte cursorX = 0;
    /**
     * Selects what the pause screen handles: 0 is the pause list and 1 is the keys help box opened
     * from it. handleMenuInput and paintOptions both branch on it.
     */
    public byte inputMode = 0;
    /**
     * Focused settings row on screen 3, counted from 1: 1 flags, 2 lives, 3 enemies. It wraps
     * within 1..3, or within 1..2 when gameMode is 3 and the enemies row is hidden.
     */
    private byte focusRow = 1;
    /**
     * Current screen: 0 menu list, 1 character select, 2 level select, 3 settings, 4 keys help, 5
     * help text, 8 high scores, 9 name entry. States 10 and 11 only set sound modes and paint
     * draws nothing for them.
     */
    private byte screenState = 0;
    /**
     * Node whose children are listed. It moves down into a child when one is selected and back to
     * its parent on the back key, and paintPause points it at pauseMenu when that menu is first
     * built.
     */
    public MenuNode menu;
    /**
     * Root of the front-end tree, replaced on every buildMenu; setState(0) always returns to it.
     */
    private MenuNode mainMenu;
    public MenuNode pauseMenu;
    /**
     * Replaced with a fresh SaveData by newGame; paintHighScores draws nothing while it is null.
     */
    public static SaveData savedGame;
    private Font normalFont;
    private Font highlightFont;
    /**
     * Number of visible menu rows, which sizes rowY and rowOrder; setState clears it to 0 before
     * each screen sets its own.
     */
    private byte rowCount;
    /**
     * Raised by handleKeys when a long menu moves; tick consumes the flag and rotates the rows
     * once.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;
    /**
     * Character, world and setting choices, each counted from 1; they persist across screens and
     * reach GameConfig only through applySettings.
     */
    public static byte characterNumber = 1;
    public static byte worldNumber = 1;
    public static byte enemiesSetting = 1;
    public static byte flagsSetting = 1;
    public static byte livesSetting = 1;
    /**
     * Maps each visible row to a label index. It starts as the identity and is rotated by
     * moveCursorUp and moveCursorDown on menus longer than three entries.
     */
    private int[] rowOrder;
    /**
     * Labels for the current menu's children in child order, rebuilt by updateLabels.
     */
    private String[] menuLabels;
    /**
     * On/off text shown beside the sound entry; handleKeys changes it directly, so drawRow can
     * show the new state without rebuilding menuLabels.
     */
    private String soundLabel;
    /**
     * Scrolling text boxes built on their first paint; setState rewinds them when screens 4 and 5
     * reopen.
     */
    private MenuFlags keysHelpBox;
    private MenuFlags helpTextBox;
    /**
     * Row positions from layoutRowsFor; the selection bar image is drawn centred on them.
     */
    private int[] rowY;
    /**
     * Y of the selection bar image, recomputed on each paint of a menu list.
     */
    private int arrowY = 0;
    /**
     * Pause entry ids in display order; paintPause uses them to index Strings.pauseLabels.
     */
    private int[] pauseRowIds;
    /**
     * Three indices into SaveData.letterSet, one per letter of the name being entered.
     */
    public static int[] nameLetters;
    /**
     * Letters currently shown, refilled from nameLetters on every paintNameEntry.
     */
    public String[] nameLabels;
    /**
     * Letter being edited, 0..2; moving past either end does not wrap.
     */
    public byte nameCursor;

    /**
     * Binds normalFont to GameCanvas.fontLarge and highlightFont to GameCanvas.fontSmall, so
     * highlighted rows are drawn in the small font.
     */
    public GameScreen()
    {
        this.normalFont = GameCanvas.fontLarge;
        this.highlightFont = GameCanvas.fontSmall;
    }

    /**
     * Copies front-end choices into GameConfig by mode. Mode 0 takes every choice. Mode 1 takes
     * character and enemies but fixes world 1 with 3 lives and 3 flags. Mode 2 sets flags,
     * character and world to 1 and enemies to 0. Any other mode leaves these start values as they
     * were. Example: in mode 1 a worldNumber of 4 still starts at world 1.
     */
    public final void applySettings()
    {
        switch (GameCanvas.gameMode)
        {
            case 0:
                GameConfig.startCharacter = GameScreen.characterNumber;
                GameConfig.startWorld = GameScreen.worldNumber;
                GameConfig.startEnemies = GameScreen.enemiesSetting;
                GameConfig.startLives = GameScreen.livesSetting;
                GameConfig.startFlags = GameScreen.flagsSetting;
                break;
            case 1:
                GameConfig.startCharacter = GameScreen.characterNumber;
                GameConfig.startWorld = 1;
                GameConfig.startEnemies = GameScreen.enemiesSetting;
                GameConfig.startLives = 3;
                GameConfig.startFlags = 3;
                break;
            case 2:
                GameConfig.startFlags = 1;
                GameConfig.startCharacter = 1;
                GameConfig.startWorld = 1;
                GameConfig.startEnemies = 0;
                break;
            default:
                ;
        }

        // Mode 1 takes its level from loadProgress. Every other mode starts at startWorld, which
        // in mode 3 keeps whatever value it already held.
        if (GameCanvas.gameMode == 1)
        {
            GameCanvas.loadProgress();
        }
        else
        {
            GameConfig.levelNumber = GameConfig.startWorld;
        }
    }

    /**
     * Sets menuState to 6, which handleKeys requires before reacting, then shows the root list.
     */
    public final void openMainMenu()
    {
        GameConfig.menuState = 6;
        this.setState((byte) 0);
    }

    /**
     * Rebuilds the root tree from scratch. The root always begins 0, 1, 18. Id 5 is added only
     * when startupSoundPrompt is set and id 8 only when hasAppUrl is set, so the root holds six,
     * seven or eight entries.
     */
    public final void buildMenu()
    {
        this.mainMenu = new MenuNode(null, -1);
        int[] rootIds;
        if (GameCanvas.hasAppUrl && GameCanvas.startupSoundPrompt)
        {
            rootIds = new int[]
            {
                0, 1, 18, 5, 4, 8, 6, 7
            };
        }
        else if (GameCanvas.hasAppUrl && !GameCanvas.startupSoundPrompt)
        {
            rootIds = new int[]
            {
                0, 1, 18, 4, 8, 6, 7
            };
        }
        else if (!GameCanvas.hasAppUrl && GameCanvas.startupSoundPrompt)
        {
            rootIds = new int[]
            {
                0, 1, 18, 5, 4, 6, 7
            };
        }
        else
        {
            rootIds = new int[]
            {
                0, 1, 18, 4, 6, 7
            };
        }

        // This SaveData is used only to ask whether a save exists; without one, entry 10 is left
        // out and the play submenu holds just 9 and 11.
        SaveData save = new SaveData();
        int[] playIds;
        if (save.hasSavedGame())
        {
            playIds = new int[]
            {
                9, 10, 11
            };
        }
        else
        {
            playIds = new int[]
            {
                9, 11
            };
        }

        // Every root list above contains id 1, and that entry receives the play submenu.
        this.mainMenu.setChildren(rootIds);
        this.mainMenu.findChild(1).setChildren(playIds);
        this.menu = this.mainMenu;
    }

    public final void layoutRows()
    {
        this.layoutRowsFor(this.rowCount);
    }

    /**
     * Allocates rowY for the given count and spreads the rows below the logo, over the space left
     * after the logo, four cursor heights and 6 pixels. Only counts 2 and 3 get positions; any
     * other count leaves every entry 0. Example with a 40-pixel logo and an 8-pixel cursor:
     * freeSpace is 82, so three rows land at 58, 85 and 112, and two rows land at 70 and 105.
     */
    public final void layoutRowsFor(byte rows)
    {
        this.rowCount = rows;
        if (this.rowY != null)
        {
            this.rowY = null;
        }

        this.rowY = new int[rows];
        int freeSpace = 160 - ImageAssets.logoImage.getHeight() - ImageAssets.cursorUpImage.getHeight() * 4 - 6;
        switch (rows)
        {
            case 2:
                for (int row = 0; row < rows; ++row)
                {
                    this.rowY[row] = ImageAssets.logoImage.getHeight() + 30 + row * (freeSpace / 2 - 6);
                }

                return;
            case 3:
                for (int row = 0; row < rows; ++row)
                {
                    // row * freeSpace is evaluated before the division, so each offset is rounded
                    // separately (0, 27, 54 for freeSpace 82) instead of multiplying a truncated
                    // step.
                    this.rowY[row] = ImageAssets.logoImage.getHeight() + 18 + row * freeSpace / 3;
                }
                break;
            default:
                ;
        }
    }

    public final void reset()
    {
        this.init();
    }

    /**
     * Sets soundLabel from AudioPlayer.soundEnabled, then builds one label per child of the
     * current menu by looking up the child id in Strings.menuText. The child with id 5 gets ': '
     * plus the on/off text appended.
     */
    private final void updateLabels()
    {
        this.soundLabel = AudioPlayer.soundEnabled ? Strings.onOff[0] : Strings.onOff[1];
        this.menuLabels = new String[this.menu.childCount()];

        for (int index = 0; index < this.menu.childCount(); ++index)
        {
            if (this.menu.getChild(index).id == 5)
            {
                this.menuLabels[index] = (new StringBuffer()).append(Strings.menuText[this.menu.getChild(index).id]).append(": ").append(this.soundLabel).toString();
            }
            else
            {
                this.menuLabels[index] = Strings.menuText[this.menu.getChild(index).id];
            }
        }
    }

    /**
     * Runs newGame first so rowCount is 3 before the rows are laid out and rowOrder is set to the
     * identity.
     */
    private final void init()
    {
        this.newGame();
        this.layoutRowsFor(this.rowCount);
        this.updateLabels();
        this.rowOrder = new int[this.rowCount];
        for (int index = 0; index < this.rowCount; ++index)
        {
            this.rowOrder[index] = index;
        }
    }

    /**
     * Switches screen and runs that screen's reset. Negative states are ignored. rowCount is
     * cleared to 0 first, so any screen that shows rows must set the count again.
     */
    public final void setState(byte state)
    {
        if (state < 0)
        {
            return;
        }

        this.screenState = state;
        this.rowCount = 0;
        switch (state)
        {
            case 0:
                // Returning to the list always goes back to the root node, which discards any
                // submenu position.
                this.menu = this.mainMenu;
                this.enterMenu();
                return;
            case 1:
                this.resetCharacter();
                return;
            case 2:
                return;
            case 3:
                this.resetSettings();
                return;
            case 4:
                // The help boxes exist only after their first paint, so they are rewound only if
                // already built.
                if (this.keysHelpBox != null)
                {
                    this.keysHelpBox.scroll = 0;
                    this.keysHelpBox.atEnd = false;
                    this.keysHelpBox.atTop = true;
                }
                break;
            case 5:
                if (this.helpTextBox != null)
                {
                    this.helpTextBox.scroll = 0;
                    this.helpTextBox.atEnd = false;
                    this.helpTextBox.atTop = true;
                }
                break;
            case 6:
                return;
            case 8:
                this.reloadScores();
                return;
            case 9:
                this.resetNameEntry();
                break;
            case 10:
                // Both states stop any playing sound and then set sfxMode and musicMode to
                // opposite values.
                if (GameCanvas.soundPlayer != null)
                {
                    GameCanvas.soundPlayer.stopCurrent();
                }

                GameConfig.sfxMode = 0;
                GameConfig.musicMode = 1;
                return;
            case 11:
                if (GameCanvas.soundPlayer != null)
                {
                    GameCanvas.soundPlayer.stopCurrent();
                }

                GameConfig.sfxMode = 1;
                GameConfig.musicMode = 0;
                return;
            default:
                ;
        }
    }

    /**
     * Readies the current node for display. It refreshes the labels and runs per-node setup: the
     * root resets through newGame, node 0 sets gameMode 0, node 1 runs continueGame, and node 2
     * uses two rows with gameMode 3. It then lays out rowCount rows with an identity rowOrder.
     */
    public final void enterMenu()
    {
        this.updateLabels();
        switch (this.menu.id)
        {
            case -1:
                // newGame rebuilds the tree, so this.menu becomes a fresh root node rather than
                // the node the caller set.
                this.newGame();
                break;
            case 0:
                GameCanvas.gameMode = 0;
                break;
            case 1:
                this.continueGame();
                break;
            case 2:
                this.rowCount = 2;
                this.menu.setIndex(0);
                GameCanvas.gameMode = 3;
                break;
            default:
                ;
        }

        this.layoutRows();
        this.rowOrder = new int[this.rowCount];
        for (int index = 0; index < this.rowCount; ++index)
        {
            this.rowOrder[index] = index;
        }
    }

    /**
     * Resets savedGame and rebuilds the tree, so the play submenu reflects whether a save now
     * exists. It shows three rows with index 1 selected. Because rowOrder starts as the identity,
     * the selected entry sits in row 1, which drawRows highlights on long menus.
     */
    private final void newGame()
    {
        savedGame = new SaveData();
        this.buildMenu();
        this.rowCount = 3;
        this.menu.setIndex(1);
    }

    /**
     * The play submenu has three entries only when a save exists, so it shows three rows then and
     * two rows otherwise. The first entry is selected in either case.
     */
    private final void continueGame()
    {
        GameCanvas.gameMode = 1;
        if (this.menu.childCount() >= 3)
        {
            this.rowCount = 3;
        }
        else
        {
            this.rowCount = 2;
        }

        this.menu.setIndex(0);
        System.out.println((new StringBuffer()).append("setIndex ==").append(this.menu.selectedIndex).toString());
    }

    private final void resetCharacter()
    {
        characterNumber = 1;
    }

    /**
     * Resets flags, lives and enemies to 1 and lays out three rows. Each row is then pushed 6
     * pixels lower to clear the screen title, and focus goes to the first row.
     */
    private final void resetSettings()
    {
        enemiesSetting = 1;
        flagsSetting = 1;
        livesSetting = 1;
        this.layoutRowsFor((byte) 3);

        for (int row = 0; row < 3; ++row)
        {
            this.rowY[row] += 6;
        }

        this.focusRow = 1;
    }

    /**
     * Draws the screen chosen by screenState; states without a branch here draw nothing.
     */
    public final void paint(Graphics graphics)
    {
        if (this.screenState == 0)
        {
            switch (this.menu.id)
            {
                // List nodes -1, 1 and 2 draw the header, selection bar, rows and both cursor
                // images. They then fall through so the soft keys are drawn for any node.
                case -1:
                case 1:
                case 2:
                    // Long menus keep the selection in the middle row and scroll the labels
                    // instead, so the bar stays at rowY[1]. Short menus move the bar to the
                    // selected index, which must be below rowCount.
                    if (this.menu.childCount() > 3)
                    {
                        this.arrowY = this.rowY[1];
                    }
                    else
                    {
                        this.arrowY = this.rowY[this.menu.selectedIndex];
                    }

                    this.paintHeader(graphics);
                    graphics.drawImage(ImageAssets.back4Image, 64, this.arrowY, 3);
                    this.drawRows(graphics);
                    graphics.drawImage(ImageAssets.cursorUpImage, 64, ImageAssets.logoImage.getHeight() + 4, 3);
                    graphics.drawImage(ImageAssets.cursorImage, 64, 160 - ImageAssets.back3Image.getHeight() - 4, 3);
                default:
                    // With a parent, the right soft key shows softKeys[1]; with children, the left
                    // one shows softKeys[0].
                    if (this.menu.hasParent())
                    {
                        drawSoftKeys(graphics, "", Strings.softKeys[1]);
                    }

                    if (this.menu.hasChildren())
                    {
                        drawSoftKeys(graphics, Strings.softKeys[0], "");
                    }
                    break;
            }
        }
        else if (this.screenState == 1)
        {
            this.paintCharSelect(graphics);
        }
        else if (this.screenState == 2)
        {
            // The level select screen places its title at the same height as the character
            // screen's title.
            this.paintHeader(graphics);
            this.paintLevelSelect(graphics);
            this.normalFont.drawText(graphics, Strings.menuText[13], 64, ImageAssets.logoImage.getHeight() + 5, 3);
            drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
        }
        else if (this.screenState == 3)
        {
            this.paintHeader(graphics);
            this.normalFont.drawText(graphics, Strings.menuText[14], 64, ImageAssets.logoImage.getHeight() + 5, 3);
            drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
            this.paintSettings(graphics);
        }
        else if (this.screenState == 4)
        {
            this.paintKeysHelp(graphics);
        }
        else if (this.screenState == 5)
        {
            this.paintHelpBox(graphics);
        }
        else if (this.screenState == 8)
        {
            this.paintHighScores(graphics);
        }
        else if (this.screenState == 9)
        {
            this.paintNameEntry(graphics);
        }
    }

    /**
     * Fills the screen with a solid colour and tiles back2Image along the top. back3Image goes at
     * the bottom left and is drawn again through drawAlignedRegion from x 64; selectButton gets
     * the same treatment at the top, its first copy ending at the centre line. The tile count is
     * 128 / width + 1, so a 30-pixel tile repeats 5 times, covering 150 pixels.
     */
    public final void paintBackground(Graphics graphics)
    {
        DrawUtil.fillRectangle(0, 0, 128, 160, 6908265);
        int tile;
        if (ImageAssets.back2Image != null)
        {
            for (tile = 0; tile < 128 / ImageAssets.back2Image.getWidth() + 1; ++tile)
            {
                graphics.drawImage(ImageAssets.back2Image, tile * ImageAssets.back2Image.getWidth(), 0, 20);
            }
        }

        graphics.drawImage(ImageAssets.back3Image, 0, 160 - ImageAssets.back3Image.getHeight(), 20);
        DrawUtil.drawAlignedRegion(graphics, ImageAssets.back3Image, 0, 0, ImageAssets.back3Image.getWidth(), ImageAssets.back3Image.getHeight(), 2, 64, 160 - ImageAssets.back3Image.getHeight(), 20);
        graphics.drawImage(ImageAssets.selectButton, 64 - ImageAssets.selectButton.getWidth(), 0, 20);
        DrawUtil.drawAlignedRegion(graphics, ImageAssets.selectButton, 0, 0, ImageAssets.selectButton.getWidth(), ImageAssets.selectButton.getHeight(), 2, 64, 0, 20);
    }

    /**
     * Uses the same top tiling and bottom strip as paintBackground, without the fill, and adds the
     * logo centred at the top (anchor 17, horizontal centre and top).
     */
    private final void paintHeader(Graphics graphics)
    {
        int tile;
        if (ImageAssets.back2Image != null)
        {
            for (tile = 0; tile < 128 / ImageAssets.back2Image.getWidth() + 1; ++tile)
            {
                graphics.drawImage(ImageAssets.back2Image, tile * ImageAssets.back2Image.getWidth(), 0, 20);
            }
        }

        graphics.drawImage(ImageAssets.back3Image, 0, 160 - ImageAssets.back3Image.getHeight(), 20);
        DrawUtil.drawAlignedRegion(graphics, ImageAssets.back3Image, 0, 0, ImageAssets.back3Image.getWidth(), ImageAssets.back3Image.getHeight(), 2, 64, 160 - ImageAssets.back3Image.getHeight(), 20);
        graphics.drawImage(ImageAssets.logoImage, 64, 0, 17);
    }

    /**
     * Draws the flags, lives and enemies rows at rowY. Each row shows its name at x 54, its value
     * at x 85 and arrows on both sides. The enemies row and its arrows are skipped in gameMode 3,
     * and the focused row uses highlightFont.
     */
    private final void paintSettings(Graphics graphics)
    {
        Font font = this.normalFont;
        // The right arrows sit at 92 plus the width of one digit; handleKeys keeps every value
        // within 1..9, so a single digit always fits.
        int rightArrowX = 92 + font.textWidth("0".toCharArray());
        graphics.drawImage(ImageAssets.arrowLeftImage, 72, this.rowY[0], 6);
        graphics.drawImage(ImageAssets.arrowLeftImage, 72, this.rowY[1], 6);
        if (GameCanvas.gameMode != 3)
        {
            graphics.drawImage(ImageAssets.arrowLeftImage, 72, this.rowY[2], 6);
        }

        graphics.drawImage(ImageAssets.arrowRightImage, rightArrowX, this.rowY[0], 6);
        graphics.drawImage(ImageAssets.arrowRightImage, rightArrowX, this.rowY[1], 6);
        if (GameCanvas.gameMode != 3)
        {
            graphics.drawImage(ImageAssets.arrowRightImage, rightArrowX, this.rowY[2], 6);
        }

        font = this.focusRow == 1 ? this.highlightFont : this.normalFont;
        font.drawText(graphics, (new StringBuffer()).append(Strings.settingNames[0]).append(" :").toString(), 54, this.rowY[0], 10);
        font.drawText(graphics, (new StringBuffer()).append("").append(flagsSetting).toString(), 85, this.rowY[0], 6);
        font = this.focusRow == 2 ? this.highlightFont : this.normalFont;
        font.drawText(graphics, (new StringBuffer()).append(Strings.settingNames[1]).append(" :").toString(), 54, this.rowY[1], 10);
        font.drawText(graphics, (new StringBuffer()).append("").append(livesSetting).toString(), 85, this.rowY[1], 6);
        if (GameCanvas.gameMode != 3)
        {
            font = this.focusRow == 3 ? this.highlightFont : this.normalFont;
            font.drawText(graphics, (new StringBuffer()).append(Strings.settingNames[2]).append(" :").toString(), 54, this.rowY[2], 10);
            font.drawText(graphics, (new StringBuffer()).append("").append(enemiesSetting).toString(), 85, this.rowY[2], 6);
        }
    }

    /**
     * Resets the clip to the whole 128 by 160 screen. The left arrow is drawn at x and the right
     * one mirrored at 128 - x, both centred on y (anchor 3).
     */
    private final void drawArrows(Graphics graphics, int x, int y)
    {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(ImageAssets.arrowLeftImage, x, y, 3);
        graphics.drawImage(ImageAssets.arrowRightImage, 128 - x, y, 3);
    }

    /**
     * Worlds come in groups of three. The group (worldNumber - 1) / 3 picks the name and the map
     * column, taken from the right so group 0 uses the last column, and 1 + (worldNumber - 1) % 3
     * is the number shown. Example with worldSlots 9 and a 120-pixel map: columns is 3 and mapX is
     * 64 - 120/6 = 44. World 4 is group 1, so the column at source x (3 - 1 - 1) * 120 / 3 = 40 is
     * drawn and the label reads 1.
     */
    private final void paintLevelSelect(Graphics graphics)
    {
        int columns = GameConfig.worldSlots / 3;
        int mapX = 64 - ImageAssets.smallMap.getWidth() / (2 * GameConfig.worldSlots / 3);
        int mapY = ImageAssets.logoImage.getHeight() + this.normalFont.lineHeight + 12;
        if (GameConfig.worldSlots > 4)
        {
            // Only the map column of the selected world is drawn
            DrawUtil.drawAlignedRegion(graphics, ImageAssets.smallMap, (columns - 1 - (worldNumber - 1) / 3) * ImageAssets.smallMap.getWidth() / columns, 0, ImageAssets.smallMap.getWidth() / columns, ImageAssets.smallMap.getHeight(), 0, mapX, mapY + 1, 20);
        }
        else
        {
            graphics.drawImage(ImageAssets.smallMap, 64, mapY + 1, 17);
        }

        // Names wider than 100 pixels are wrapped in a 100-pixel box starting at x 14; narrower
        // names are centred.
        if (this.normalFont.textWidth(Strings.worldNames[(worldNumber - 1) / 3].toCharArray()) > 100)
        {
            String worldName = Strings.worldNames[(worldNumber - 1) / 3];
            this.normalFont.drawWrapped(graphics, worldName, 14, 160 - ImageAssets.back3Image.getHeight() - 10, 100);
        }
        else
        {
            this.normalFont.drawText(graphics, Strings.worldNames[(worldNumber - 1) / 3], 64, 160 - ImageAssets.back3Image.getHeight() - 10, 3);
        }

        if (GameConfig.worldSlots > 4)
        {
            // The level number sits 15 pixels in from the right edge of the drawn column, or of
            // the whole map when it is drawn in full.
            this.highlightFont.drawText(graphics, (new StringBuffer()).append(" ").append(1 + (worldNumber - 1) % 3).toString(), mapX + ImageAssets.smallMap.getWidth() / (GameConfig.worldSlots / 3) - 15, mapY + 5, 20);
        }
        else
        {
            this.highlightFont.drawText(graphics, (new StringBuffer()).append(" ").append(1 + (worldNumber - 1) % 3).toString(), mapX + ImageAssets.smallMap.getWidth() - 15, mapY + 5, 20);
        }

        this.drawArrows(graphics, 15, 160 - ImageAssets.back3Image.getHeight() - 10);
    }

    /**
     * Characters above GameConfig.unlockedGate show the lock icon and no select soft key. This
     * matches handleKeys, which ignores confirm for them in modes 0, 1 and 3. Unlocked characters
     * show bodyImages[characterNumber - 1].
     */
    private final void paintCharSelect(Graphics graphics)
    {
        this.paintHeader(graphics);
        int lockX = (128 - ImageAssets.lockIcon.getWidth()) / 2;
        int imageY = ImageAssets.logoImage.getHeight() + this.normalFont.lineHeight + 12;
        if (characterNumber > GameConfig.unlockedGate)
        {
            graphics.drawImage(ImageAssets.lockIcon, lockX, imageY, 20);
            drawSoftKeys(graphics, null, Strings.softKeys[1]);
        }
        else
        {
            graphics.drawImage(ImageAssets.bodyImages[characterNumber - 1], 64, imageY, 17);
            drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
        }

        this.normalFont.drawText(graphics, Strings.characterNames[characterNumber - 1], 64, 160 - ImageAssets.back3Image.getHeight() - 10, 3);
        GameCanvas.fontSmall.drawText(graphics, Strings.menuText[12], 64, ImageAssets.logoImage.getHeight() + 5, 3);
        this.drawArrows(graphics, 20, 160 - ImageAssets.back3Image.getHeight() - 10);
    }

    /**
     * Draws the label that rowOrder maps to the given visible row, working from a copy of
     * menuLabels.
     */
    private final void drawRow(Graphics graphics, Font font, int row)
    {
        String[] labels = new String[this.menuLabels.length];

        for (int index = 0; index < this.menuLabels.length; ++index)
        {
            labels[index] = this.menuLabels[index];
        }

        // When the sound entry exists it is the fourth root entry, so index 3 is refreshed from
        // soundLabel, which handleKeys changes without rebuilding menuLabels.
        if (labels.length > 3 && GameCanvas.startupSoundPrompt)
        {
            labels[3] = (new StringBuffer()).append(Strings.menuText[5]).append(": ").append(this.soundLabel).toString();
        }

        // Labels wider than 100 pixels are wrapped within 92; narrower ones are centred at x 64.
        if (font.textWidth(labels[this.rowOrder[row]].toCharArray()) > 100)
        {
            font.drawWrapped(graphics, labels[this.rowOrder[row]], 64, this.rowY[row], 92);
        }
        else
        {
            font.drawText(graphics, labels[this.rowOrder[row]], 64, this.rowY[row], 3);
        }
    }

    /**
     * Long menus highlight the fixed middle row and short ones the row equal to selectedIndex. The
     * clip is restored to the full screen afterwards.
     */
    private final void drawRows(Graphics graphics)
    {
        if (this.normalFont != null)
        {
            for (int row = 0; row < this.rowCount; ++row)
            {
                Font font;
                if (this.menu.childCount() > 3)
                {
                    if (row == 1)
                    {
                        font = this.highlightFont;
                    }
                    else
                    {
                        font = this.normalFont;
                    }
                }
                else if (row == this.menu.selectedIndex)
                {
                    font = this.highlightFont;
                }
                else
                {
                    font = this.normalFont;
                }

                this.drawRow(graphics, font, row);
            }
        }

        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Draws the left label at x 2 and the right label so that it ends at x 126, both one line
     * height plus 3 pixels above the bottom. A null label is skipped.
     */
    public static final void drawSoftKeys(Graphics graphics, String left, String right)
    {
        Font font = GameCanvas.fontLarge;
        if (left != null)
        {
            font.drawText(graphics, left, 2, 160 - font.lineHeight - 3, 20);
        }

        if (right != null)
        {
            font.drawText(graphics, right, 126 - font.textWidth(right.toCharArray()), 160 - font.lineHeight - 3, 20);
        }
    }

    /**
     * Clears the flag, lays the rows out again and shifts every row back one label, wrapping below
     * 0 to the last child. Example with seven children: {0, 1, 2} becomes {6, 0, 1}, and the
     * middle row now shows label 0, the new selection.
     */
    private final void moveCursorUp()
    {
        this.scrollUp = false;
        this.layoutRowsFor(this.rowCount);

        for (int row = 0; row < this.rowCount; ++row)
        {
            --this.rowOrder[row];
            if (this.rowOrder[row] < 0)
            {
                this.rowOrder[row] = this.menu.childCount() - 1;
            }
            else if (this.rowOrder[row] > this.menu.childCount())
            {
                this.rowOrder[row] = 0;
            }
        }
    }

    /**
     * Shifts every row forward one label, wrapping past the last child back to 0. Example with
     * seven children: {5, 6, 0} becomes {6, 0, 1}, which keeps the middle row on the new
     * selection.
     */
    private final void moveCursorDown()
    {
        this.layoutRowsFor(this.rowCount);
        this.scrollDown = false;

        for (int row = 0; row < this.rowCount; ++row)
        {
            ++this.rowOrder[row];
            if (this.rowOrder[row] < 0)
            {
                this.rowOrder[row] = this.menu.childCount() - 1;
            }
            else if (this.rowOrder[row] > this.menu.childCount() - 1)
            {
                this.rowOrder[row] = 0;
            }
        }
    }

    // Rotates the visible rows of menus that have more entries than fit on screen
    public final void tick()
    {
        // Rows rotate only when three or more are shown; if both flags were raised, the downward
        // move is applied first.
        if (this.rowCount >= 3)
        {
            if (this.scrollDown)
            {
                this.moveCursorDown();
            }

            if (this.scrollUp)
            {
                this.moveCursorUp();
            }
        }
    }

    /**
     * Handles one front-end key event while menuState is 6, and plays the key sound on every call.
     * Name entry has its own handler. Otherwise the first matching key wins, in this order:
     * activation masks 262144 or 65536, back mask 131072, then masks 2, 1, 4 and 8. Each branch
     * returns, so only one action runs per call.
     */
    public final void handleKeys()
    {
        MainMIDlet.instance.gamecanvas.playKeySound();
        if (GameConfig.menuState == 6)
        {
            if (this.screenState == 9)
            {
                this.handleNameInput();
                return;
            }

            if (InputHandler.isDown(262144) || InputHandler.isDown(65536))
            {
                SaveData save;
                switch (this.screenState)
                {
                    case 0:
                        // Acts on the id of the selected child; ids with no action simply return.
                        switch (this.menu.getSelected().id)
                        {
                            case 0:
                                GameCanvas.gameMode = 0;
                                this.setState((byte) 1);
                                GameConfig.startEnabled = false;
                                return;
                            case 1:
                                // Ids 1 and 2 descend into the selected node, and enterMenu then
                                // sets rowCount and gameMode for it.
                                this.menu = this.menu.getSelected();
                                this.enterMenu();
                                GameConfig.startEnabled = false;
                                return;
                            case 2:
                                this.menu = this.menu.getSelected();
                                this.enterMenu();
                                GameConfig.startEnabled = false;
                                return;
                            case 3:
                            case 12:
                            case 13:
                            case 14:
                            case 17:
                            default:
                                return;
                            case 4:
                                this.setState((byte) 4);
                                return;
                            case 5:
                                // Toggles sound and updates soundLabel directly. The splash tune
                                // starts, or the current sound stops, only when
                                // GameCanvas.hintsEnabled is false.
                                if (!AudioPlayer.soundEnabled)
                                {
                                    AudioPlayer.soundEnabled = !AudioPlayer.soundEnabled;
                                    this.soundLabel = Strings.onOff[0];
                                    if (!GameCanvas.hintsEnabled)
                                    {
                                        GameCanvas.soundPlayer.play(GameCanvas.soundSplash, -1);
                                    }
                                }
                                else
                                {
                                    this.soundLabel = Strings.onOff[1];
                                    AudioPlayer.soundEnabled = !AudioPlayer.soundEnabled;
                                    if (!GameCanvas.hintsEnabled)
                                    {
                                        GameCanvas.soundPlayer.stopCurrent();
                                    }
                                }

                                return;
                            case 6:
                                this.setState((byte) 5);
                                return;
                            case 7:
                                GameCanvas.showMessage("DO YOU WANT TO QUIT ?", 3, (byte) 2);
                                return;
                            case 8:
                                // Opens GameCanvas.appUrl through the platform and exits even if
                                // the request throws; with no URL nothing happens.
                                if (GameCanvas.appUrl != null)
                                {
                                    try
                                    {
                                        MainMIDlet.instance.platformRequest(GameCanvas.appUrl);
                                    }
                                    catch (ConnectionNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    MainMIDlet.instance.exit();
                                }
                                return;
                            case 9:
                                // With a save present, a confirmation message is shown; otherwise
                                // character select opens at once. gameMode is already 1 here, set
                                // by continueGame, and totalScore is cleared in both cases.
                                save = new SaveData();
                                if (save.hasSavedGame())
                                {
                                    GameCanvas.showMessage("DO YOU WANT TO DELETE YOUR SAVED GAME?", 0, (byte) 2);
                                }
                                else
                                {
                                    this.setState((byte) 1);
                                }

                                GameCanvas.totalScore = 0;
                                return;
                            case 10:
                                // applySettings runs first, so with gameMode 1 the progress is
                                // loaded. The game starts only if a save exists.
                                this.applySettings();
                                save = new SaveData();
                                if (save.hasSavedGame())
                                {
                                    MainMIDlet.instance.gamecanvas.changeState((byte) 97);
                                }

                                return;
                            case 11:
                                // gameMode 2 makes applySettings use fixed start values.
                                GameCanvas.gameMode = 2;
                                this.applySettings();
                                MainMIDlet.instance.gamecanvas.changeState((byte) 97);
                                return;
                            case 15:
                                GameCanvas.setDifficulty((byte) 0);
                                this.setState((byte) 1);
                                return;
                            case 16:
                                GameCanvas.setDifficulty((byte) 1);
                                this.setState((byte) 1);
                                return;
                            case 18:
                                this.setState((byte) 8);
                                return;
                        }
                    case 1:
                        // Confirming a character advances only when it is unlocked. Mode 0 goes to
                        // level select and mode 1 to name entry. Mode 3 goes to level select at
                        // difficulty 0 and to state 11 otherwise.
                        switch (GameCanvas.gameMode)
                        {
                            case 0:
                                if (characterNumber <= GameConfig.unlockedGate)
                                {
                                    this.setState((byte) 2);
                                    return;
                                }
                                break;
                            case 1:
                                if (characterNumber <= GameConfig.unlockedGate)
                                {
                                    this.setState((byte) 9);
                                    return;
                                }
                                break;
                            case 3:
                                if (GameCanvas.getDifficulty() == 0)
                                {
                                    if (characterNumber <= GameConfig.unlockedGate)
                                    {
                                        this.setState((byte) 2);
                                    }
                                }
                                else if (characterNumber <= GameConfig.unlockedGate)
                                {
                                    this.setState((byte) 11);
                                }
                        }

                        return;
                    case 2:
                        this.setState((byte) 3);
                        return;
                    case 3:
                        // In gameMode 3 the settings screen leads to state 10 instead of starting
                        // the game.
                        if (GameCanvas.gameMode == 3)
                        {
                            this.setState((byte) 10);
                            return;
                        }

                        this.applySettings();
                        MainMIDlet.instance.gamecanvas.changeState((byte) 97);
                        return;
                    default:
                        return;
                }
            }

            if (InputHandler.isDown(131072))
            {
                switch (this.screenState)
                {
                    // Back from a submenu returns to its parent and re-enters it; at the root it
                    // does nothing.
                    case 0:
                        if (this.menu.parent != null)
                        {
                            this.menu = this.menu.parent;
                            this.enterMenu();
                            return;
                        }
                        break;
                    case 1:
                        this.setState((byte) 0);
                        return;
                    case 2:
                        this.setState((byte) 1);
                        return;
                    case 3:
                        this.setState((byte) 2);
                        return;
                    case 4:
                    case 5:
                    case 8:
                        this.setState((byte) 0);
                        return;
                    case 6:
                    case 7:
                    case 9:
                    default:
                        break;
                    case 10:
                        this.setState((byte) 3);
                        return;
                    case 11:
                        this.setState((byte) 1);
                        return;
                }

                return;
            }

            if (InputHandler.isDown(2))
            {
                switch (this.screenState)
                {
                    // On long menus the selection moves at once, while scrollDown defers the row
                    // rotation to tick.
                    case 0:
                        if (this.menu.childCount() > 3)
                        {
                            this.scrollDown = true;
                            this.menu.moveNext(true);
                        }
                        else
                        {
                            this.menu.moveNext(true);
                        }
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        // focusRow wraps within 1..3, or 1..2 when the enemies row is hidden.
                        ++this.focusRow;
                        if (GameCanvas.gameMode != 3)
                        {
                            this.focusRow = this.focusRow > 3 ? 1 : this.focusRow;
                        }
                        else
                        {
                            this.focusRow = this.focusRow > 2 ? 1 : this.focusRow;
                        }
                }

                return;
            }

            if (InputHandler.isDown(1))
            {
                switch (this.screenState)
                {
                    case 0:
                        if (this.menu.childCount() > 3)
                        {
                            this.scrollUp = true;
                            this.menu.movePrevious(true);
                        }
                        else
                        {
                            this.menu.movePrevious(true);
                        }
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        --this.focusRow;
                        if (GameCanvas.gameMode != 3)
                        {
                            this.focusRow = this.focusRow < 1 ? 3 : this.focusRow;
                        }
                        else
                        {
                            this.focusRow = this.focusRow < 1 ? 2 : this.focusRow;
                        }
                }

                return;
            }

            if (InputHandler.isDown(4))
            {
                switch (this.screenState)
                {
                    case 1:
                        --characterNumber;
                        // Wraps below 1 to GameConfig.characterCount, so stepping back from
                        // character 1 selects the last one. Locked characters can still be
                        // browsed.
                        characterNumber = characterNumber < 1 ? GameConfig.characterCount : characterNumber;
                        break;
                    case 2:
                        // worldNumber wraps between 1 and GameConfig.worldCount; with a count of
                        // 9, stepping back from 1 gives 9. The font is marked dirty on every
                        // change.
                        this.normalFont.dirty = true;
                        --worldNumber;
                        worldNumber = worldNumber < 1 ? GameConfig.worldCount : worldNumber;
                        return;
                    case 3:
                        switch (this.focusRow)
                        {
                            case 1:
                                --flagsSetting;
                                // Flags and lives wrap within 1..9 and enemies within 1..3; in
                                // gameMode 3 enemies is held at 1.
                                flagsSetting = flagsSetting < 1 ? 9 : flagsSetting;
                                break;
                            case 2:
                                --livesSetting;
                                livesSetting = livesSetting < 1 ? 9 : livesSetting;
                                break;
                            case 3:
                                if (GameCanvas.gameMode == 3)
                                {
                                    enemiesSetting = 1;
                                }
                                else
                                {
                                    --enemiesSetting;
                                    enemiesSetting = enemiesSetting < 1 ? 3 : enemiesSetting;
                                }
                        }
                    default:
                        return;
                }
            }
            else if (InputHandler.isDown(8))
            {
                switch (this.screenState)
                {
                    case 1:
                        ++characterNumber;
                        characterNumber = characterNumber > GameConfig.characterCount ? 1 : characterNumber;
                        break;
                    case 2:
                        this.normalFont.dirty = true;
                        ++worldNumber;
                        worldNumber = worldNumber > GameConfig.worldCount ? 1 : worldNumber;
                        return;
                    case 3:
                        switch (this.focusRow)
                        {
                            case 1:
                                ++flagsSetting;
                                flagsSetting = flagsSetting > 9 ? 1 : flagsSetting;
                                return;
                            case 2:
                                ++livesSetting;
                                livesSetting = livesSetting > 9 ? 1 : livesSetting;
                                return;
                            case 3:
                                if (GameCanvas.gameMode == 3)
                                {
                                    enemiesSetting = 1;
                                }
                                else
                                {
                                    ++enemiesSetting;
                                    enemiesSetting = enemiesSetting > 3 ? 1 : enemiesSetting;
                                }
                        }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles one pause-screen key event. In inputMode 0, the activation masks act on the selected
     * pause id, the back mask resumes play through enterGameState, and masks 1 and 2 move the
     * selection. In inputMode 1 only the back mask works, and it returns to the list.
     */
    public final void handleMenuInput()
    {
        if (GameConfig.debugMode)
        {
            System.out.println((new StringBuffer()).append("Menu index =").append(this.menu.getSelected().id).toString());
            System.out.println((new StringBuffer()).append(" index =").append(this.cursorX).toString());
        }

        switch (this.inputMode)
        {
            case 0:
                if (!InputHandler.isDown(262144) && !InputHandler.isDown(512) && !InputHandler.isDown(65536))
                {
                    if (InputHandler.isDown(131072))
                    {
                        MainMIDlet.instance.gamecanvas.enterGameState();
                    }
                    else if (InputHandler.isDown(1))
                    {
                        this.menu.movePrevious(false);
                    }
                    else if (InputHandler.isDown(2))
                    {
                        this.menu.moveNext(false);
                    }
                    break;
                }

                switch (this.menu.getSelected().id)
                {
                    case 0:
                        MainMIDlet.instance.gamecanvas.enterGameState();
                        return;
                    case 1:
                        GameCanvas.showMessage("DO YOU WANT TO RESTART?", 6, (byte) 2);
                        return;
                    case 2:
                        // Turning sound on stops the current sound, waits 100 ms and plays the
                        // confirm sound; an interrupt only cuts the wait short. Turning it off
                        // only flips the flag.
                        if (!AudioPlayer.soundEnabled)
                        {
                            AudioPlayer.soundEnabled = !AudioPlayer.soundEnabled;
                            GameCanvas.soundPlayer.stopCurrent();

                            try
                            {
                                Thread.sleep(100L);
                            }
                            catch (InterruptedException e)
                            {
                                ;
                            }

                            GameCanvas.soundPlayer.play(GameCanvas.soundConfirm, 1);
                            return;
                        }

                        AudioPlayer.soundEnabled = !AudioPlayer.soundEnabled;
                        return;
                    case 3:
                        // Keys help opens over the pause screen, scrolled to the top if its box
                        // already exists.
                        this.inputMode = 1;
                        if (this.keysHelpBox != null)
                        {
                            this.keysHelpBox.scroll = 0;
                        }
                        break;
                    case 4:
                        GameCanvas.showMessage("DO YOU WANT TO RETURN TO THE MAIN MENU?", 5, (byte) 2);
                        break;
                    case 5:
                        GameCanvas.showMessage("DO YOU WANT TO QUIT ?", 3, (byte) 2);
                }

                return;
            case 1:
                if (InputHandler.isDown(131072))
                {
                    this.inputMode = 0;
                    return;
                }

                return;
            default:
        }
    }

    /**
     * Draws the pause list with rows spaced evenly between the title area and the bottom strip.
     * The selected row is drawn over back4Image in highlightFont.
     */
    public final void paintPause(Graphics graphics)
    {
        // The pause menu is built on first use
        if (this.pauseMenu == null)
        {
            this.pauseMenu = new MenuNode(null, -1);
            // Sound entry 2 appears only with startupSoundPrompt, and restart entry 1 only outside
            // gameMode 3. Because the menu is built once, these choices also hold for every later
            // pause.
            if (GameCanvas.startupSoundPrompt && GameCanvas.gameMode != 3)
            {
                this.pauseRowIds = new int[]
                {
                    0, 1, 2, 3, 4, 5
                };
            }
            else if (GameCanvas.startupSoundPrompt && GameCanvas.gameMode == 3)
            {
                this.pauseRowIds = new int[]
                {
                    0, 2, 3, 4, 5
                };
            }
            else if (!GameCanvas.startupSoundPrompt && GameCanvas.gameMode != 3)
            {
                this.pauseRowIds = new int[]
                {
                    0, 1, 3, 4, 5
                };
            }
            else
            {
                this.pauseRowIds = new int[]
                {
                    0, 3, 4, 5
                };
            }

            this.pauseMenu.setChildren(this.pauseRowIds);
            this.pauseMenu.setIndex(0);
            this.menu = this.pauseMenu;
        }

        this.normalFont.drawText(graphics, "PAUSE", 64, 8, 3);
        int top = ImageAssets.selectButton.getHeight() + 12;
        // Example: a 20-pixel select button gives top 32; with a 24-pixel bottom strip and six
        // entries the spacing is (160 - 32 - 24) / 6 = 17.
        int rowSpacing = (160 - top - ImageAssets.back3Image.getHeight()) / this.menu.childCount();

        for (int row = 0; row < this.menu.childCount(); ++row)
        {
            // Entry id 2 gets ': ' plus the on/off text from AudioPlayer.soundEnabled. Labels are
            // looked up by pauseRowIds[row], the same ids handed to setChildren.
            if (this.menu.getChild(row).id == 2)
            {
                if (AudioPlayer.soundEnabled)
                {
                    if (row == this.menu.selectedIndex)
                    {
                        graphics.drawImage(ImageAssets.back4Image, 64, top + row * rowSpacing, 3);
                    }

                    Font font = row == this.menu.selectedIndex ? this.highlightFont : GameCanvas.fontLarge;
                    font.drawText(graphics, (new StringBuffer()).append(Strings.pauseLabels[this.pauseRowIds[row]]).append(": ").append(Strings.onOff[0]).toString(), 64, top + row * rowSpacing, 3);
                }
                else
                {
                    if (row == this.menu.selectedIndex)
                    {
                        graphics.drawImage(ImageAssets.back4Image, 64, top + row * rowSpacing, 3);
                    }

                    Font font = row == this.menu.selectedIndex ? this.highlightFont : GameCanvas.fontLarge;
                    font.drawText(graphics, (new StringBuffer()).append(Strings.pauseLabels[this.pauseRowIds[row]]).append(": ").append(Strings.onOff[1]).toString(), 64, top + row * rowSpacing, 3);
                }
            }
            else
            {
                if (row == this.menu.selectedIndex)
                {
                    graphics.drawImage(ImageAssets.back4Image, 64, top + row * rowSpacing, 3);
                }

                Font font = row == this.menu.selectedIndex ? this.highlightFont : GameCanvas.fontLarge;
                font.drawText(graphics, Strings.pauseLabels[this.pauseRowIds[row]], 64, top + row * rowSpacing, 3);
            }
        }

        drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
    }

    /**
     * Starts all three letters at index 0 of SaveData.letterSet, with the cursor on the first
     * letter.
     */
    public final void resetNameEntry()
    {
        nameLetters = new int[3];
        nameLetters[0] = 0;
        nameLetters[1] = 0;
        nameLetters[2] = 0;
        this.nameLabels = new String[3];
        this.nameCursor = 0;
    }

    /**
     * Example with an 8-pixel W: left is 64 - 4 - 8 - 10 = 42 and spacing is 23, so the letters
     * sit at 42, 65 and 88 on y 105. The cursor letter uses highlightFont, with cursor images 12
     * pixels above it and one line plus 5 pixels below.
     */
    public final void paintNameEntry(Graphics graphics)
    {
        this.paintHeader(graphics);
        int left = 64 - this.normalFont.textWidth("W".toCharArray()) / 2 - this.normalFont.textWidth("W".toCharArray()) - 10;
        int spacing = this.normalFont.textWidth("W".toCharArray()) + 15;
        byte letterY = 105;
        String title = " ENTER NAME";

        for (int index = 0; index < 3; ++index)
        {
            // nameLabels is refilled here, so its contents are current only after a paint.
            this.nameLabels[index] = SaveData.letterSet[nameLetters[index]];
            if (index == this.nameCursor)
            {
                this.highlightFont.drawText(graphics, this.nameLabels[index], left + index * spacing, letterY, 3);
                graphics.setClip(0, 0, 128, 160);
                graphics.drawImage(ImageAssets.cursorImage, left + this.nameCursor * spacing, letterY + this.normalFont.lineHeight + 5, 3);
                graphics.drawImage(ImageAssets.cursorUpImage, left + this.nameCursor * spacing, letterY - 12, 3);
            }
            else
            {
                this.normalFont.drawText(graphics, this.nameLabels[index], left + index * spacing, letterY, 3);
            }
        }

        // Shift binds more loosely than minus, so this is (128 - width) / 2, which centres the
        // title.
        this.normalFont.drawText(graphics, title, 128 - this.normalFont.textWidth(title.toCharArray()) >> 1, ImageAssets.logoImage.getHeight() + 3, 20);
        drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
    }

    /**
     * Activation starts the game with the current settings, and back returns to the main list.
     * Masks 4 and 8 move the cursor within 0..2 without wrapping. Mask 1 steps the letter forward
     * and mask 2 steps it back, both wrapping around letterSet.
     */
    public final void handleNameInput()
    {
        if (!InputHandler.isDown(262144) && !InputHandler.isDown(512) && !InputHandler.isDown(65536))
        {
            if (InputHandler.isDown(131072))
            {
                this.setState((byte) 0);
            }
            else if (InputHandler.isDown(4))
            {
                if (this.nameCursor > 0)
                {
                    --this.nameCursor;
                    return;
                }
            }
            else if (InputHandler.isDown(8))
            {
                if (this.nameCursor < 2)
                {
                    ++this.nameCursor;
                    return;
                }
            }
            else if (InputHandler.isDown(1))
            {
                ++nameLetters[this.nameCursor];
                // Stepping forward from the last letter gives index 0.
                nameLetters[this.nameCursor] = nameLetters[this.nameCursor] > SaveData.letterSet.length - 1 ? 0 : nameLetters[this.nameCursor];
            }
            else if (InputHandler.isDown(2))
            {
                --nameLetters[this.nameCursor];
                nameLetters[this.nameCursor] = nameLetters[this.nameCursor] < 0 ? SaveData.letterSet.length - 1 : nameLetters[this.nameCursor];
            }
        }
        else
        {
            // Name entry always starts the game through applySettings, so with gameMode 1 the
            // progress is loaded first.
            this.applySettings();
            MainMIDlet.instance.gamecanvas.changeState((byte) 97);
        }
    }

    /**
     * Clears the cached scores through forgetScores and reads them again, so the table is
     * refreshed each time screen 8 opens.
     */
    public final void reloadScores()
    {
        SaveData save = new SaveData();

        save.forgetScores();
        SaveData.readScores();
    }

    /**
     * Lists SaveData.scoreCount rows, spaced lineHeight + 4 apart below the top button. Each row
     * shows its rank at x 30 and the two scoreRows columns at x 52 and x 88.
     */
    public final void paintHighScores(Graphics graphics)
    {
        if (savedGame == null)
        {
            return;
        }

        this.paintBackground(graphics);
        this.highlightFont.drawText(graphics, Strings.menuText[18], 64, ImageAssets.selectButton.getHeight() / 2, 3);
        int rowHeight = this.normalFont.lineHeight + 4;
        int top = ImageAssets.selectButton.getHeight() + 3;

        for (int index = 0; index < SaveData.scoreCount; ++index)
        {
            this.normalFont.drawText(graphics, (new StringBuffer()).append(index + 1).append(".").toString(), 30, top + index * rowHeight, 20);
            this.normalFont.drawText(graphics, SaveData.scoreRows[index][0], 52, top + index * rowHeight, 18);
            this.normalFont.drawText(graphics, SaveData.scoreRows[index][1], 88, top + index * rowHeight, 18);
        }

        drawSoftKeys(graphics, null, Strings.softKeys[1]);
    }

    /**
     * inputMode 0 paints the pause list over the background; inputMode 1 paints the keys help box,
     * which draws its own background.
     */
    public final void paintOptions(Graphics graphics)
    {
        this.paintBackground(graphics);
        switch (this.inputMode)
        {
            case 0:
                this.paintPause(graphics);
                drawSoftKeys(graphics, Strings.softKeys[0], Strings.softKeys[1]);
                break;
            case 1:
                this.paintKeysHelp(graphics);
                return;
            default:
        }
    }

    /**
     * Builds the box on first paint with equal margins top and bottom. boxTop is the button height
     * plus 2, the up arrow height and 3, and the box height is 160 minus twice that. Example: a
     * 20-pixel button and an 8-pixel arrow give arrowTop 22, boxTop 33 and height 94, so the down
     * arrow sits at 130.
     */
    public final void paintHelpBox(Graphics graphics)
    {
        this.paintBackground(graphics);
        this.highlightFont.drawText(graphics, Strings.menuText[6], 64, ImageAssets.selectButton.getHeight() / 2, 3);
        int arrowTop = ImageAssets.selectButton.getHeight() + 2;
        int boxTop = arrowTop + ImageAssets.cursorUpImage.getHeight() + 3;
        int boxHeight = 160 - boxTop * 2;
        if (this.helpTextBox == null)
        {
            this.helpTextBox = new MenuFlags(Strings.helpText, GameCanvas.fontLarge);
            this.helpTextBox.setBounds(10, boxTop, 108, boxHeight);
            this.helpTextBox.bottomY = 160 - this.normalFont.lineHeight - 3;
            this.helpTextBox.layout();
        }

        this.helpTextBox.paint(graphics, 3);
        // update runs after paint on every frame. The up arrow shows while atTop is false and the
        // down arrow while atEnd is false.
        this.helpTextBox.update();
        if (!this.helpTextBox.atTop && ImageAssets.cursorUpImage != null)
        {
            graphics.drawImage(ImageAssets.cursorUpImage, 64 - ImageAssets.cursorUpImage.getWidth() / 2, arrowTop, 20);
        }

        if (!this.helpTextBox.atEnd && ImageAssets.cursorImage != null)
        {
            graphics.drawImage(ImageAssets.cursorImage, 64 - ImageAssets.cursorImage.getWidth() / 2, boxTop + boxHeight + 3, 20);
        }

        drawSoftKeys(graphics, null, Strings.softKeys[1]);
    }

    /**
     * Uses the same layout as paintHelpBox, but with a 98-pixel box at x 15 and fixed key help
     * text, and the clip is reset before the box is built.
     */
    public final void paintKeysHelp(Graphics graphics)
    {
        this.paintBackground(graphics);
        this.highlightFont.drawText(graphics, Strings.menuText[4], 64, ImageAssets.selectButton.getHeight() / 2, 3);
        int arrowTop = ImageAssets.selectButton.getHeight() + 2;
        graphics.setClip(0, 0, 128, 160);
        int boxTop = arrowTop + ImageAssets.cursorUpImage.getHeight() + 3;
        int boxHeight = 160 - boxTop * 2;
        if (this.keysHelpBox == null)
        {
            this.keysHelpBox = new MenuFlags("{KEYS 4 & 6:}MOVE LEFT, RIGHT^{KEYS 1, 2, 3:} JUMP^{KEY 5:} FIRE^PRESS {8} TO PICK UP A WEAPON WHEN YOU ARE CLOSE TO IT.^PRESS {8 TWICE} TO DROP DOWN FROM A PLATFORM AS LONG AS YOU DON'T HAVE THE FLAG.^^THE GAME CAN ALSO BE PLAYED ENTIRELY WITH THE DIRECTIONAL PAD.^CORRESPONDING CONTROLS:^{5} = CENTER D-PAD^{4} = D-PAD LEFT^{6} = D-PAD RIGHT^{2} = D-PAD UP^{8} = D-PAD DOWN", GameCanvas.fontLarge);
            this.keysHelpBox.setBounds(15, boxTop, 98, boxHeight);
            this.keysHelpBox.bottomY = 160 - this.normalFont.lineHeight - 3;
            this.keysHelpBox.layout();
        }

        this.keysHelpBox.paint(graphics, 3);
        this.keysHelpBox.update();
        if (!this.keysHelpBox.atTop && ImageAssets.cursorUpImage != null)
        {
            graphics.drawImage(ImageAssets.cursorUpImage, 64 - ImageAssets.cursorUpImage.getWidth() / 2, arrowTop, 20);
        }

        if (!this.keysHelpBox.atEnd && ImageAssets.cursorImage != null)
        {
            graphics.drawImage(ImageAssets.cursorImage, 64 - ImageAssets.cursorUpImage.getWidth() / 2, boxTop + boxHeight + 3, 20);
        }

        drawSoftKeys(graphics, null, Strings.softKeys[1]);
    }
}
