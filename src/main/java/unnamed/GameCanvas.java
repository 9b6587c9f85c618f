/*
 * Runs the game as a full-screen MIDP canvas. Its own thread drives a state machine keyed on
 * GameConfig.state: each frame it polls input, lets any on-screen message claim that input, runs
 * the current state's input handling and logic, then repaints and waits for the paint to finish.
 * paint() switches on the same state to draw it, and draws any message, cheat marker and debug
 * overlay on top. changeState is the main way to move between states; the game, menu and splash
 * states pass through loading state 98, where updateLoadingState spreads teardown and loading over
 * several timer ticks. Static fields hold the player, enemies, level, sprite sheets, scores and
 * message slot, and other classes read and write them.
 */
package unnamed;

import Default.MainMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Used to read the application property in loadAppUrl and to exit once the run loop ends.
   */
  private MainMIDlet midlet;
  /**
   * Set by startThread; run() is the body of this thread.
   */
  private Thread gameThread;
  /**
   * Cleared by paint when a game-world frame finds it set.
   */
  public static Image cachedImage;
  /**
   * Graphics from the latest paint call; the draw helpers here use it, so it is only valid while
   * paint is running.
   */
  public static Graphics g;
  /**
   * Draws the menus, options, key help and background, and handles menu keys for states 6, 7 and
   * 9.
   */
  private GameScreen sceneRenderer = new GameScreen();
  /**
   * Loaded from a bundled resource when the class is initialised, so a missing font file fails the
   * first use of GameCanvas rather than a later draw.
   */
  public static Font fontLarge = new Font(new DataInputStream("".getClass().getResourceAsStream("/res/blue.ssf")), null);

  public static Font fontSmall = new Font(new DataInputStream("".getClass().getResourceAsStream("/res/yellow.ssf")), null);
  /**
   * When false, playKeySound returns at once and changeState(6) leaves the current sound playing.
   */
  public static boolean hintsEnabled = false;
  /**
   * Target length of one frame; run() sleeps for whatever is left, so 100 ms caps the loop at 10
   * updates per second.
   */
  public static int frameDelayMs = 100;
  /**
   * Counts frames and wraps at 100000000 so it stays a positive int.
   */
  public static int frameCounter = 0;
  /**
   * The run loop checks this at the start of each frame; once it is true the loop ends and the
   * midlet exits.
   */
  private boolean stopped = false;
  /**
   * While true, updateState returns at once, so input and game logic freeze but paint still runs.
   */
  private boolean paused = false;
  /**
   * Lets the first changeState(6) show the menu directly; every later call goes through the
   * loading state.
   */
  private boolean firstEntry = true;

  /**
   * When true the camera follows enemies[0] instead of enemies[GameConfig.selectedIndex].
   */
  private boolean useFixedSpawn = false;
  /**
   * Reaching GameConfig.flagsToWin ends the mission; each one is worth 50 points in computeScore.
   */
  public static int collectedCount = 0;

  /**
   * Reaching GameConfig.flagsToWin fails the mission, except in timed mode at difficulty 1, where
   * it wins.
   */
  public static int failedCount = 0;

  /**
   * Worth 10 points each in computeScore.
   */
  public static int penaltyCount = 0;

  /**
   * Worth -10 points each in computeScore; a total below zero is clamped to 0.
   */
  public static int missCount = 0;

  /**
   * Worth 25 points each in computeScore.
   */
  public static byte comboCount = 0;

  /**
   * Sum of the scores of won missions; set back to 0 when progress is reset through message
   * command 0.
   */
  public static int totalScore = 0;

  /**
   * Built at loading tick 15 from ImageAssets.propImage and dropped again by resetGameState.
   */
  public static SpriteSheet propSet = null;
  public static SpriteSheet[] gunSheets;
  public static SpriteSheet[] shotSheets;
  public static SpriteSheet[] shotBombSheets;

  /**
   * The player, the enemies array and the level are shared with other classes; updateGameplay and
   * the draw methods assume all three are set while state 97 runs.
   */
  public static Agent player = null;
  public static Agent[] enemies = null;
  public static Level level = null;

  /**
   * Filled in by changeState(12) and wrapped and scrolled by drawCreditsScreen.
   */
  public String creditsText = null;

  /**
   * Set by loadAppUrl: false when the application property is absent, "0", "null" or empty.
   */
  public static boolean hasAppUrl = true;
  /**
   * After the logo, true goes to the sound prompt (state 1) and false goes straight to the splash
   * screen.
   */
  public static boolean startupSoundPrompt = true;

  /**
   * Mode 1 is the campaign with levels and a running total score; mode 2 is driven by training
   * mission texts.
   */
  public static byte gameMode = 1;

  /**
   * One-based mission number in mode 2; the text shown is Strings.missionTexts[missionIndex - 1].
   */
  public static byte missionIndex = 0;

  /**
   * Created at loading tick 5 when the target is the splash or menu state; many methods call it
   * without a null check, so it must exist before gameplay.
   */
  public static AudioPlayer soundPlayer = null;

  /**
   * Each sound id is a position in soundFiles and also the first column of the matching
   * soundTracks row; the three tables must stay in step.
   */
  public static byte soundSplash = 0;

  public static byte soundLevel1 = 1;

  public static byte soundLevel2 = 2;

  public static byte soundLevel3 = 3;

  public static byte soundLevel4 = 4;

  public static byte soundArrowMove = 5;

  public static byte soundConfirm = 6;

  public static byte soundLevelComplete = 7;

  public static byte soundMissionFailed = 8;

  /**
   * MIDI resources handed to AudioPlayer, ordered to match the sound ids above.
   */
  public String[] soundFiles = { "/res/sound/splash.MID", "/res/sound/level1.MID", "/res/sound/level2.MID", "/res/sound/level3.MID", "/res/sound/level4.MID", "/res/sound/arrow_move.mid", "/res/sound/confirm.mid", "/res/sound/level_complete.mid", "/res/sound/mission_failed.mid" };

  /**
   * One row per sound id, passed to AudioPlayer with soundFiles; the first column repeats the id.
   */
  public int[][] soundTracks = { { soundSplash, 0, 0 }, { soundLevel1, 0, 0 }, { soundLevel2, 0, 0 }, { soundLevel3, 0, 0 }, { soundLevel4, 0, 0 }, { soundArrowMove, 0, 0 }, { soundConfirm, 0, 0 }, { soundLevelComplete, 0, 0 }, { soundMissionFailed, 0, 0 } };

  /**
   * One flag per sound, passed to AudioPlayer together with the two tables above.
   */
  public boolean[] soundLoops = { true, true, true, true, true, true, true, true, true };
  public static String appUrl;
  /**
   * Milliseconds added up over the current FPS window; reset together with fpsFrameCount.
   */
  private int fpsWindowMs;
  private int fpsFrameCount;
  /**
   * Last measured frames per second, shown only by drawDebugInfo.
   */
  private int fps;
  private long paintTimeMs;
  private long processTimeMs;
  /**
   * Counts 0 to 7 in drawLoadingBar and picks where the moving piece of the loading image is
   * drawn.
   */
  private int animStep = 0;
  private int animX;
  private int animY;
  /**
   * Counts logo frames; on the 21st frame the logo state is left.
   */
  private int idleFrames;
  /**
   * Mission number that drawMessage switches to once its blink has run for 21 frames.
   */
  public static byte pendingState = 0;

  /**
   * Position of the last pointer press; pointerReleased reads these rather than its own arguments.
   */
  public static int pointerX = 0;
  public static int pointerY = 0;

  /**
   * Kind of message now shown: 0 and 3 wait for a confirm key, 1 closes itself after a timer, 2 is
   * a yes/no question that runs messageCommand, 4 is mission text that keys cannot close.
   */
  public static byte messageType = 0;

  /**
   * Null means no message; showMessage and handleMessageInput are the only methods that set it.
   */
  private static String messageText = null;

  /**
   * Action code stored with the message and run by handleMessageInput when it is confirmed or
   * times out.
   */
  private static byte messageCommand = 0;

  /**
   * Frame count since the message appeared, used for auto-close.
   */
  private static short messageTimer = 0;

  /**
   * Commands 0, 3 and 5 in handleMessageInput run only while this is true.
   */
  private static boolean inputEnabled = true;
  /**
   * Drives the blink of a pending mission change in drawMessage and is reset after 21 frames.
   */
  public int blinkCounter = 0;
  /**
   * Set by requestTransition; drawMessage then blinks the mission text and applies pendingState.
   */
  public static boolean pendingTransition = false;
  /**
   * Five values from computeScore: main count, penalties, combos, misses and the frame total.
   */
  public static int[] resultStats = null;
  /**
   * Created on the first credits frame and set back to null when the credits are left, so the next
   * visit starts from the top.
   */
  private Energy creditsScroller;
  /**
   * Starts at -1; in timed mode 0 makes collecting flags a win and 1 makes the failed count a win.
   */
  private static byte difficultyLevel = -1;
  /**
   * Fill lists for drawFrame; each entry is ARGB and fillPattern uses its alpha byte to pick how
   * to draw.
   */
  public static final int[] shadowTint = { -1721106721 };
  public static final int[] frameTintA = { -11820306, -1721106721 };
  public static final int[] frameTintB = { -27280, -13649 };
  public static final int[] frameTintC = { -863568661 };
  public static final int[] frameTintD = { -671641 };
  public static final int[] frameTintE = { -8854420, -8854420, -5640031 };
  public static final int[] frameTintF = { -1473172179 };
  public static final int[] frameTintG = { -2131798320 };
  public static final int[] frameTintH = { -11820306, -1065222159 };
  /**
   * Ring colours for drawFrame's rounded border, outermost first; the list length is the border
   * thickness.
   */
  public static final int[] gradientBlue = { 10502920, 14061601, 15717718, 8860168 };

  public static final int[] gradientGreen = { 481140, 2210006, 5682415, 1543578 };

  /**
   * Colours for drawFrame's square borders: outer rectangle, inner rectangle, then a highlight
   * line.
   */
  public static final int[] borderBlue = { 6897681, 12552498, 16245900 };

  public static final int[] borderGreen = { 1332008, 3646011, 11137185 };
  public static final int[] borderBlack = { 0, 16777215 };
  public static final int[] gradientRed = { 0, 5693679, 1546881 };
  public static final int[] gradientPurple = { 0, 15685328, 9312154 };

  /**
   * One row of identical pixels reused by fillPattern until the width or colour changes.
   */
  private static int[] solidRowCache;

  /**
   * Starts the music for the state just entered: states 0 and 6 loop the splash tune, 11 and 12
   * stop playback, and 97 picks a track by world, (levelNumber - 1) / 3. For example, level 7
   * gives 2 and soundLevel3; levels above 12 start no track. Other states leave the current sound
   * alone, and nothing happens while sound is off.
   */
  public final void playStateSound()
  {
    if (!AudioPlayer.soundEnabled)
      return;
    switch (GameConfig.state)
    {
    case 6:
      soundPlayer.play(soundSplash, -1);
      break;
    case 0:
      soundPlayer.play(soundSplash, -1);
      break;
    case 11:
      soundPlayer.stopCurrent();
      break;
    case 12:
      soundPlayer.stopCurrent();
      break;
    case 97:
      switch ((GameConfig.levelNumber - 1) / 3)
      {
      case 0:
        soundPlayer.play(soundLevel1, -1);
        break;
      case 1:
        soundPlayer.play(soundLevel2, -1);
        break;
      case 2:
        soundPlayer.play(soundLevel3, -1);
        break;
      case 3:
        soundPlayer.play(soundLevel4, -1);
      }
      break;
    }
  }

  /**
   * Switches to full screen, loads image group 100 for the logo state and reads the URL property;
   * the loop does not start until startThread is called.
   */
  public GameCanvas(MainMIDlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    ImageAssets.loadGroup((byte)100);
    loadAppUrl();
  }

  /**
   * When midlet is null, appUrl keeps its earlier value and only that value is checked; any
   * exception clears hasAppUrl.
   */
  public final void loadAppUrl()
  {
    try
    {
      if (midlet != null)
        appUrl = midlet.getAppProperty("URL_ECAP_GMG");
      if (appUrl == null)
        hasAppUrl = false;
      else if ((appUrl.equals("0")) || (appUrl.equals("null")) || (appUrl.equals("")))
        hasAppUrl = false;
      else
        hasAppUrl = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      hasAppUrl = false;
    }
  }

  /**
   * Each call creates and starts another thread running run().
   */
  public final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Called when the canvas is hidden. Moves to pause state 101 and remembers the real state in
   * previousState; the check keeps a second hide from overwriting previousState with 101. Held
   * keys are cleared so none stay stuck down.
   */
  public final void hideNotify()
  {
    InputHandler.clearAll();
    if (GameConfig.state != 101)
    {
      GameConfig.previousState = GameConfig.state;
      GameConfig.state = 101;

      if (soundPlayer != null)
        soundPlayer.stopCurrent();
    }
    LogScreen.log("hide notify========" + GameConfig.state);
  }

  /**
   * Only clears input; the game stays in pause until a key is pressed in state 101.
   */
  public final void showNotify()
  {
    InputHandler.clearAll();

    LogScreen.log("show notify========" + GameConfig.state);
  }

  /**
   * Keeps graphics in the static g so helpers can draw, then draws the current state. Exceptions
   * are printed and dropped, so one bad frame leaves the loop running.
   */
  public final void paint(Graphics graphics)
  {
    g = graphics;
    try
    {
      switch (GameConfig.state)
      {
      case 100:
        drawLogo();
        break;
      case 1:
        drawEnableSound();
        break;
      case 0:
        drawSplashScreen();
        break;
      case 95:
        drawCongratsScreen();
        break;
      case 12:
        drawCreditsScreen();
        break;
      case 6:
        sceneRenderer.paint(g);
        break;
      // States 97, 96 and 9 share a branch: 97 and 96 draw the world, 96 stops there, and 9 draws
      // only the options menu plus any yes/no question.
      case 97:
      case 96:
      case 9:
        if (GameConfig.state != 9)
          drawGameWorld();
        if (GameConfig.state == 96)
          break;
        if (GameConfig.state == 9)
        {
          sceneRenderer.paintOptions(g);
          if (messageType == 2)
            drawMessage();
        } else if (cachedImage != null) {
          cachedImage = null;
        }
        break;
      case 101:
        sceneRenderer.paintBackground(g);
        fontSmall.drawText(graphics, "PAUSE", 64, 5, 3);
        fontLarge.drawBox(g, "PRESS {5 OR CENTER KEY} TO CONTINUE", 5, 60, 108, 6 * fontLarge.lineHeight, 17);
        break;
      case 10:
        drawWinScreen();
        break;
      case 11:
        drawLoseScreen();
        break;
      case 7:
        sceneRenderer.paintKeysHelp(g);
        break;
      case 99:
        drawErrorScreen();
        break;
      case 98:
        drawLoadingBar();
      }

      // Overlays go on last so they sit above the state's drawing; states 9, 101 and 96 skip the
      // general message draw.
      if (GameConfig.cheatsEnabled)
        fontSmall.drawText(g, "CHEAT", 2, 2, 20);
      if ((GameConfig.state != 9) && (GameConfig.state != 101) && (GameConfig.state != 96))
        drawMessage();
      if (GameConfig.debugEnabled)
        drawDebugInfo();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Game loop. Each frame updates when the canvas is shown, repaints, waits for the paint, then
   * sleeps out the rest of frameDelayMs. FPS is averaged over 11 frames: 11 frames at the full 100
   * ms give a window of 1100 ms and 11 * 1000 / 1100 = 10.
   */
  public final void run()
  {
    // Shown on the error screen as the last step reached.
    GameConfig.errorStep = 1;

    long frameStart = 0L;

    long stepStart = 0L;
    try {
      while (!stopped)
      {
        frameStart = System.currentTimeMillis();
        frameCounter = (frameCounter + 1) % 100000000;
        if (isShown())
        {
          stepStart = System.currentTimeMillis();
          updateState();
          processTimeMs = (System.currentTimeMillis() - stepStart);
          stepStart = System.currentTimeMillis();
          repaint();
          // Blocks until paint has finished, so updates and paints never touch the shared static
          // state at the same time.
          serviceRepaints();
          paintTimeMs = (System.currentTimeMillis() - stepStart);
          long elapsed = System.currentTimeMillis() - frameStart;
          // A short frame sleeps up to the full period, so the whole period is counted; a slow
          // frame counts its real length.
          if (elapsed < frameDelayMs)
          {
            Thread.sleep(frameDelayMs - elapsed);

            fpsWindowMs += frameDelayMs;
          }
          else
          {
            fpsWindowMs = (int)(fpsWindowMs + elapsed);
          }
          fpsFrameCount += 1;
          if ((fpsFrameCount > 10) && (fpsWindowMs > 0))
          {
            fps = (fpsFrameCount * 1000 / fpsWindowMs);

            fpsFrameCount = 0;

            fpsWindowMs = 0;
          }
        }
        else
        {
          // Not shown yet or hidden: wait, so the check sees the canvas come back
          Thread.sleep(frameDelayMs);
        }
      }
      // Reached only when stopped is set; an exception leaves through the catch instead and does
      // not exit.
      this.midlet.exit();
    }
    catch (Exception e) {
      // Any exception ends the loop: the state and error are saved, state 99 shows them, and the
      // thread finishes, so nothing updates after this.
      LogScreen.log("run e1:" + e.toString());

      LogScreen.log("run e2:" + GameConfig.errorStep);

      LogScreen.log("state:" + GameConfig.state);
      GameConfig.gameStateText = ("" + GameConfig.state);
      GameConfig.errorDetail = ("" + e);

      GameConfig.state = 99;
      repaint();

      e.printStackTrace();
    }
  }

  /**
   * Order matters: input is polled first, then a message may claim the frame; when
   * handleMessageInput returns true both the state's input handling and its logic are skipped,
   * which freezes the game under messages of type 0, 2 and 3.
   */
  private final void updateState()
  {
    if (paused)
      return;
    InputHandler.update();
    if (handleMessageInput())
      return;
    handleStateInput();
    switch (GameConfig.state)
    {
    case 98:
      updateLoadingState();
      break;
    case 6:
      sceneRenderer.tick();
      break;
    case 97:
      updateGameplay();
      break;
    case 0:
      break;
    case 5:
      break;
    // The logo lasts at least 21 frames, about 2.1 s at the default delay, then moves to the sound
    // prompt or the splash.
    case 100:
      idleFrames += 1;
      if (idleFrames > 20)
      {
        if (startupSoundPrompt)
          GameConfig.state = 1;
        else {
          changeState((byte)0);
        }
        // The logo image is no longer needed once the logo state is left.
        ImageAssets.lowQualityImage = null;
      }
      break;
    }
  }

  // Loading runs in steps keyed on the state timer: release, load, build, then enter the target state
  private final void updateLoadingState()
  {
    // Loading for state 97 runs on ticks of stateTimer: 5 frees the old game, 10 loads images, 15
    // builds sprites and the level, 20 runs the level forward, 30 enters the game. Splash and menu
    // loading creates the audio at 5, loads images at 10 and switches at 30. Frames between these
    // ticks only redraw the bar, and resetGameState and clearResources each block the thread for a
    // second.
    if ((soundPlayer != null) && (GameConfig.state == 98))
      soundPlayer.stopCurrent();
    GameConfig.stateTimer++;
    if (GameConfig.nextState == 97)
    {
      if (GameConfig.stateTimer == 5) {
        resetGameState();
        clearResources();
      }
      else if (GameConfig.stateTimer == 10) {
        ImageAssets.loadGroup(GameConfig.nextState);
      }
      else if (GameConfig.stateTimer == 15)
      {
        InputHandler.resetPressed();
        propSet = SpriteSheet.load("prop", ImageAssets.propImage);
        GameConfig.setRange(0, 100);
        // The level is named by its number as a string, for example "4".
        level = new Level(GameConfig.levelNumber + "");
        if (!GameConfig.unlockedAll)
          level.buildTiles();
      }
      else if (GameConfig.stateTimer == 20)
      {
        // updateGameplay returns early while player is null. The loop then calls advance until the
        // level clears running, so it depends on advance clearing that flag.
        updateGameplay();
        level.running = true;
        while (level.running)
          level.advance();
      }
      else if (GameConfig.stateTimer == 30)
      {
        GameConfig.state = GameConfig.nextState;
        if (soundPlayer != null)
          playStateSound();
        // Builds the title from world and stage: level 5 gives worldNames[1] and stage 1 + 4 % 3 =
        // 2.
        if (gameMode == 2) {
          showMessage("TRAINING MISSION ! START MISSION", 2, (byte)3);
        }
        else
          showMessage(Strings.worldNames[(GameConfig.levelNumber - 1) / 3] + " " + (1 + (GameConfig.levelNumber - 1) % 3) + " ! " + "START MISSION", 2, (byte)3);
      }
    }
    else if ((GameConfig.nextState == 0) || (GameConfig.nextState == 6))
    {
      if (GameConfig.stateTimer == 5) {
        resetGameState();
        if (soundPlayer == null)
          soundPlayer = new AudioPlayer(soundFiles, soundTracks, soundLoops, false);
      }
      else if (GameConfig.stateTimer == 10) {
        ImageAssets.loadGroup(GameConfig.nextState);
        sceneRenderer.reset();
      }
      else if (GameConfig.stateTimer == 20) {
      }
      else if (GameConfig.stateTimer == 30) {
        // stateTimer is reused by the splash blink; 101 is over 14 there, so the first splash
        // frame sets it back to 0.
        GameConfig.stateTimer = 100;
        GameConfig.state = GameConfig.nextState;
        if (soundPlayer != null)
          playStateSound();
        // Only the menu target opens the main menu; the splash waits for a key in
        // handleStateInput.
        if (GameConfig.nextState != 0) {
          sceneRenderer.openMainMenu();
          sceneRenderer.enterMenu();
        }
      }
    }
  }

  /**
   * Handles the shown message and returns true when the rest of this frame's update should be
   * skipped. Codes 65536 and 262144 confirm and run the message's command; 131072 closes types 1
   * and 2 and is swallowed by 0 and 3; type 4 ignores both. Types 1 and 4 return false so play
   * goes on under them, and type 1 and command-2 messages also close on a timer.
   */
  public final boolean handleMessageInput()
  {
    if (messageText != null)
    {
      if ((InputHandler.isDown(65536)) || (InputHandler.isDown(262144)))
      {
        if (messageType == 0)
          changeState((byte)6);
        if (messageType == 2)
          switch (messageCommand)
          {
          // Wipes saved progress and reads it back, so GameConfig gets the reset values, then puts
          // the menu in its first state with a zero total.
          case 0:
            if (inputEnabled) {
              SaveData rsm = new SaveData();
              rsm.resetProgress();
              loadProgress();

              sceneRenderer.setState((byte)1);
              totalScore = 0;
            }
            break;
          case 5:
            if ((inputEnabled) && (!GameConfig.unlockedAll)) {
              MainMIDlet.instance.gamecanvas.changeState((byte)6);
            }
            break;
          case 6:
            MainMIDlet.instance.gamecanvas.changeState((byte)97);
            break;
          // Leaves the application when the exit question is confirmed.
          case 3:
            if (inputEnabled)
              MainMIDlet.instance.exit();
            break;
          }
        else if (messageType == 3) {
          switch (messageCommand)
          {
          // Chooses the result screen in the same order as checkMissionResult: enough flags wins,
          // otherwise too many failed flags or no lives loses; when none holds, the message just
          // closes.
          case 1:
            if (collectedCount >= GameConfig.flagsToWin) {
              changeState((byte)10);
            }
            else if (failedCount >= GameConfig.flagsToWin) {
              changeState((byte)11);
            }
            else if (player.lives <= 0)
              changeState((byte)11);
            break;
          case 2:
            if (gameMode == 2) {
              // The text is cleared first because showMessage will not replace a type 3 message;
              // the new type 4 text then stays up and false lets play continue.
              messageText = null;
              missionIndex = 2;
              showMessage(Strings.missionTexts[(missionIndex - 1)], -1, (byte)4);

              // Resets the counters checkMissionProgress reads, so mission 2 counts its taps from
              // zero.
              player.energy = 0;
              Agent.tapCount = 0;
              Agent.hitTapCount = 0;
              InputHandler.clearAll();
              return false;
            }
            break;
          }
        }
        if (messageType != 4) {
          messageText = null;
          InputHandler.clearAll();
          return true;
        }
      }
      else if (InputHandler.isDown(131072))
      {
        if ((messageType == 0) || (messageType == 3)) {
          return true;
        }
        if (messageType != 4) {
          messageText = null;
          InputHandler.clearAll();
          return true;
        }
      }

      // The timer is checked before it is incremented, so a type 1 message closes on its 22nd
      // frame, about 2.2 s at 100 ms per frame.
      if (messageType == 1) {
        if (messageTimer > 20) {
          messageText = null;
          messageTimer = 0;
        }
        messageTimer = (short)(messageTimer + 1);
      }
      else if (messageCommand == 2)
      {
        // A command 2 message closes itself after 31 frames; in training mode it then moves to
        // mission 2 as if confirmed.
        if (messageTimer > 30)
        {
          messageText = null;
          messageTimer = 0;

          if (gameMode == 2) {
            messageText = null;
            missionIndex = 2;
            showMessage(Strings.missionTexts[(missionIndex - 1)], -1, (byte)4);

            player.energy = 0;
            Agent.tapCount = 0;
            Agent.hitTapCount = 0;
            InputHandler.clearAll();
            return false;
          }
        }
        messageTimer = (short)(messageTimer + 1);
      }

      if ((messageType == 1) || (messageType == 4)) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Ends the current game: zeroes the counters, disposes the level, drops the sprite sheets and
   * the image references in clearResourceRefs, then sleeps one second. The sleep runs on the game
   * thread, so no update or repaint happens during it. player and enemies are left as they are.
   */
  public final void resetGameState()
  {
    collectedCount = 0;
    failedCount = 0;

    missCount = 0;

    penaltyCount = 0;

    comboCount = 0;
    if (level != null)
      level.dispose();
    level = null;

    propSet = null;

    gunSheets = null;

    shotSheets = null;

    shotBombSheets = null;

    System.gc();

    clearResourceRefs();
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops the character body images, lock icon and small map and sleeps one second on the game
   * thread; it is called only when loading a game.
   */
  public final void clearResources()
  {
    try {
      if (ImageAssets.bodyImages != null)
        for (int i = 0; i < ImageAssets.bodyImages.length; i++) {
          ImageAssets.bodyImages[i] = null;
        }
      ImageAssets.lockIcon = null;

      ImageAssets.smallMap = null;

      System.gc();
      Thread.sleep(1000L);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the in-game image references in ImageAssets and asks for garbage collection.
   */
  public final void clearResourceRefs()
  {
    ImageAssets.propImage = null;

    ImageAssets.effectImage = null;

    ImageAssets.gunImages = null;

    ImageAssets.shotImages = null;

    ImageAssets.infoIcons = null;

    ImageAssets.shotBombImages = null;

    ImageAssets.transportImage = null;

    ImageAssets.mapIcon = null;

    ImageAssets.transportBack = null;

    ImageAssets.unusedImageJ = null;

    System.gc();
  }

  /**
   * One gameplay frame. Once the result check has shown a message it returns, so the world stops;
   * otherwise the camera follows the chosen character, enemies update, the level runs its frame
   * and then advances. unlockedAll picks the timed result rules.
   */
  private final void updateGameplay()
  {
    if (gameMode == 2) {
      checkMissionProgress();
    }
    if (!GameConfig.unlockedAll) {
      if (checkMissionResult())
        return;
    }
    else if (checkMissionResultTimed())
      return;
    // enemies must be non-null and GameConfig.selectedIndex must be a valid index into it.
    if (useFixedSpawn)
      level.focusCamera(enemies[0].body.x, enemies[0].body.y);
    else
      level.focusCamera(enemies[GameConfig.selectedIndex].body.x, enemies[GameConfig.selectedIndex].body.y);
    updateEnemies();
    updateLevelEntities();
    tickLevel();
  }

  /**
   * Training goals: mission 2 ends after more than 10 counted moves and asks for mission 3;
   * mission 3 ends after more than 1 hit and asks for mission 4. Mission 1 moves on through the
   * state 96 key in handleStateInput instead.
   */
  private final void checkMissionProgress()
  {
    if (missionIndex == 1)
      return;
    if (missionIndex == 2) {
      if (Agent.tapCount > 10)
        requestTransition((byte)3);
    }
    else if ((missionIndex == 3) && 
      (Agent.hitTapCount > 1)) {
      requestTransition((byte)4);
      Agent.hitTapCount = 0;
    }
  }

  /**
   * Command 12 is ignored; any other value is stored and applied later by drawMessage after its
   * blink.
   */
  public static final void requestTransition(byte missionCommand)
  {
    if (missionCommand != 12)
    {
      pendingState = missionCommand;
      pendingTransition = true;
    }
  }

  /**
   * Returns true when the frame must stop: no player yet, enough flags collected, too many failed,
   * or no lives left. Each result shows a type 3 message with command 1, which swallows later
   * frames until confirmed, so the result sound starts only once.
   */
  private final boolean checkMissionResult()
  {
    if (player == null)
      return true;
    if (collectedCount >= GameConfig.flagsToWin) {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundLevelComplete, 1);
      showMessage("MISSION COMPLETE", 1, (byte)3);
      return true;
    }
    if (failedCount >= GameConfig.flagsToWin) {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundMissionFailed, 1);
      showMessage("MISSION FAILED", 1, (byte)3);
      return true;
    }
    if (player.lives <= 0) {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundMissionFailed, 1);
      showMessage("MISSION FAILED", 1, (byte)3);
      return true;
    }
    return false;
  }

  /**
   * Result rules when unlockedAll is set. Reaching the flag total wins only at difficulty 0, and
   * reaching the failed total wins only at difficulty 1, so any other difficulty, such as the
   * starting -1, makes both a failure. The opponent at GameConfig.opponentIndex running out of
   * lives is a win. Command 7 has no case in handleMessageInput, so confirming only closes the
   * message.
   */
  private final boolean checkMissionResultTimed()
  {
    if (player == null)
      return true;
    if (collectedCount >= GameConfig.flagsToWin) {
      soundPlayer.stopCurrent();
      if (getDifficulty() == 0) {
        showMessage("MISSION COMPLETE", 7, (byte)3);
        soundPlayer.play(soundLevelComplete, 1);
      } else {
        showMessage("MISSION FAILED", 7, (byte)3);
        soundPlayer.play(soundMissionFailed, 1);
      }
      return true;
    }
    if (failedCount >= GameConfig.flagsToWin) {
      soundPlayer.stopCurrent();
      if (getDifficulty() == 1) {
        showMessage("MISSION COMPLETE", 7, (byte)3);
        soundPlayer.play(soundLevelComplete, 1);
      } else {
        showMessage("MISSION FAILED", 7, (byte)3);
        soundPlayer.play(soundMissionFailed, 1);
      }
      return true;
    }
    if (player.lives <= 0) {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundMissionFailed, 1);
      showMessage("MISSION FAILED", 7, (byte)3);
      return true;
    }
    if (enemies[GameConfig.opponentIndex].lives <= 0) {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundLevelComplete, 1);
      showMessage("MISSION COMPLETE", 7, (byte)3);
      return true;
    }
    return false;
  }

  /**
   * The three level calls run in this order each gameplay frame.
   */
  private final void updateLevelEntities()
  {
    level.prepareFrame();
    level.updateCamera();
    level.commitFrame();
  }

  private final void tickLevel()
  {
    level.advance();
  }

  /**
   * Uses the pointer X stored at press time, not the release position, so the key released is the
   * one the press chose. The strip is cut into ten 24-pixel columns for Canvas key codes 48 to 57
   * (KEY_NUM0 to KEY_NUM9): x = 100 lies in (96, 120] and releases 52. Unlike the press, no Y test
   * is made.
   */
  public final void pointerReleased(int x, int y)
  {
    if ((pointerX > 0) && (pointerX <= 24))
    {
      InputHandler.releaseKey(48);

      return;
    }if ((pointerX > 24) && (pointerX <= 48))
    {
      InputHandler.releaseKey(49);

      return;
    }if ((pointerX > 48) && (pointerX <= 72))
    {
      InputHandler.releaseKey(50);

      return;
    }if ((pointerX > 72) && (pointerX <= 96))
    {
      InputHandler.releaseKey(51);

      return;
    }if ((pointerX > 96) && (pointerX <= 120))
    {
      InputHandler.releaseKey(52);

      return;
    }if ((pointerX > 120) && (pointerX <= 144))
    {
      InputHandler.releaseKey(53);

      return;
    }if ((pointerX > 144) && (pointerX <= 168))
    {
      InputHandler.releaseKey(54);

      return;
    }if ((pointerX > 168) && (pointerX <= 192))
    {
      InputHandler.releaseKey(55);

      return;
    }if ((pointerX > 192) && (pointerX <= 216))
    {
      InputHandler.releaseKey(56);

      return;
    }if ((pointerX > 216) && (pointerX <= 240))
    {
      InputHandler.releaseKey(57);

      return;
    }
  }

  /**
   * Presses only below y = 160, under the 128x160 play area; x = 0 or x over 240 presses nothing.
   * The position is kept for pointerReleased.
   */
  public final void pointerPressed(int x, int y)
  {
    pointerX = x; pointerY = y;
    if (pointerY <= 160)
    {
      return;
    }
    if ((pointerX > 0) && (pointerX <= 24))
    {
      InputHandler.pressKey(48);

      return;
    }if ((pointerX > 24) && (pointerX <= 48))
    {
      InputHandler.pressKey(49);

      return;
    }if ((pointerX > 48) && (pointerX <= 72))
    {
      InputHandler.pressKey(50);

      return;
    }if ((pointerX > 72) && (pointerX <= 96))
    {
      InputHandler.pressKey(51);

      return;
    }if ((pointerX > 96) && (pointerX <= 120))
    {
      InputHandler.pressKey(52);

      return;
    }if ((pointerX > 120) && (pointerX <= 144))
    {
      InputHandler.pressKey(53);

      return;
    }if ((pointerX > 144) && (pointerX <= 168))
    {
      InputHandler.pressKey(54);

      return;
    }if ((pointerX > 168) && (pointerX <= 192))
    {
      InputHandler.pressKey(55);

      return;
    }if ((pointerX > 192) && (pointerX <= 216))
    {
      InputHandler.pressKey(56);

      return;
    }if ((pointerX > 216) && (pointerX <= 240))
    {
      InputHandler.pressKey(57);

      return;
    }
  }

  public final void keyPressed(int keyCode)
  {
    InputHandler.pressKey(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    InputHandler.releaseKey(keyCode);
  }

  /**
   * Cheat keys are read first and may change state before the switch runs. Each case reads the
   * keys polled this frame for its own state.
   */
  private final void handleStateInput()
  {
    if (GameConfig.cheatsEnabled) {
      handleCheatInput();
    }
    switch (GameConfig.state)
    {
    case 5:
      break;
    // Any of the three confirm codes turns sound on; 131072 turns it off, and both go to the
    // splash.
    case 1:
      if ((InputHandler.isDown(65536)) || (InputHandler.isDown(512)) || (InputHandler.isDown(262144)))
      {
        AudioPlayer.soundEnabled = true;
        changeState((byte)0);
      }
      else if (InputHandler.isDown(131072)) {
        AudioPlayer.soundEnabled = false;
        changeState((byte)0);
      }
      break;
    case 0:
      if ((InputHandler.isDown(262144)) || (InputHandler.isDown(65536)))
      {
        changeState((byte)6);
        ImageAssets.flashImage = null;
        sceneRenderer.openMainMenu();
        sceneRenderer.enterMenu();
      }
      break;
    // Resume returns to the state saved by hideNotify; looping music restarts only for the game,
    // logo and menu states.
    case 101:
      if ((InputHandler.isDown(262144)) || (InputHandler.isDown(65536)) || (InputHandler.isDown(512)))
      {
        GameConfig.state = GameConfig.previousState;
        if ((soundPlayer != null) && ((GameConfig.state == 97) || (GameConfig.state == 100) || (GameConfig.state == 6)))
          soundPlayer.replayIfLooping();
        InputHandler.clearAll();
      }
      break;
    case 6:
      sceneRenderer.handleKeys();
      GameConfig.resetGameState();
      break;
    case 9:
      sceneRenderer.handleMenuInput();
      break;
    case 10:
      handleWinInput();
      break;
    case 11:
      handleQuitInput();
      break;
    case 7:
      sceneRenderer.handleKeys();
      break;
    case 12:
      handleCreditsInput();
      break;
    case 97:
      handleGameInput();
      break;
    // Code 16 returns from the paused view to play; during training mission 1 it also asks for
    // mission 2.
    case 96:
      if (InputHandler.isDown(16))
      {
        GameConfig.state = 97;
        if ((gameMode == 2) && (missionIndex == 1))
          requestTransition((byte)2);
      }
      break;
    case 95:
      handleCongratsInput();
      break;
    }
  }

  /**
   * Gives audible key feedback: the confirm tune for confirm codes, the arrow tune for the four
   * movement codes.
   */
  public final void playKeySound()
  {
    if (!hintsEnabled) {
      return;
    }
    if ((InputHandler.isDown(262144)) || (InputHandler.isDown(512)) || (InputHandler.isDown(65536)))
    {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundConfirm, 1);
    }
    else if ((InputHandler.isDown(64)) || (InputHandler.isDown(256)) || (InputHandler.isDown(1)) || (InputHandler.isDown(2)))
    {
      soundPlayer.stopCurrent();
      soundPlayer.play(soundArrowMove, 1);
    }
  }

  /**
   * Clears the 128x160 area and centres the logo; the clip is widened to 240x320 to draw the
   * image.
   */
  private final void drawLogo()
  {
    DrawUtil.fillRectangle(0, 0, 128, 160, 7342641);
    if (ImageAssets.lowQualityImage != null)
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(ImageAssets.lowQualityImage, (128 - ImageAssets.lowQualityImage.getWidth()) / 2, (160 - ImageAssets.lowQualityImage.getHeight()) / 2, 20);
    }
  }

  /**
   * Sound question, centred horizontally at y = 80, over the two soft keys.
   */
  private final void drawEnableSound()
  {
    DrawUtil.fillRectangle(0, 0, 128, 160, 0);
    fontSmall.drawText(g, "ENABLE SOUND?", (128 - fontLarge.textWidth("ENABLE SOUND?".toCharArray())) / 2, 80, 20);
    GameScreen.drawSoftKeys(g, Strings.softKeys[0], Strings.softKeys[1]);
  }

  /**
   * Draw order sets layering: tiles, background, foreground, overlay, enemies, then the cursor
   * image at the bottom left. The clip is reset after tile drawing because the draws that follow
   * assume the 128x160 view.
   */
  private final void drawGameWorld()
  {
    GameConfig.hudSlot = 0;
    level.drawTiles(g);
    g.setClip(0, 0, 128, 160);
    level.drawBackground();
    level.drawForeground();
    level.drawOverlay();

    drawEnemies();

    g.setClip(0, 0, 128, 160);
    g.drawImage(ImageAssets.cursorBigImage, 2, 160 - ImageAssets.cursorBigImage.getHeight(), 20);
  }

  /**
   * The bar width is stateTimer * 128 / 20, so it fills at tick 20; tick 10 gives 64 pixels and
   * later ticks are clipped. Each piece of the loading image is drawn through a half-width clip;
   * the last one is shifted left by half the width, so its clip shows the image's right half. That
   * piece moves every two frames through three spots, and on step 7 it stays put while animStep
   * goes back to 0.
   */
  private final void drawLoadingBar()
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
    g.setColor(16711680);
    g.fillRect(0, 120, GameConfig.stateTimer * 128 / 20, 5);
    g.fillRect(0, 119, GameConfig.stateTimer * 128 / 20, 6);
    g.setColor(13421772);
    g.drawRect(-1, 119, 129, 6);

    if (GameConfig.nextState == 97)
    {
      if (gameMode == 2)
        fontSmall.drawText(g, "TRAINING MISSION", 64, 40, 17);
      else
        fontSmall.drawText(g, Strings.worldNames[(GameConfig.levelNumber - 1) / 3] + " " + (1 + (GameConfig.levelNumber - 1) % 3), 64, 40, 17);
    }
    int leftX = 64 - ImageAssets.loadingImage.getWidth() / 2;

    int topX = 64 - ImageAssets.loadingImage.getWidth() / 4;

    int topY = 80 - ImageAssets.loadingImage.getHeight();
    this.animStep += 1;
    if (this.animStep <= 2) {
      this.animX = topX;
      this.animY = topY;
    }
    else if (this.animStep <= 4) {
      this.animX = 64;
      this.animY = 80;
    }
    else if (this.animStep <= 6) {
      this.animX = leftX;
      this.animY = 80;
    }
    else
    {
      this.animStep = 0;
    }g.setClip(leftX, 80, ImageAssets.loadingImage.getWidth() / 2, ImageAssets.loadingImage.getHeight());

    g.drawImage(ImageAssets.loadingImage, leftX, 80, 20);
    g.setClip(64, 80, ImageAssets.loadingImage.getWidth() / 2, ImageAssets.loadingImage.getHeight());

    g.drawImage(ImageAssets.loadingImage, 64, 80, 20);
    g.setClip(topX, topY, ImageAssets.loadingImage.getWidth() / 2, ImageAssets.loadingImage.getHeight());

    g.drawImage(ImageAssets.loadingImage, topX, topY, 20);

    g.setClip(this.animX, this.animY, ImageAssets.loadingImage.getWidth() / 2, ImageAssets.loadingImage.getHeight());

    g.drawImage(ImageAssets.loadingImage, this.animX - ImageAssets.loadingImage.getWidth() / 2, this.animY, 20);
    g.setClip(0, 0, 128, 160);
  }

  /**
   * Draws the message each frame. Type 2 sits in a 53-pixel frame with two labels, type 4 is plain
   * mission text, and the rest use a taller frame with one label. Style 262145 is 0x40001, so
   * drawFrame uses gradientBlue rings and frameTintF fill. A pending mission change blinks the
   * type 4 text bold two frames in four, and after 21 frames missionIndex becomes pendingState and
   * the new mission text replaces the old one.
   */
  public final void drawMessage()
  {
    if (messageText != null)
    {
      if (messageType == 2)
      {
        drawFrame(g, 0, 106, 128, 53, 262145);

        fontLarge.drawBox(g, messageText, 10, 116, 108, 33, 17);

        fontSmall.drawText(g, Strings.buttonLabels[0], 10, 150 - fontLarge.lineHeight + 5, 20);

        fontSmall.drawText(g, Strings.buttonLabels[1], 118 - fontLarge.textWidth(Strings.buttonLabels[1].toCharArray()), 150 - fontLarge.lineHeight + 5, 20);
      }
      else if (messageType == 4)
      {
        g.setClip(0, 0, 128, 160);
        fontSmall.drawBox(g, messageText, 10, 103, 108, 86, 17);
        if (pendingTransition)
        {
          if (blinkCounter % 4 < 2)
            fontLarge.drawBox(g, messageText, 10, 103, 108, 86, 17);
          else {
            fontSmall.drawBox(g, messageText, 10, 103, 108, 86, 17);
          }
          this.blinkCounter += 1;
          if (this.blinkCounter > 20)
          {
            missionIndex = pendingState;
            showMessage(Strings.missionTexts[(missionIndex - 1)], -1, (byte)4);

            this.blinkCounter = 0;
            pendingTransition = false;
            return;
          }
        }
      }
      else {
        drawFrame(g, 0, 86, 128, 73, 262145);

        fontLarge.drawBox(g, messageText, 10, 86, 108, 73, 3);

        fontSmall.drawText(g, Strings.buttonLabels[0], 10, 150 - fontLarge.lineHeight + 5, 20);
      }
    }
  }

  /**
   * In training mode, type 3 messages are dropped unless their command is 1, 2 or 7. A message
   * already shown is replaced only when it is type 1 or 4; otherwise the new one is dropped, so a
   * question or result cannot be overwritten. The parameter hides the static field, so the class
   * name is used to reach it.
   */
  public static final void showMessage(String messageInfo, int messageComand, byte messageType)
  {
    if ((gameMode == 2) && (messageType == 3) && (messageComand != 2) && (messageComand != 1) && (messageComand != 7))
      return;
    if (messageText != null)
    {
      if ((GameCanvas.messageType == 1) || (GameCanvas.messageType == 4))
        messageText = null;
      else {
        return;
      }
    }
    GameCanvas.messageType = messageType;
    messageText = messageInfo;
    messageCommand = (byte)messageComand;
    messageTimer = 0;
    LogScreen.log("Create a message{messageType ==" + GameCanvas.messageType + "messageInfo ==" + messageText + "messageComand ==" + messageCommand);
  }

  /**
   * Fills resultStats and its total: 3 flags, 2 penalties, 1 combo and 4 misses give 150 + 20 + 25
   * - 40 = 155. In timed mode any difficulty other than 0 scores the failed count in place of the
   * collected count. Negative totals become 0, and only a win (state 10) adds to totalScore.
   */
  private final void computeScore(byte newState)
  {
    if (!GameConfig.unlockedAll)
    {
      resultStats = new int[] { collectedCount, penaltyCount, comboCount, missCount, 0 };
    }
    else if (getDifficulty() == 0) {
      resultStats = new int[] { collectedCount, penaltyCount, comboCount, missCount, 0 };
    }
    else {
      resultStats = new int[] { failedCount, penaltyCount, comboCount, missCount, 0 };
    }
    resultStats[4] = (resultStats[0] * 50 + resultStats[1] * 10 + resultStats[2] * 25 + resultStats[3] * -10);

    if (resultStats[4] < 0)
      resultStats[4] = 0;
    if (newState == 10)
      totalScore += resultStats[4];
  }

  /**
   * Result rows sit at rowHeight * n + 12 with rowHeight = lineHeight + 7; labels are anchored
   * TOP|LEFT at x = 5 and values TOP|RIGHT at x = 123. The running total row appears only in the
   * campaign.
   */
  private final void drawWinScreen()
  {
    DrawUtil.fillRectangle(0, 0, 128, 160, 0);
    sceneRenderer.paintBackground(g);
    if (gameMode == 1)
    {
      if (GameConfig.levelNumber > GameConfig.maxLevel)
        DrawUtil.drawMessage("{YOU WIN}", "NEXT", Strings.buttonLabels[1], 3, 10);
      else if (GameConfig.unlockedGate < (GameConfig.bestLevel - 1) / 2 + 1)
      {
        if (GameConfig.unlockedGate < GameConfig.unlockThreshold)
          DrawUtil.drawMessage("{YOU WIN}", "NEXT", Strings.buttonLabels[1], 3, 10);
        else
          DrawUtil.drawMessage("{YOU WIN}", "NEXT ", Strings.buttonLabels[1], 3, 10);
      }
      else
        DrawUtil.drawMessage("{YOU WIN}", "NEXT ", Strings.buttonLabels[1], 3, 10);
    }
    else
    {
      DrawUtil.drawMessage("{YOU WIN}", null, Strings.buttonLabels[1], 3, 10);
    }
    int rowHeight = 7 + fontLarge.lineHeight;
    if (resultStats != null)
    {
      fontLarge.drawText(g, Strings.resultLabels[0], 5, rowHeight + 12, 20);
      fontLarge.drawText(g, Strings.resultLabels[1], 5, rowHeight * 2 + 12, 20);

      fontLarge.drawText(g, resultStats[0] + " X 50", 123, rowHeight + 12, 24);
      fontLarge.drawText(g, resultStats[1] + " X 10", 123, rowHeight * 2 + 12, 24);

      fontLarge.drawText(g, Strings.resultLabels[3], 5, rowHeight * 3 + 12, 20);
      fontLarge.drawText(g, resultStats[3] + " X -10", 123, rowHeight * 3 + 12, 24);

      fontLarge.drawText(g, Strings.resultLabels[4], 5, rowHeight * 4 + 12, 20);
      fontLarge.drawText(g, resultStats[4] + "", 123, rowHeight * 4 + 12, 24);
      if (gameMode == 1)
      {
        fontLarge.drawText(g, Strings.resultLabels[5], 5, rowHeight * 5 + 12, 20);
        fontLarge.drawText(g, totalScore + "", 123, rowHeight * 5 + 12, 24);
      }
    }
  }

  /**
   * Loads the unlocked character's image when first needed, indexed by unlockedGate - 1, so
   * unlockedGate must be at least 1. Anchor 3 centres the image on (64, 80), and the name is
   * centred above its top edge.
   */
  private final void drawCongratsScreen()
  {
    sceneRenderer.paintBackground(g);
    DrawUtil.drawMessage("CONGRATULATIONS", "NEXT ", Strings.buttonLabels[1], 3, 95);
    if (ImageAssets.bodyImages[(GameConfig.unlockedGate - 1)] == null)
      ImageAssets.bodyImages[(GameConfig.unlockedGate - 1)] = ImageAssets.loadImage("res/ui/body" + GameConfig.unlockedGate);
    g.setClip(0, 0, 128, 160);
    g.drawImage(ImageAssets.bodyImages[(GameConfig.unlockedGate - 1)], 64, 80, 3);
    fontLarge.drawBox(g, "YOU'VE UNLOCKED A NEW CHARACTER!", 20, 106, 88, 40, 3);
    fontLarge.drawText(g, Strings.characterNames[(GameConfig.unlockedGate - 1)], (128 - fontLarge.textWidth(Strings.characterNames[(GameConfig.unlockedGate - 1)].toCharArray())) / 2, 80 - ImageAssets.bodyImages[(GameConfig.unlockedGate - 1)].getHeight(), 20);
  }

  /**
   * With unlockedAll set the only label is the right one; otherwise a MENU option is offered too.
   */
  private final void drawLoseScreen()
  {
    DrawUtil.fillRectangle(0, 0, 128, 160, 0);
    sceneRenderer.paintBackground(g);
    if (GameConfig.unlockedAll) {
      DrawUtil.drawMessage("{YOU LOSE}", null, Strings.buttonLabels[1], 3, 11);
    }
    else {
      DrawUtil.drawMessage("{YOU LOSE}", "MENU", Strings.loseLabels[1], 3, 11);
    }
    int rowHeight = 7 + fontLarge.lineHeight;
    if (resultStats != null)
    {
      fontLarge.drawText(g, Strings.resultLabels[0], 5, rowHeight + 12, 20);
      fontLarge.drawText(g, Strings.resultLabels[1], 5, rowHeight * 2 + 12, 20);

      fontLarge.drawText(g, resultStats[0] + " X 50", 123, rowHeight + 12, 24);
      fontLarge.drawText(g, resultStats[1] + " X 10", 123, rowHeight * 2 + 12, 24);

      fontLarge.drawText(g, Strings.resultLabels[3], 5, rowHeight * 3 + 12, 20);
      fontLarge.drawText(g, resultStats[3] + " X -10", 123, rowHeight * 3 + 12, 24);

      fontLarge.drawText(g, Strings.resultLabels[4], 5, rowHeight * 4 + 12, 20);
      fontLarge.drawText(g, resultStats[4] + "", 123, rowHeight * 4 + 12, 24);
      if (gameMode == 1)
      {
        fontLarge.drawText(g, Strings.resultLabels[5], 5, rowHeight * 5 + 12, 20);
        fontLarge.drawText(g, totalScore + "", 123, rowHeight * 5 + 12, 24);
      }
    }
  }

  /**
   * Text height is lines * (lineHeight + 3) + 30; for example 20 lines at a line height of 8 give
   * 250, so the scroller limit is 10 - 250 = -240. spend() runs every frame and its current value
   * moves the text's top, which is clipped to the space between the headers.
   */
  public final void drawCreditsScreen()
  {
    sceneRenderer.paintBackground(g);
    DrawUtil.drawMessage("CONGRATULATIONS", "MENU", null, 3, 12);
    int textHeight = fontLarge.wrap(creditsText, 128).length * (fontLarge.lineHeight + 3) + 30;
    int headerHeight = ImageAssets.selectButton.getHeight() + ImageAssets.cursorUpImage.getHeight();
    int viewHeight = 160 - headerHeight * 2;
    if (creditsScroller == null)
    {
      creditsScroller = new Energy();
      creditsScroller.max = (-textHeight + 10);
    }
    creditsScroller.spend();
    fontLarge.setClipBox(true, 10, headerHeight + 4, 128, viewHeight);
    fontLarge.drawBox(g, creditsText, 10, headerHeight * 3 + creditsScroller.current, 108, textHeight, 3);
    fontLarge.setClipBox(false, 0, 0, 0, 0);
  }

  /**
   * Three passes so all bodies are drawn before any HUD, and all HUDs before any off-screen
   * marker. Only characters in attack range are rendered; live ones outside it get an edge marker
   * instead.
   */
  private final void drawEnemies()
  {
    for (int i = 0; i < enemies.length; i++)
    {
      if (!enemies[i].eliminated)
      {
        if (enemies[i].inAttackRange) {
          enemies[i].render();
        }
        if (GameConfig.showHitBoxes) {
          g.setClip(0, 0, 500, 500);

          DrawUtil.fillRectangle(enemies[i].body.x - level.cameraX, enemies[i].body.y - level.cameraY, 5, 5, 255);

          DrawUtil.fillRectangle(-level.cameraX + enemies[i].body.x - enemies[i].hitWidth / 2, -level.cameraY + enemies[i].body.y - enemies[i].hitHeight, enemies[i].hitWidth, enemies[i].hitHeight, 16711935);
        }

        if (enemies[i].behavior != null) {
          enemies[i].behavior.draw(g, level.cameraX, level.cameraY);
        }
      }
    }
    for (int i = 0; i < enemies.length; i++)
    {
      if (!enemies[i].eliminated) {
        enemies[i].drawHud();
      }
    }
    for (int i = 0; i < enemies.length; i++)
    {
      if ((!enemies[i].eliminated) && (!enemies[i].inAttackRange))
        drawOffscreenIndicator(i);
    }
  }

  // 99999 marks "no indicator needed" for an axis
  private final void drawOffscreenIndicator(int index)
  {
    // Clamps the target to the screen edge: a target right of the view puts the icon at the right
    // edge, at the top or bottom corner when it is also above or below, or at its own row when
    // level with the view. A target inside the view leaves both values at 99999 and draws nothing.
    // The icon sheet holds five frames across; frame 0 is drawn when facing left, else frame 1.
    int targetX = enemies[index].body.x;
    int targetY = enemies[index].body.y;

    int iconX = 99999;

    int iconY = 99999;
    if (targetX > level.cameraX + 128)
    {
      if (targetY < level.cameraY)
      {
        iconX = 128 - ImageAssets.mapIcon.getWidth() / 5;
        iconY = 0;
      }
      else
      {
        if (targetY > level.cameraY + 160)
        {
          iconX = 128 - ImageAssets.mapIcon.getWidth() / 5;
          iconY = 160 - ImageAssets.mapIcon.getHeight();
        }
        else
        {
          iconX = 128 - ImageAssets.mapIcon.getWidth() / 5;
          iconY = targetY - level.cameraY;
        }
      }
    }
    else if (targetX < level.cameraX)
    {
      if (targetY < level.cameraY)
      {
        iconX = 0;
        iconY = 0;
      }
      else
      {
        if (targetY > level.cameraY + 160)
        {
          iconX = 0;
          iconY = 160 - ImageAssets.mapIcon.getHeight();
        }
        else
        {
          iconX = 0;
          iconY = targetY - level.cameraY;
        }
      }
    }
    else if (targetY < level.cameraY)
    {
      iconX = targetX - level.cameraX;
      iconY = 0;
    }
    else if (targetY > level.cameraY + 160)
    {
      iconX = targetX - level.cameraX;
      iconY = 160 - ImageAssets.mapIcon.getHeight();
    }
    if ((iconX == 99999) || (iconY == 99999))
    {
      return;
    }
    DrawUtil.drawAlignedRegion(g, ImageAssets.mapIcon, (enemies[index].facingLeft ? 0 : 1) * ImageAssets.mapIcon.getWidth() / 5, 0, ImageAssets.mapIcon.getWidth() / 5, ImageAssets.mapIcon.getHeight(), 0, iconX, iconY, 20);
  }

  /**
   * The prompt shows while the incremented timer is 1 to 6 and hides for 7 to 15, then the count
   * starts again: 6 of every 15 frames.
   */
  private final void drawSplashScreen()
  {
    if (ImageAssets.flashImage == null)
    {
      ImageAssets.flashImage = ImageAssets.loadImage("res/ui/flash");
    }
    g.drawImage(ImageAssets.flashImage, 0, 0, 20);

    g.drawImage(ImageAssets.copyRightImage, 64, 160, 33);

    if (++GameConfig.stateTimer < 7)
    {
      fontSmall.drawBox(g, "PRESS {5 OR CENTER KEY} TO CONTINUE", 5, 120, 118, 4 * fontSmall.lineHeight, 17);
    }

    if (GameConfig.stateTimer > 14)
      GameConfig.stateTimer = 0;
  }

  /**
   * Only characters not eliminated update their mode.
   */
  private final void updateEnemies()
  {
    for (int i = 0; i < enemies.length; i++)
    {
      if (!enemies[i].eliminated) {
        enemies[i].updateMode();
      }
    }
  }

  /**
   * Outside training, and from training mission 2 on, keys drive the player. In mission 1 only
   * code 16 works, moving to the paused view 96. With no message up the current mission text is
   * shown again. Code 65536 opens options state 9 directly, with no image release, and stops the
   * music.
   */
  private final void handleGameInput()
  {
    if (gameMode != 2) {
      handlePlayerInput();
    }
    else
    {
      if (missionIndex > 1)
      {
        handlePlayerInput();
      }
      else if (InputHandler.isDown(16)) {
        if (GameConfig.state != 96)
          changeState((byte)96);
        else {
          changeState((byte)97);
        }
      }
      if (messageText == null) {
        showMessage(Strings.missionTexts[(missionIndex - 1)], -1, (byte)4);
      }
    }
    if (InputHandler.isDown(65536))
    {
      GameConfig.state = 9;

      sceneRenderer.cursorX = 0;
      if (sceneRenderer.pauseMenu != null)
        sceneRenderer.pauseMenu.setIndex(0);

      soundPlayer.stopCurrent();
    }
  }

  /**
   * Enters play without loading and starts the world's track; unlike playStateSound it does not
   * check whether sound is on, and it needs soundPlayer set.
   */
  public final void enterGameState() {
    GameConfig.state = 97;

    switch ((GameConfig.levelNumber - 1) / 3)
    {
    case 0:
      soundPlayer.play(soundLevel1, -1);
      break;
    case 1:
      soundPlayer.play(soundLevel2, -1);
      break;
    case 2:
      soundPlayer.play(soundLevel3, -1);
      break;
    case 3:
      soundPlayer.play(soundLevel4, -1);
      break;
    }
  }

  /**
   * Code 8192 unlocks all levels and characters, 2048 toggles the player lock, and when 2048 is
   * not down 16384 forces a win and 32768 a loss.
   */
  private final void handleCheatInput()
  {
    if (InputHandler.isDown(8192))
    {
      GameConfig.bestLevel = GameConfig.maxLevel;
      GameConfig.unlockedGate = GameConfig.characterCount;
    }
    if (InputHandler.isDown(2048))
    {
      if (player != null)
        player.locked = !player.locked;
      if (InputHandler.isDown(2048))
        return;
    }
    else
    {
      if (InputHandler.isDown(16384))
      {
        changeState((byte)10);
        return;
      }
      if (InputHandler.isDown(32768))
        changeState((byte)11);
    }
  }

  /**
   * Turns keys into player flags and training counters. tapCount counts sideways moves and is
   * zeroed when those keys are released; hitTapCount counts attacks. Both feed
   * checkMissionProgress. Nothing is read while the player is in action state 1 or mode 1.
   */
  private final void handlePlayerInput()
  {
    if (player.isCaptured())
    {
      // Mashing fire while captured shortens the capture
      if (((InputHandler.isDown(512)) || (InputHandler.isDown(262144)) || (InputHandler.isHeld(512)) || (InputHandler.isHeld(262144))) && (player.captureTimer > 5))
      {
        // Each frame with a fire key down takes 2 from captureTimer while it is above 5, so
        // pressing fire shortens the capture.
        player.captureTimer -= 2;
        player.breakingFree = true;
      }
      return;
    }
    if ((player.actionState != 1) && (player.mode != 1))
    {
      if ((InputHandler.isHeldLong(2)) && (player.isGrounded()))
        player.setFlag(16);
      if ((!InputHandler.isDown(4)) && (!InputHandler.isHeld(4)))
      {
        if ((!InputHandler.isDown(8)) && (!InputHandler.isHeld(8)))
        {
          if ((InputHandler.isDown(2)) || (InputHandler.isHeld(2)))
            player.ducking = true;
        }
        else
        {
          player.setFlag(4);
          Agent.tapCount++;
        }
      }
      else
      {
        player.setFlag(2);
        Agent.tapCount++;
      }
      if (InputHandler.isReleased(2))
        player.ducking = false;
      else if ((InputHandler.isReleased(8)) || (InputHandler.isReleased(4)))
        Agent.tapCount = 0;
      if (InputHandler.isComboDown(InputHandler.comboKeys[0]))
      {
        player.setFlag(8);
        player.setFlag(2);
        if (player.idle)
          player.idle = false;
      }
      else if (InputHandler.isComboDown(InputHandler.comboKeys[1]))
      {
        player.setFlag(8);
        player.setFlag(4);
        if (player.idle)
          player.idle = false;
      }
      if (InputHandler.isDown(1))
      {
        player.setFlag(8);
        if (player.idle)
          player.idle = false;
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      if (InputHandler.isHeld(1))
      {
        player.setFlag(32);
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      if (InputHandler.isHeld(32))
      {
        player.setFlag(32);
        player.setFlag(2);
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      else if (InputHandler.isHeld(128))
      {
        player.setFlag(32);
        player.setFlag(4);
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      if (InputHandler.isDown(32))
      {
        player.setFlag(8);
        player.setFlag(2);
        player.pendingMove = 1;
        if (player.idle)
          player.idle = false;
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      else if (InputHandler.isDown(128))
      {
        player.setFlag(8);
        player.setFlag(4);
        player.pendingMove = 0;
        player.idle = false;
        Agent.hitTapCount++;
        Agent.idleTimer = 0;
      }
      if ((InputHandler.isDown(512)) || (InputHandler.isDown(262144)) || (InputHandler.isHeld(512)) || (InputHandler.isHeld(262144)))
      {
        player.setFlag(1);
        if ((missionIndex == 5) && (gameMode == 2))
          requestTransition((byte)7);
      }
      return;
    }
  }

  /**
   * On confirm in the campaign: if the best level allows more characters than unlockedGate and the
   * gate is below the threshold, go to the unlock screen and raise the gate to (bestLevel - 1) / 2
   * + 1 (best level 5 gives 3); otherwise load the next level. changeState(10) has already
   * advanced levelNumber. Past the last level the score is saved and the credits follow. In
   * training mode confirm does nothing.
   */
  private final void handleWinInput()
  {
    if ((!InputHandler.isDown(65536)) && (!InputHandler.isDown(262144)))
    {
      if (InputHandler.isDown(131072)) {
        MainMIDlet.instance.gamecanvas.changeState((byte)6);
      }
    }
    else if (gameMode == 1)
    {
      if (GameConfig.levelNumber <= GameConfig.maxLevel)
      {
        if (GameConfig.unlockedGate < (GameConfig.bestLevel - 1) / 2 + 1)
        {
          if (GameConfig.unlockedGate < GameConfig.unlockThreshold)
          {
            changeState((byte)95);

            GameConfig.unlockedGate = (byte)((GameConfig.bestLevel - 1) / 2 + 1);
          }
          else
          {
            changeState((byte)97);
          }
        }
        else {
          changeState((byte)97);
        }

        // changeState(97) only queues loading, so progress is saved before the next level is
        // built.
        SaveData rsm = new SaveData();
        rsm.saveUnlocks();
        saveProgress();
        return;
      }
      SaveData rsm = new SaveData();
      rsm.saveScore(GameScreen.nameLetters, totalScore);

      changeState((byte)12);
      return;
    }
  }

  /**
   * Confirm goes on to the next level, or to the credits once past the last level; the other key
   * returns to the menu.
   */
  private final void handleCongratsInput()
  {
    if ((InputHandler.isDown(65536)) || (InputHandler.isDown(262144)))
    {
      if (gameMode == 1)
      {
        if (GameConfig.levelNumber <= GameConfig.maxLevel)
          changeState((byte)97);
        else {
          changeState((byte)12);
        }
      }
    }
    else if (InputHandler.isDown(131072)) {
      MainMIDlet.instance.gamecanvas.changeState((byte)6);
    }
  }

  /**
   * The scroller is cleared so the next credits start at the top, and the credits flag is dropped
   * when leaving.
   */
  private final void handleCreditsInput()
  {
    if ((InputHandler.isDown(65536)) || (InputHandler.isDown(262144)))
    {
      this.creditsScroller = null;
      MainMIDlet.instance.gamecanvas.changeState((byte)6);

      this.creditsScroller = null;
      ScreenFlags.creditsActive = false;
    }
  }

  /**
   * On the lose screen, confirm asks about going back to the menu (command 5); the other key asks
   * about a restart (command 6), or goes straight to the menu when unlockedAll is set.
   */
  private final void handleQuitInput()
  {
    if ((InputHandler.isDown(65536)) || (InputHandler.isDown(262144)))
    {
      showMessage("DO YOU WANT TO RETURN TO THE MAIN MENU?", 5, (byte)2);
    }
    else if (InputHandler.isDown(131072))
    {
      if (GameConfig.unlockedAll) {
        MainMIDlet.instance.gamecanvas.changeState((byte)6);
      }
      else
        showMessage("DO YOU WANT TO RESTART?", 6, (byte)2);
    }
  }

  /**
   * Covers the area outside the 128x160 view, then prints memory in kilobytes, FPS and the last
   * update and paint times; during play it also prints the player's position.
   */
  private final void drawDebugInfo()
  {
    int width = getWidth();
    int height = getHeight();
    g.setClip(0, 0, 500, 500);
    DrawUtil.fillRectangle(128, 0, width - 128, 160, 255);
    DrawUtil.fillRectangle(0, 160, width, height - 160, 255);
    g.setClip(0, 0, 128, 160);
    g.setColor(16711680);
    g.drawString("totalMemory:" + String.valueOf(Runtime.getRuntime().totalMemory() / 1024L) + "K", 4, 4, 0);

    g.drawString("freeMemory:" + String.valueOf(Runtime.getRuntime().freeMemory() / 1024L) + "K", 4, 24, 0);

    g.drawString("useMemory:" + String.valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L) + "K", 4, 44, 0);

    g.drawString("FTP:" + String.valueOf(fps), 4, 64, 0);

    g.drawString("paint time:" + String.valueOf(paintTimeMs), 4, 84, 0);

    g.drawString("proc time:" + String.valueOf(processTimeMs), 4, 104, 0);
    if (GameConfig.state != 97)
      return;
    g.setColor(255);
    g.drawString("x:" + player.body.x, 4, 4, 20);
    g.drawString("y:" + player.body.y, 4, 24, 20);
  }

  /**
   * Shows the step, exception text and state saved by run's exception handler.
   */
  private final void drawErrorScreen()
  {
    DrawUtil.fillRectangle(0, 0, 128, 80, 16777215);
    g.setColor(0);
    g.drawString("err1:" + GameConfig.errorStep, 0, 20, 20);
    g.drawString("err2:" + GameConfig.errorDetail, 0, 40, 20);
    g.drawString("game_state:" + GameConfig.gameStateText, 0, 60, 20);
  }

  /**
   * Main state switch. Most targets first release images; overlay-like states (2, 3, 4, 7, 8, 9
   * and 96) keep them. Splash, game and later menu visits set nextState and go to loading state 98
   * and return early; the other targets set state directly at the end. Input is cleared first so a
   * key that caused the change is not read again by the new state.
   */
  public final void changeState(byte newState)
  {
    InputHandler.clearAll();

    switch (newState)
    {
    case 2:
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 96:
      break;
    default:
      ImageAssets.releaseImages();
      break;
    }

    switch (newState)
    {
    case 0:
      new SaveData().flushState();
      GameConfig.nextState = newState;
      GameConfig.state = 98;
      GameConfig.stateTimer = 0;
      return;
    case 6:
      if (firstEntry)
      {
        firstEntry = false;
        GameConfig.state = newState;
      }
      else
      {
        new SaveData().flushState();
        GameConfig.nextState = newState;
        GameConfig.state = 98;
        GameConfig.stateTimer = 0;
      }
      // Every menu entry resets the menu's selection settings to 1.
      GameScreen.characterNumber = 1;
      GameScreen.worldNumber = 1;
      GameScreen.enemiesSetting = 1;
      GameScreen.flagsSetting = 1;
      GameScreen.livesSetting = 1;
      if (hintsEnabled)
        soundPlayer.stopCurrent();
      return;
    case 9:
      soundPlayer.stopCurrent();
      break;
    case 10:
    case 11:
      computeScore(newState);
      if (messageText != null)
        messageText = null;
      // A campaign win moves levelNumber to the next level, stopping at maxLevel + 1, and raises
      // bestLevel when passed: winning level 3 makes levelNumber 4 and bestLevel at least 4.
      if ((newState == 10) && (gameMode == 1))
      {
        if (GameConfig.levelNumber <= GameConfig.maxLevel)
          GameConfig.levelNumber++;
        if (GameConfig.bestLevel < GameConfig.levelNumber)
          GameConfig.bestLevel = GameConfig.levelNumber;
      }
      break;
    case 12:
      ScreenFlags.creditsActive = true;
      this.creditsText = (Strings.creditsHeader + "^^^^^^^" + "MORE FUN GAMES^WWW.GAMESTUDIO.EXAMPLE");

      break;
    // State 40 turns on unlockedAll and is then stored as the current state.
    case 40:
      enableCheats();
      break;
    case 97:
      System.out.println("STATE_GAME");
      GameConfig.nextState = newState;
      GameConfig.state = 98;
      GameConfig.stateTimer = 0;
      sceneRenderer.pauseMenu = null;
      sceneRenderer.cursorX = 0;
      if (sceneRenderer.pauseMenu != null)
        sceneRenderer.pauseMenu.setIndex(0);
      return;
    default:
      break;
    }

    System.gc();
    GameConfig.state = newState;
    System.out.println("Goto state:" + newState);
  }

  public static final void resetScores()
  {
    collectedCount = 0;
    failedCount = 0;
  }

  public final void enableCheats()
  {
    GameConfig.unlockedAll = true;
  }

  public static final byte getDifficulty()
  {
    return difficultyLevel;
  }

  public static final void setDifficulty(byte newDifficulty)
  {
    difficultyLevel = newDifficulty;
  }

  /**
   * Draws a framed box from style bits. One border is used, the first set of 0x1, 0x2, 0x10000,
   * 0x20000 (rounded rings) or 0x4, 0x8, 0x10 (square). One fill list is used, chosen from the
   * bits 0x200 to 0x80000, inside the border. For example 262145 = 0x40001 gives gradientBlue
   * rings with frameTintF inside. The clip is left set to the box.
   */
  public static final void drawFrame(Graphics g, int x, int y, int w, int h, int style)
  {
    g.setClip(x, y, w, h);

    int innerX = x;

    int innerY = y;

    int innerW = w;

    int innerH = h;
    if (((style & 0x1) != 0) || ((style & 0x2) != 0) || ((style & 0x10000) != 0) || ((style & 0x20000) != 0))
    {
      int[] colors = null;
      if ((style & 0x1) != 0)
        colors = gradientBlue;
      else if ((style & 0x2) != 0)
        colors = gradientGreen;
      else if ((style & 0x10000) != 0)
        colors = gradientRed;
      else if ((style & 0x20000) != 0) {
        colors = gradientPurple;
      }
      // Rounded border: each ring is inset by one pixel with its corners cut back
      for (int i = 0; i < colors.length; i++)
      {
        // Ring i is inset i pixels and its lines stop corner = length - i - 1 pixels short of each
        // end; with four colours the outer ring cuts 3 pixels at each corner and the inner one
        // none, which rounds the corners.
        g.setColor(colors[i]);

        int lineX = x + i;

        int lineY = y + i;

        int lineW = w - 1 - (i << 1);

        int lineH = h - 1 - (i << 1);

        int corner = colors.length - i - 1;
        g.drawLine(lineX + corner, lineY, lineX + lineW - corner, lineY);

        g.drawLine(lineX + lineW, lineY + corner, lineX + lineW, lineY + lineH - corner);

        g.drawLine(lineX, lineY + corner, lineX, lineY + lineH - corner);

        g.drawLine(lineX + corner, lineY + lineH, lineX + lineW - corner, lineY + lineH);
      }

      // The area inside shrinks by the ring count on each side; four rings take 8 pixels off the
      // width.
      innerX += colors.length;
      innerY += colors.length;
      innerW -= (colors.length << 1);
      innerH -= (colors.length << 1);
    }
    else if ((style & 0x4) != 0)
    {
      g.setColor(borderBlue[0]);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(borderBlue[1]);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      g.setColor(borderBlue[2]);
      g.drawLine(x + 2, y + 2, x + w - 3, y + 2);

      innerX += 2;
      innerY += 3;
      innerW -= 4;
      innerH -= 5;
    }
    else if ((style & 0x8) != 0)
    {
      g.setColor(borderGreen[0]);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(borderGreen[1]);
      g.drawRect(x + 1, y, w - 3, h - 2);
      g.setColor(borderGreen[2]);
      g.drawLine(x + 2, y + 1, x + w - 3, y + 1);
      innerX += 2;
      innerY += 2;
      innerW -= 4;
      innerH -= 4;
    }
    else if ((style & 0x10) != 0)
    {
      g.setColor(borderBlack[0]);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(borderBlack[1]);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      innerX += 2;
      innerY += 2;
      innerW -= 4;
      innerH -= 4;
    }
    int[] fills = new int[0];
    if ((style & 0x200) != 0)
    {
      fills = shadowTint;
    }
    else if ((style & 0x400) != 0)
    {
      fills = frameTintA;
    }
    else if ((style & 0x800) != 0)
    {
      fills = frameTintB;
    }
    else if ((style & 0x1000) != 0)
    {
      fills = frameTintC;
    }
    else if ((style & 0x2000) != 0)
    {
      fills = frameTintD;
    }
    else if ((style & 0x4000) != 0)
    {
      fills = frameTintE;
    }
    else if ((style & 0x8000) != 0)
    {
      fills = frameTintH;
    }
    else if ((style & 0x40000) != 0)
    {
      fills = frameTintF;
    }
    else if ((style & 0x80000) != 0)
    {
      fills = frameTintG;
    }
    // Outer entries are outlines, the last one fills the remaining area
    for (int i = 0; i < fills.length; i++)
    {
      // Every entry but the last draws a one-pixel outline and moves the area in by one pixel; the
      // last fills what remains through fillPattern, so alpha applies only to that fill.
      if (i == fills.length - 1)
      {
        fillPattern(g, fills[i], innerX, innerY, innerW, innerH);
      }
      else
      {
        g.setColor(fills[i] & 0xFFFFFF);
        g.drawRect(innerX, innerY, innerW - 1, innerH - 1);
      }
      innerX++;
      innerY++;
      innerW -= 2;
      innerH -= 2;
    }
  }

  // Opaque colours use fillRect; translucent ones are drawn with drawRGB from a cached row
  public static final void fillPattern(Graphics g, int color, int x, int y, int w, int h)
  {
    // Alpha 0 draws nothing and alpha 0xFF (-16777216 as an int) uses fillRect. Other values draw
    // the cached row with drawRGB and a scan length of 0, which repeats that one row down all h
    // lines with alpha blending. The cache is rebuilt only when the width or colour changes.
    int alpha = color & 0xFF000000;
    if (alpha == 0)
      return;
    if (alpha == -16777216)
    {
      g.setColor(color & 0xFFFFFF);
      g.fillRect(x, y, w, h);
      return;
    }
    int rebuild = 0;
    if (solidRowCache == null) {
      rebuild = 1;
    }
    else if ((w != solidRowCache.length) || (color != solidRowCache[0])) {
      rebuild = 1;
    }
    if (rebuild == 1)
    {
      solidRowCache = new int[w];
      for (int i = 0; i < w; i++) {
        solidRowCache[i] = color;
      }
    }
    g.drawRGB(solidRowCache, 0, 0, x, y, w, h, true);
  }

  /**
   * Writes the current progress through SaveData; handleWinInput calls it after each campaign win.
   */
  public static final void saveProgress()
  {
    SaveData rsm = new SaveData();
    rsm.writeProgress();
  }

  /**
   * Reads saved progress back; called after progress is reset so the reset values take effect.
   */
  public static final void loadProgress()
  {
    SaveData rsm = new SaveData();
    rsm.readProgress();
  }
}
