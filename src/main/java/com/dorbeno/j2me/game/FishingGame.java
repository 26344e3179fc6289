/*
 * Drives one fishing level on top of a shared FishingScene. The constructor loads sprites, fonts,
 * the camera and the per-level and per-item CSV tables, and startLevel picks a level's background,
 * fish and equipment. Each frame onFrame reads keys, advances the scene and then runs a state
 * machine keyed on fishing.mode (the codes listed below), moving the rod, lure and camera held in
 * static fields; onStateChange prepares text panels and poses for a mode it is given. paint draws
 * sky, water, fish shadows, rod, line, boat, gauges and prompts from that same state, projecting
 * world points through projectPoint. onExit drops images and onEnter reloads them, so the two must
 * pair up around any time the scene is away.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Listener;
import unnamed.ModelLoader;
import unnamed.Rect;
import unnamed.Scene;
import unnamed.SceneManager;
import unnamed.ClipState;
import unnamed.ColorUtil;
import unnamed.MenuItem;
import unnamed.Tween;
import unnamed.TextLayout;
import unnamed.Font;
import unnamed.IconFont;
import unnamed.SpriteBank;
import unnamed.MenuPanel;
import unnamed.Label;

/*
 * Fishing modes used below:
 * 0 ready, 1 aiming, 2 release, 3 lure in flight, 4 lure dropping, 5 lure in water,
 * 6 fish on, 7 landing, 8 catch shown, 9 lure back in, 10 game over, 11 arcade intro,
 * 12 line broke, 13 struck too early.
 */
public final class FishingGame extends Scene implements Listener
{
  /**
   * Shared fish and mode model; its mode field selects the branch taken in onFrame, onStateChange
   * and paint, while FishingScene.transitionPhase gates input handling.
   */
  public static FishingScene fishing;
  private static SpriteBank gameFile;
  public static Font gameFont;
  public static Font smallFont = null;
  private static IconFont pauseIcon;  // button icon to indicate a menu can be opened
  private static IconFont energyGauge; // showing strength of fish
  private static IconFont tensionGauge; // showing tension in the line
  private static IconFont gaugeIcon; // left/right of gauges
  private static IconFont leftArrow, rightArrow;
  public static IconFont downArrow;
  private static IconFont reelIcon;
  public static TextLayout textPanel = new TextLayout();
  /**
   * Two side-by-side columns for the high-score list: index 0 holds names and rank markers, index
   * 1 the scores, and showHighScores fills both together.
   */
  private static TextLayout[] scorePanels = new TextLayout[2];
  private static MenuPanel activeMenu, pauseMenu;
  private static MenuItem pauseTitle, optionsItem, mainMenuItem, resumeItem, cheatItem;
  private static MenuPanel quitMenu;
  private static MenuItem quitTitle;
  /**
   * menuState is 0 while play runs and 1 while the pause menu is up; isMenuOpen only tests for
   * nonzero. menuOpenTime grows by the frame delta while a menu is open and stops at 16384, a
   * quarter in 16.16 fixed point.
   */
  private static int menuState, menuOpenTime;
  private boolean confirmingQuit; // quit confirmation is showing
  private static TextLayout pausePanel, quitPanel;
  /**
   * Per-level columns from the arcade CSV, indexed by levelIndex; locationData gives the number in
   * the land background file name for each level.
   */
  private static short[] locationData;
  /**
   * Rows are equipment slots in the order the arcade CSV loop fills them: 0 rod, 1 reel, 2 line, 3
   * lure; each row holds one item index per level.
   */
  private static short[][] equipmentData;
  public static short[] bonusPerPound;
  public static short[] pointsPerPound;
  private static short[] timeSecs;
  /**
   * Target weight in pounds per level; goalMet shifts it left by 4 to compare it with totalWeight,
   * which is kept in ounces.
   */
  private static short[] targetPounds;
  /**
   * Six fish classes, from TinyFish at 0 to KempyFish at 5; each row gives how many fish of that
   * class startLevel spawns for each level.
   */
  private static short[][] fishData;
  /**
   * Sway speed caps and accelerations used by updateSway, with separate sets for mode 6 (fish on)
   * and mode 5 (lure in water); all are 16.16 fixed point.
   */
  private static int swayMaxDefault, swayMaxHook, swayMaxStrike;
  private static int swayAccelDefault, swayAccelHook, swayAccelStrike;
  /**
   * swayLimit bounds the rod's sideways position to plus or minus 16 units; within swayThreshold
   * of either edge the outward speed is scaled down.
   */
  private static int swayLimit, swayThreshold;
  private static int hookSpread; // hor range about the hooked fish
  private static int strikeOffset; // hor range about the lure while in water
  private static int strikeSpeed;
  private static int hookMaxSwing;
  private static int swingSpeed; // camera catch-up speed
  private static int rodSegmentMin, rodSegmentMax;
  /**
   * Rod angle bounds: pullLine never goes below lineTop, releaseLine never above lineBottom, and
   * lineLimit caps the angle while the lure flies in mode 3.
   */
  private static int lineTop, lineBottom, lineLimit, lineStart;
  /**
   * reelPullRate moves the rod while a cast is charging; reelRate moves it in mode 6 when no fish
   * is on the line.
   */
  private static int reelRate, reelPullRate;
  private static int releaseRate, settleRate;
  /**
   * Horizontal camera position as a 16.16 fraction from 0 to 65536 across the scene's extra width,
   * with 32768 centred; cameraX eases toward cameraTarget only in mode 6.
   */
  private static int cameraX, cameraTarget;
  /**
   * Millisecond timers that flip blinkOn every 500 ms and blinkHurry every 150 ms.
   */
  private int blinkTimer = 0, blinkPeriod = 500;
  private static boolean blinkOn;
  private int hurryTimer = 0, hurryPeriod = 150;
  private static boolean blinkHurry;
  private static int screenWidth, screenHeight;
  private static Rect clipRect;
  public static FishEffects effects;
  /**
   * Location number whose image sits in backgrounds[2]; -1 until the first load, so the first
   * loadBackground call always reads a land image.
   */
  private int loadedBg = -1;
  /**
   * Remaining level time in milliseconds, counted down by frameTime in onFrame and printed as
   * minutes and seconds.
   */
  public static int timeLeft;
  private boolean forcedWin = false;
  private int bestWeight = 0;
  /**
   * totalWeight and catch weights are in ounces, shown as weight / 16 pounds and weight % 16
   * ounces.
   */
  public static int levelIndex, score, totalWeight, catchCount;
  private static boolean highScoresShown;
  /**
   * Landing targets chosen per fish type in onStateChange case 7 and approached by mode 7 in
   * onFrame.
   */
  private int landRodAngle, landRodBend, landRodX, landLineX, landLureY, landLureZ;
  /**
   * Landing step: 0 swings rod and lure into place, 1 bends the rod and lifts the lure; mode 8
   * follows once phase 1 reaches its targets.
   */
  private int rodPhase;
  /**
   * Set by the constructor and cleared by startLevel, so FishingScene.catchLog is reallocated only
   * by the first level started after construction.
   */
  private boolean needsReset = true;
  /**
   * Item index per equipment slot for the current level, copied from equipmentData by startLevel:
   * slot 0 rod, 1 reel, 2 line, 3 lure.
   */
  private static int[] equipChoice;
  private static int[][] viewMatrix;
  private static int[][] projMatrix;
  private static int nearPlane, farPlane, aspect, viewWidth, sceneWidth;
  private static int loadedCamera;
  private static int[] cameraForward;
  private static int[] cameraRight;
  private static int[] projVec;
  /**
   * Slots: 0 and 1 the two sky strips, 2 the location's land image, 3 water, 4 boat front; onExit
   * clears them all and loadBackground refills only empty or stale slots.
   */
  private Image[] backgrounds = new Image[5];
  private static boolean fieldLocked;
  /**
   * Music code per fishing mode 0 to 13; onFrame indexes it with fishing.mode, so it needs one
   * entry for each mode.
   */
  private int[] modeMusic = {6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6};
  /**
   * World point the cast anchor homes in on during mode 3 flight: [1] at 0 and [2] at 15 units.
   */
  private static final int castApexY, castApexZ;
  private boolean tugging = false;
  private boolean reelHeld = false;
  private boolean chargingCast = false;
  /**
   * Cast charge from 0 to 65536 built while the cast key is held in mode 1; it sets the lure's
   * forward speed at the apex and the energy gauge fill.
   */
  private int castPower = 0;
  private static final int minThrowSpeed;
  private static final int rodThrowMin, rodThrowMax;
  private static final int releaseEaseRange;
  /**
   * Time of the last splash effect, so lure nudges and reeling spawn at most one splash per 350 ms
   * between them.
   */
  private long lastTapTime = 0L;
  /**
   * Set once the end-of-level total has been shown, so the next press in mode 10 moves on to the
   * high scores.
   */
  private static boolean finalWeighIn;
  private int panelY;
  private static String messageText;
  private static String weightText;
  /**
   * Rod elevation fed to sin for each rod segment; moved between lineTop and lineBottom by
   * pullLine, releaseLine and the fight code.
   */
  private static int rodAngle;
  /**
   * Angle added to each following rod segment when drawing, so larger values curve the rod more
   * and zero draws it straight.
   */
  private int rodBend = 0;
  private int rodTipX, rodTipY;
  /**
   * Rest position copied into both rodPose and lurePose by resetFishing; index 0 is sideways, 1
   * the distance out from the boat, 2 height.
   */
  private static int[] startPose;
  /**
   * Rod base in world space; only [0] changes in play, driven by updateSway and by the landing
   * swing in mode 7.
   */
  public static int[] rodPose;
  /**
   * Sideways rod speed, multiplied by the frame delta when applied and kept within the current
   * mode's cap.
   */
  private static int swayVel;
  public int screenOffsetY = 0;
  static int[] lurePose;
  /**
   * Lure velocity in world units; mode 4 scales it by the frame delta when integrating, while
   * modes 5 and 6 add it unscaled because their speeds were already multiplied by the delta.
   */
  private static int[] lureVelocity;
  /**
   * Cast path point: follows the rod while aiming, jumps in mode 2 and is halved toward the apex
   * in mode 3; in mode 6 its x is swung within plus or minus hookMaxSwing.
   */
  private static int[] lureAnchor;
  /**
   * When true, paint rebuilds the slack-line chain before using it; resetFishing sets it again.
   */
  private boolean firstTrail = true;
  /**
   * The slack line is trailLength points in 16.16 screen coordinates; trailMaxLen is the longest
   * gap allowed between neighbouring points.
   */
  private static int trailLength;
  private static int trailMaxLen;
  private static int[] trailX, trailY, trailVel;
  private static int trailStart, trailEnd;
  /**
   * Reel icon frame and its 30 ms step timer, advanced only while reelHeld is true.
   */
  private static int reelFrame;
  private static int reelFrameTimer;
  private static int[] rodColors;
  private static short[] rodBonusPct;
  private static short[] lineWeightLbs;
  private static short[] reelSpeedData;
  /**
   * Scratch buffers reused across frames by projectPoint calls and the fish shadow drawing; their
   * contents last only until the next call that writes them.
   */
  private int[] tempPoint = new int[4];
  private int pointCount = 0;
  private int[] screenPt = new int[4];
  private int[] worldPt = new int[3];
  private int[][] fishCorners = new int[4][2];
  private int[] fishOffset = new int[3];
  /**
   * waterPhase drives the boat's bob through sin and is wrapped to 24 bits in onFrame.
   */
  private static int waterAmplitude, waterPhase;
  private static int[] rodPoint;
  private int skyScroll = 0;
  /**
   * Gauge cell height is at least 2 pixels; barRect spans ten cells plus one pixel, and drawGauge
   * sets only its x and width.
   */
  private final int cellHeight = FixedPoint.max(ClipState.scaleY(4), 2);
  private final Rect barRect = new Rect(0, ClipState.scaleY(140), 0, cellHeight * 10 + 1);
  private static int marginX, marginY;

  /**
   * Initial values in the 16.16 fixed point used throughout, so FixedPoint.parse("0.5") stands for
   * 32768 and "16.0" for 1048576. These fields are static and keep their values across FishingGame
   * instances.
   */
  static
  {
    activeMenu = null;
    pauseMenu = new MenuPanel();
    pauseTitle = new MenuItem(false);
    optionsItem = new MenuItem(true);
    mainMenuItem = new MenuItem(true);
    resumeItem = new MenuItem(true);
    cheatItem = new MenuItem(true);
    quitMenu = new MenuPanel();
    quitTitle = new MenuItem(false);
    menuState = 0;
    menuOpenTime = 0;
    pausePanel = new TextLayout();
    quitPanel = new TextLayout();
    locationData = null;
    equipmentData = new short[4][];
    bonusPerPound = null;
    pointsPerPound = null;
    timeSecs = null;
    targetPounds = null;
    fishData = new short[6][];
    swayMaxDefault = FixedPoint.parse("30");
    swayMaxHook = FixedPoint.parse("60");
    swayMaxStrike = FixedPoint.parse("5");
    swayAccelDefault = FixedPoint.parse("60");
    swayAccelHook = FixedPoint.parse("400");
    swayAccelStrike = FixedPoint.parse("30");
    swayLimit = FixedPoint.parse("16.0");
    swayThreshold = FixedPoint.parse("1.5");
    hookSpread = FixedPoint.parse("7.0");
    strikeOffset = FixedPoint.parse("20.0");
    strikeSpeed = FixedPoint.parse("25");
    hookMaxSwing = FixedPoint.parse("7.0");
    swingSpeed = FixedPoint.parse("0.5");
    rodSegmentMin = FixedPoint.parse("4.0");
    rodSegmentMax = FixedPoint.parse("5.0");
    lineTop = FixedPoint.parse("140");
    lineBottom = FixedPoint.parse("185");
    lineLimit = FixedPoint.parse("160");
    lineStart = lineTop;
    reelRate = FixedPoint.parse("200");
    reelPullRate = FixedPoint.parse("100");
    releaseRate = FixedPoint.parse("80");
    settleRate = FixedPoint.parse("80");
    cameraX = 32768;
    cameraTarget = 32768;
    blinkOn = false;
    blinkHurry = false;
    levelIndex = 0;
    score = 0;
    totalWeight = 0;
    catchCount = 0;
    equipChoice = new int[5];
    viewMatrix = new int[4][4];
    projMatrix = new int[4][4];
    nearPlane = FixedPoint.parse("8.5");
    farPlane = FixedPoint.parse("400.0");
    aspect = FixedPoint.parse("0.75");
    viewWidth = ClipState.screenWidth;
    sceneWidth = ClipState.scaleX(240);
    loadedCamera = -1;
    cameraForward = new int[3];
    cameraRight = new int[3];
    projVec = new int[4];
    fieldLocked = false;
    castApexY = FixedPoint.parse("0.0");
    castApexZ = FixedPoint.parse("15.0");
    minThrowSpeed = FixedPoint.parse("0.0");
    rodThrowMin = FixedPoint.parse("5.5");
    rodThrowMax = FixedPoint.parse("8.0");
    releaseEaseRange = FixedPoint.parse("16");
    finalWeighIn = false;
    messageText = "";
    weightText = "";
    // The rod starts at lineTop here; resetFishing later sets it to lineBottom.
    rodAngle = lineTop;
    startPose = new int[] {FixedPoint.parse("0.0"), FixedPoint.parse("-24.0"), FixedPoint.parse("0.0")};
    rodPose = new int[3];
    swayVel = 0;
    lurePose = new int[3];
    lureVelocity = new int[3];
    lureAnchor = new int[] {0, castApexY, castApexZ};
    trailLength = 10;
    // Six units scaled to screen height; resetFishing restores this gap length for each new cast.
    trailMaxLen = ClipState.scaleY(0x60000);
    trailX = new int[trailLength];
    trailY = new int[trailLength];
    trailVel = new int[trailLength];
    trailStart = 0;
    trailEnd = 0;
    reelFrame = 0;
    reelFrameTimer = 30;
    rodColors = new int[] {3098, 2115693, 3758651, 11442530, 13193738};
    rodBonusPct = null;
    lineWeightLbs = null;
    reelSpeedData = null;
    waterAmplitude = FixedPoint.parse("0.71");
    waterPhase = FixedPoint.parse("0.71");
    rodPoint = new int[3];
    marginX = ClipState.scaleX(3);
    marginY = ClipState.scaleX(3);
  }

  private static boolean isMenuOpen() { return (menuState != 0); }

  public final void onLayout() { }

  /**
   * Reloads what onExit released: background images for the last location, the sprite bank and
   * effect assets; a pause menu left open is entered and laid out again.
   */
  public final void onEnter()
  {
    loadBackground(loadedBg);
    gameFile.initAll();
    FishEffects.loadAssets();
    if (menuState == 1) { pauseMenu.onEnter(); pauseMenu.onLayout(); }
  }

  /**
   * Frees sprite and effect assets and drops every background image while the scene is off screen;
   * exceptions are printed and otherwise ignored.
   */
  public final void onExit()
  {
    try
    {
      gameFile.releaseAll(); FishEffects.releaseAssets();
      for (int i = 0; i < 5; ++i) { backgrounds[i] = null; }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Builds the shared UI and game data: fonts and icons, text panel layout, camera matrices, pause
   * and quit menus, the effects object and the item and arcade tables. Static fields set here are
   * read by startLevel, onFrame and paint, so construction must come before any of them.
   */
  public FishingGame()
  {
    screenWidth = ClipState.screenWidth;
    screenHeight = ClipState.screenHeight;
    clipRect = ClipState.screenRect;
    System.out.println("Creating GameLogic");
    Application.collectGarbage();
    fishing = new FishingScene();
    Application.collectGarbage();
    System.out.println("Created GameLogic");
    gameFile = new SpriteBank("/game.is", false);
    SpriteBank fontFile = new SpriteBank("/gamefont.is", true);
    gameFont = new Font(fontFile, "gamefont");
    // Falls back to the shared large font when the game font bank has no gamefont frames.
    if (fontFile.getFrameSet("gamefont") == null) { gameFont = SceneManager.largeFont; }
    smallFont = SceneManager.mainFont;
    leftArrow = gameFile.getFrameSet("left-arrow");
    rightArrow = gameFile.getFrameSet("right-arrow");
    downArrow = gameFile.getFrameSet("down-arrow");
    reelIcon = gameFile.getFrameSet("reel");
    pauseIcon = gameFile.getFrameSet("pausemenu");
    energyGauge = gameFile.getFrameSet("gauge-energy");
    tensionGauge = gameFile.getFrameSet("gauge-tension");
    gaugeIcon = gameFile.getFrameSet("gauge-icon");
    short pauseHeight = pauseIcon.frameHeight(0);
    // panelY is the prompt baseline above the pause icon and one line of small text, first set 10
    // pixels lower and moved back after the score panels. Example with a 320-pixel screen,
    // 20-pixel icon and 14-pixel font: 320 - 20 - 14 + 10 = 296, later 286.
    panelY = screenHeight - pauseHeight - smallFont.getHeight() + 10;
    textPanel.align = 3;
    // The main text panel runs from two small-font lines below the top down to panelY, across the
    // full width.
    textPanel.bounds.posY = (short) (smallFont.getHeight() << 1);
    textPanel.bounds.height = (short) (panelY - textPanel.bounds.posY);
    textPanel.bounds.posX = 0;
    textPanel.bounds.width = (short) screenWidth;
    for (int i = 0; i < 2; ++i)
    {
      scorePanels[i] = new TextLayout();
      scorePanels[i].bounds.width = (short) ClipState.scaleX(100);
      scorePanels[i].bounds.height = (short) (ClipState.scaleY(120) + (smallFont.getHeight() + (smallFont.getHeight() >> 1)));
      if (i == 0)
      {
        scorePanels[0].align = 0;
        // Panel 0 starts 100 scaled pixels left of centre and is then widened to the screen width
        // with align 0, while panel 1 starts at the centre with align 512; both sit a line and a
        // half above mid-screen.
        scorePanels[0].bounds.posX = (short) ((screenWidth >> 1) - scorePanels[0].bounds.width);
        scorePanels[0].bounds.width = (short) screenWidth;
      }
      else
      {
        scorePanels[1].align = 512;
        scorePanels[1].bounds.posX = (short) (screenWidth >> 1);
      }
      scorePanels[i].bounds.posY = (short) (ClipState.screenHeight >> 1);
      scorePanels[i].bounds.posY -= smallFont.getHeight() + (smallFont.getHeight() >> 1);
    }
    panelY -= 10;
    pausePanel.align = 3;
    pausePanel.bounds.posY = (short) (smallFont.getHeight() << 1);
    pausePanel.bounds.height = (short) (panelY - pausePanel.bounds.posY);
    pausePanel.bounds.posX = 0;
    pausePanel.bounds.width = (short) screenWidth;
    quitPanel.align = 3;
    quitPanel.bounds.posY = (short) (smallFont.getHeight() << 1);
    quitPanel.bounds.height = (short) (panelY - pausePanel.bounds.posY);
    quitPanel.bounds.posX = 0;
    quitPanel.bounds.width = (short) screenWidth;

    // load the camera set and widen its field of view
    int cameraCount = ModelLoader.loadCameras("/cameras.bin", 0, 6553);
    int fovScale = FixedPoint.parse("1.32");
    for (int i = 0; i < cameraCount; ++i) { ModelLoader.cameraFov[i] = FixedPoint.mul(ModelLoader.cameraFov[i], fovScale); }
    // loadedCamera is static, so the view and projection for camera 0 are built only on the first
    // construction and later instances reuse the matrices.
    if (loadedCamera != 0)
    {
      loadedCamera = 0;
      // The view comes from camera 0's vectors and the projection from the near and far planes,
      // its widened field of view and the 0.75 aspect; ModelLoader.multiply then combines them for
      // projectPoint.
      ModelLoader.buildView(viewMatrix, ModelLoader.cameraData[0][3], ModelLoader.cameraData[0][0], ModelLoader.cameraData[0][1], ModelLoader.cameraData[0][2]);
      ModelLoader.buildProjection(projMatrix, nearPlane, farPlane, ModelLoader.cameraFov[0], aspect);
      ModelLoader.multiply(viewMatrix, projMatrix, ModelLoader.cameraData[0][3]);
      Tween.copy(cameraForward, ModelLoader.cameraData[0][2]);
      ModelLoader.setViewport(0, 0, viewWidth, screenHeight);
      Tween.copy(cameraRight, ModelLoader.cameraData[0][0]);
    }

    Font menuFont = SceneManager.mainFont;
    pauseTitle.label = new Label(SceneManager.largeFont, "PAUSE MENU");
    optionsItem.label = new Label(menuFont, "OPTIONS");
    mainMenuItem.label = new Label(menuFont, "MAIN MENU");
    resumeItem.label = new Label(menuFont, "RESUME");
    pauseMenu.onLayout();
    quitPanel.clearAll();
    quitPanel.appendText(menuFont, "Are you sure you want to quit?");
    quitPanel.onLayout();
    // Fills the text panel to match the scene's current mode, using the same wording onStateChange
    // uses for modes 1 and 12.
    switch (fishing.mode)
    {
      case 1:
        textPanel.clearAll();
        textPanel.align = 1;
        textPanel.appendText(smallFont, "\n\nHold down or 8 to pull back!");
        textPanel.onLayout();
        textPanel.align = 3;
        break;
      case 12:
        textPanel.clearAll();
        textPanel.appendText(gameFont, "LINE BROKE!\n");
        if (fishing.getTensionRatio() >= 65536) { textPanel.appendText(smallFont, "That fish was too big for your line!"); }
        else { textPanel.appendText(smallFont, "Watch your line tension in future!"); }
        textPanel.onLayout();
        break;
      default:
        break;
    }
    // Items are added in display order: title, resume, cheat, main menu. The cheat item's hidden
    // flag is refreshed from ClipState.debugMode each time onFrame opens the menu.
    cheatItem.label = new Label(SceneManager.largeFont, "CHEAT: FORCE WIN");
    pauseMenu.addItem(pauseTitle);
    pauseMenu.addItem(resumeItem);
    pauseMenu.addItem(cheatItem);
    pauseMenu.addItem(mainMenuItem);
    pauseMenu.bounds.width = (short) screenWidth;
    pauseMenu.bounds.posX = 0;
    pauseMenu.bounds.posY = (short) ((screenHeight - pauseMenu.bounds.height) / 2);
    pauseMenu.parent = this;
    // layoutMenu recomputes the height from the visible items and centres the panel vertically.
    layoutMenu(pauseMenu);
    pauseMenu.onEnter();
    quitMenu.addItem(quitTitle);
    quitMenu.parent = this;
    layoutMenu(quitMenu);
    quitMenu.onEnter();
    effects = new FishEffects();

    // Columns are matched by header name; other names are ignored, and a column that is absent
    // leaves its field null.
    Vector table = new Vector();
    String[] names = Rect.readCsv("/itemeffects.bin", table);
    for (int i = 0; i < names.length; ++i)
    {
      if (names[i].compareTo("RodTensionBonusPercent") == 0) { rodBonusPct = Rect.getShortColumn(table, i); }
      else if (names[i].compareTo("LineWeightLbs") == 0) { lineWeightLbs = Rect.getShortColumn(table, i); }
      else if (names[i].compareTo("ReelSpeed") == 0) { reelSpeedData = Rect.getShortColumn(table, i); }
    }
    table.removeAllElements();
    // Arcade columns map to per-level arrays; the four *Equiped columns fill equipmentData rows
    // and the six fish columns fill fishData rows in size order.
    Vector arcadeTable = new Vector();
    String[] arcadeNames = Rect.readCsv("/arcademode.bin", arcadeTable);
    for (int i = 0; i < arcadeNames.length; ++i)
    {
      if (arcadeNames[i].compareTo("Location") == 0) { locationData = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("TimeSecs") == 0) { timeSecs = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("BonusPerPound") == 0) { bonusPerPound = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("PointsPerPound") == 0) { pointsPerPound = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("TargetPounds") == 0) { targetPounds = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("ReelEquiped") == 0) { equipmentData[1] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("RodEquiped") == 0) { equipmentData[0] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("LureEquiped") == 0) { equipmentData[3] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("LineEquiped") == 0) { equipmentData[2] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("TinyFish") == 0) { fishData[0] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("SmallFish") == 0) { fishData[1] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("MediumFish") == 0) { fishData[2] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("LargeFish") == 0) { fishData[3] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("HugeFish") == 0) { fishData[4] = Rect.getShortColumn(arcadeTable, i); }
      else if (arcadeNames[i].compareTo("KempyFish") == 0) { fishData[5] = Rect.getShortColumn(arcadeTable, i); }
    }
    arcadeTable.removeAllElements();
    needsReset = true;
  }

  /**
   * Static entry point that forwards to fishing.startFishing.
   */
  public static void restartFishing() { fishing.startFishing(); }

  /**
   * Prepares the given level: clears score and catch counters, resets rod and lure, loads the
   * location background, repopulates the scene's fish from fishData and copies the level's
   * equipment into equipChoice. level must be a valid index into every per-level table, since each
   * is read at that index.
   */
  public final void startLevel(int level)
  {
    levelIndex = level;
    score = 0;
    bestWeight = 0;
    if (needsReset) { FishingScene.catchLog = new int[4][50]; }
    cameraX = 32768;
    confirmingQuit = false;
    cameraTarget = cameraX;
    forcedWin = false;
    resetFishing();
    tugging = false;
    reelHeld = false;
    chargingCast = false;
    MainMenu.instance.releaseMenuImages();
    // MainMenu images are released before the level background is loaded, and fishing.reset clears
    // the scene before any fish are spawned.
    loadBackground(locationData[levelIndex]);
    fishing.reset();
    for (int i = 0; i < fishData.length; ++i)
    {
      // Zero or negative counts skip a class. KempyFish (class 5) is spawned as class 4 until
      // MainMenu.scaryBassUnlocked is set, so a level listing 2 KempyFish with the flag off gets 2
      // more class 4 fish.
      if (fishData[i][levelIndex] > 0)
      {
        int fishClass = i;
        if (i == 5 && !MainMenu.scaryBassUnlocked) { fishClass--; }
        fishing.spawnFish(fishClass, fishData[i][levelIndex]);
      }
    }
    // The mode goes to 1 and then to 0 before returning, so the level begins in mode 0, waiting
    // for a key.
    fishing.setMode(1);
    totalWeight = 0;
    catchCount = 0;
    bestWeight = 0;

    /* level equipment uses */
    for (int i = 0; i < equipmentData.length; ++i) { equipChoice[i] = equipmentData[i][levelIndex]; }

    messageText = "";
    fishing.setMode(0);
    needsReset = false;
  }

  /**
   * With time out, fails when totalWeight in ounces is below the target pounds times 16, e.g. a 10
   * lb target needs 160 oz. With time left, passes only when every fish is caught. So time out
   * with enough weight, or all fish caught early, returns true.
   */
  private static boolean goalMet()
  {
    if (timeLeft == 0 && totalWeight < targetPounds[levelIndex] << 4) { return false; }
    if (timeLeft != 0 && catchCount != fishing.fishCount) { return false; }
    return true;
  }

  /**
   * Projects a world point to screen pixels. x is shifted by cameraX across the part of the scene
   * wider than the screen and recentred by half that excess: with 60 pixels of excess, cameraX 0
   * adds 30, 32768 nets zero and 65536 subtracts 30. Each coordinate is truncated toward zero, so
   * -1.5 becomes -1.
   */
  public static void projectPoint(int[] dstPt, int[] srcPt)
  {
    ModelLoader.projectPoint(projVec, srcPt);
    int extraWidth = sceneWidth - ClipState.screenWidth;
    int shiftedX = projVec[0] - FixedPoint.mul(cameraX, extraWidth << 16);
    dstPt[0] = (shiftedX < 0 ? -(-shiftedX >> 16) : shiftedX >> 16) + (extraWidth >> 1);
    dstPt[1] = projVec[1] < 0 ? -(-projVec[1] >> 16) : projVec[1] >> 16;
    dstPt[2] = projVec[2] < 0 ? -(-projVec[2] >> 16) : projVec[2] >> 16;
  }

  /**
   * Loads sky, water and boat images only into empty slots and reloads the land image when its
   * slot is empty or the location changed. The second sky is optional: a failed load leaves slot 1
   * null and paint then uses only the first.
   */
  private void loadBackground(int location)
  {
    if (backgrounds[0] == null) { backgrounds[0] = SpriteBank.getImage("/bg-scrolling-sky.png"); }
    try { if (backgrounds[1] == null) { backgrounds[1] = SpriteBank.getImage("/bg-scrolling-sky2.png"); } } catch (Exception e) { }
    if (backgrounds[3] == null) { backgrounds[3] = SpriteBank.getImage("/bg-generic-water.png"); }
    if (backgrounds[4] == null) { backgrounds[4] = SpriteBank.getImage("/boat_front.png"); }
    if ((backgrounds[2] == null) || (loadedBg != location))
    {
      // The old land image is released before the next one is read, so both are not referenced at
      // once.
      backgrounds[2] = null;
      backgrounds[2] = SpriteBank.getImage("/bg_" + location + ".png");
      loadedBg = location;
    }
  }

  /**
   * True for every mode except 0 and 8 to 12, i.e. 1 to 7 and 13; these are the modes where the
   * pause menu can open and the pause icon shows.
   */
  private static boolean isLineActive()
  {
    switch (fishing.mode)
    {
      case 0: case 8: case 9: case 10: case 11: case 12: return false;
      default: return true;
    }
  }

  /**
   * Sums the heights of visible items, using the MainMenu bar icon height plus 2 when that icon
   * exists and each item's own height plus 5 otherwise, then centres the panel vertically. Hidden
   * items add nothing, so hiding the cheat item shrinks the menu.
   */
  private static void layoutMenu(MenuPanel panel)
  {
    panel.bounds.height = 0;
    for (int i = 0; i < panel.items.size(); ++i)
    {
      MenuItem item = (MenuItem) panel.items.elementAt(i);
      if (!item.hidden)
      {
        if (MainMenu.barIcon != null) { panel.bounds.height += MainMenu.barIcon.frameHeight(0) + 2; }
        else { panel.bounds.height += item.bounds.height + 5; }
      }
    }
    panel.bounds.posY = (short) ((screenHeight - panel.bounds.height) / 2);
  }

  /**
   * Listener callback: makes the given scene the active menu, lays it out and focuses its first
   * item. The animated flag is not used, and the scene must be a MenuPanel or the cast fails.
   */
  public final void show(Scene scene, boolean animated)
  {
    activeMenu = (MenuPanel) scene;
    layoutMenu(activeMenu);
    activeMenu.focusIndex = 0; activeMenu.onEnter();
  }

  /**
   * Handles pause-menu choices: main menu opens the quit confirmation, resume closes the menu and
   * the cheat item fakes a finished level. Selections from other scenes are ignored.
   */
  public final void onSelect(Scene scene, MenuItem item)
  {
    if (scene == pauseMenu)
    {
      if (item == mainMenuItem) { confirmingQuit = true; }
      if (item == resumeItem) { menuState = 0; }
      /* cheats */
      if (item == cheatItem)
      {
        // Game mode 1 fills three catches in each of the four catchLog rows; game mode 0 fills six
        // catches in row 0 and sets catchCount, totalWeight and a score of ten per ounce. Both
        // zero timeLeft and set forcedWin, so the next unpaused frame requests mode 10.
        if (MainMenu.gameMode == 1)
        {
          FishingScene.catchLog[0][0] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][1] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][2] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[1][0] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[1][1] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[1][2] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[2][0] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[2][1] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[2][2] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[3][0] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[3][1] = FishingScene.randomRange(16, 48);
          FishingScene.catchLog[3][2] = FishingScene.randomRange(16, 48);
          timeLeft = 0; menuState = 0; forcedWin = true;
        }
        else if (MainMenu.gameMode == 0)
        {
          timeLeft = 0;
          FishingScene.catchLog[0][0] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][1] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][2] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][3] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][4] = FishingScene.randomRange(16, 160);
          FishingScene.catchLog[0][5] = FishingScene.randomRange(16, 160);
          catchCount = 6;
          totalWeight = FishingScene.catchLog[0][0] + FishingScene.catchLog[0][1] + FishingScene.catchLog[0][2]
            + FishingScene.catchLog[0][3] + FishingScene.catchLog[0][4] + FishingScene.catchLog[0][5];
          score = totalWeight * 10;
          menuState = 0; forcedWin = true;
        }
      }
    }
  }

  /**
   * True in every mode except 10, the game-over mode.
   */
  public static boolean isNotGameOver()
  {
    if (fishing.mode != 10) { return true; }
    return false;
  }

  /**
   * Reacts to a mode code, numbered as fishing.mode: it fills textPanel, resets or poses the rod
   * and lure, and starts effects. Pending keys are cleared first when this is the current scene,
   * so the press that caused the change does not carry into the new mode.
   */
  public final void onStateChange(int state)
  {
    if (SceneManager.currentScene == this) { ClipState.clearKeys(); }
    switch (state)
    {
      case 0:
        // Game mode 0 shows the stored daily and all-time scores; other game modes do nothing
        // here.
        if (MainMenu.gameMode == 0)
        {
          textPanel.clearAll();
          textPanel.appendText(gameFont, "HIGH SCORES\n");
          textPanel.appendText(smallFont, "ALL TIME: " + GameApp.allTimeScore + "\n");
          textPanel.appendText(smallFont, "DAILY: " + GameApp.dailyScore + "\n");
          textPanel.onLayout();
          return;
        }
        break;
      case 1:
        // Entering aiming resets rod and lure, lays out the pull-back hint centred with align 1,
        // then restores align 3 for later text.
        ClipState.clearKeys();
        resetFishing();
        textPanel.clearAll();
        textPanel.align = 1;
        textPanel.appendText(smallFont, "\n\nHold down or 8 to pull back!");
        textPanel.onLayout();
        textPanel.align = 3;
        return;
      case 2:
        return;
      case 3:
        return;
      case 5:
        return;
      case 6:
        // Strike: the rod jumps to lineStart, tugging starts, fish near the lure are scared and
        // the camera target returns to 32768, toward which mode 6 then eases cameraX.
        rodAngle = lineStart; tugging = true; fishing.scareFish(lurePose, 0, true); cameraTarget = 32768;
        return;
      case 7:
      {
        // Landing: splash effects and the caught fish appear at the lure's screen point, and the
        // mode 7 targets are picked by fish type, larger types getting more bend (0x50000 up to
        // 0xC0000) and a higher lift.
        projectPoint(screenPt, lurePose);
        int px = screenPt[0], py = screenPt[1];
        int fishType = fishing.fishType[fishing.activeFish];
        effects.clearAll();
        effects.spawn(2, px, py);
        effects.spawn(3, px, py);
        effects.spawn(4, px, py);
        effects.showFish(fishType, px, py);
        switch (fishType)
        {
          case 0: case 1:
            landRodAngle = lineTop; landRodBend = 0x50000; landRodX = -0x30000; landLineX = 0x20000;
            landLureY = rodPose[1]; landLureZ = 0x120000;
            break;
          case 2:
            landRodAngle = lineTop; landRodBend = 0x70000; landRodX = -0x30000; landLineX = FixedPoint.parse("2.3");
            landLureY = rodPose[1]; landLureZ = 0x130000;
            break;
          case 3: case 4:
            landRodAngle = lineTop; landRodBend = 0xA0000; landRodX = -0x30000; landLineX = 0x28000;
            landLureY = rodPose[1]; landLureZ = 0x130000;
            break;
          case 5:
            landRodAngle = lineTop; landRodBend = 0xC0000; landRodX = -0x30000; landLineX = FixedPoint.parse("2.5");
            landLureY = rodPose[1]; landLureZ = 0x130000;
            break;
          default:
            break;
        }
        rodPhase = 0;
        // A rod right of centre mirrors the sideways targets, so the rod settles on the side it is
        // already on.
        if (rodPose[0] > 0) { landRodX = -landRodX; landLineX = -landLineX; }
        lureVelocity[0] = 0; lureVelocity[1] = 0; lureVelocity[2] = 0;
        return;
      }
      case 8:
      {
        effects.setPhase(1);
        textPanel.clearAll();
        // Weight is in ounces, so 37 shows as 2 LBS 5 OZ; a heavier catch than any so far in the
        // level becomes bestWeight.
        int weight = fishing.getCatchWeight(), weightLbs = (weight / 16), weightOz = (weight % 16);
        int fishType = fishing.fishType[fishing.activeFish];
        if (weight > bestWeight) { bestWeight = weight; }
        if (MainMenu.gameMode == 0) { textPanel.appendText(smallFont, "\n\n"); }
        textPanel.appendText(smallFont, FishingScene.getFishName(fishType) + "\n");
        textPanel.appendText(gameFont, weightLbs + " LBS " + weightOz + " OZ\n\n");
        textPanel.onLayout(); textPanel.align = 3;
        return;
      }
      case 10:
        // Game over: effects and panel are cleared and highScoresShown reset, so mode 10 key
        // presses start from the result text.
        effects.reset(); textPanel.clearAll(); highScoresShown = false;
        if (MainMenu.gameMode == 0)
        {
          // A met goal updates the daily and all-time records before choosing the heading: the
          // final weigh-in total, WELL DONE with the score when every fish was caught, or TIME UP
          // otherwise.
          if (goalMet())
          {
            if (score > GameApp.dailyScore) { GameApp.dailyScore = score; }
            if (GameApp.dailyScore > GameApp.allTimeScore) { GameApp.allTimeScore = GameApp.dailyScore; }
            if (finalWeighIn)
            {
              textPanel.appendText(gameFont, "$comp.finalweighin$\n" + formatWeight(totalWeight));
            }
            else if (catchCount == fishing.fishCount)
            {
              textPanel.appendText(gameFont, "WELL DONE\n");
              textPanel.appendText(smallFont, "You completed Arcade Mode with a score of " + score + "\n");
            }
            else
            {
              textPanel.appendText(gameFont, "TIME UP!\n\n");
            }
          }
          else
          {
            textPanel.appendText(gameFont, "FAILURE!\n");
            textPanel.appendText(smallFont, "You failed to catch " + targetPounds[levelIndex] + " lbs of fish in the time limit\n");
          }
        }
        else if (MainMenu.gameMode == 1)
        {
          if (forcedWin) { textPanel.appendText(smallFont, "Forced win"); }
          else { textPanel.appendText(gameFont, "TIME UP!"); }
        }
        else
        {
          textPanel.appendText(gameFont, "TIME UP!");
        }
        textPanel.onLayout();
        return;
      case 11:
      {
        textPanel.clearAll();
        textPanel.appendText(smallFont, "Catch as much weight of fish as possible.\n\n");
        textPanel.appendText(smallFont, "Best of luck !\n\n");
        StringBuffer time = new StringBuffer("");
        // Formats milliseconds as m:ss, e.g. 75000 is 75 seconds shown as 1:15 and 5000 is shown
        // as 0:05.
        int totalSecs = timeLeft / 1000;
        int secs = totalSecs % 60;
        int mins = totalSecs / 60;
        time.append(mins + ":");
        if (secs < 10) { time.append("0" + secs); }
        else { time.append(secs); }
        textPanel.appendText(smallFont, "Time Left: " + time + "\n");
        textPanel.onLayout();
        return;
      }
      // Line broke: the lure stops, rod and lure are reset, the message blames the fish when the
      // scene's tension ratio is at 65536 or more and the player otherwise, and the hooked fish is
      // let go.
      case 12:
        lureVelocity[2] = 0; lureVelocity[1] = 0; lureVelocity[0] = 0;
        resetFishing();
        textPanel.clearAll(); textPanel.appendText(gameFont, "LINE BROKE!\n");
        if (fishing.getTensionRatio() >= 65536) { textPanel.appendText(smallFont, "That fish was too big for your line!"); }
        else { textPanel.appendText(smallFont, "Watch your line tension in future!"); }
        textPanel.onLayout();
        fishing.releaseFish(fishing.activeFish);
        break;
      default:
        break;
    }
  }

  /**
   * Per-frame update in a fixed order: music choice, pause menu keys, fishing.update, then, only
   * with no menu open, blink timers, level clock, the mode state machine, transition, reel
   * animation, camera and water phase. The early return while a menu is open freezes the clock and
   * every pose; mode 6 also returns early when the catch comes into range.
   */
  public final void onFrame()
  {
    if (Application.paused) { return; }
    int music = modeMusic[fishing.mode];

    // music follows the current fishing mode
    if (menuState == 0 && MainMenu.soundEnabled && !ClipState.keyLock && -1 != music && music != 1)
    {
      // Music code 4 clears GameApp.musicOn and other codes set it; codes -1 and 1 leave it
      // unchanged.
      if (music == 4) { if (GameApp.musicOn) { GameApp.musicOn = false; } }
      else { GameApp.musicOn = true; }
    }

    // open pause menu
    if (ClipState.isKeyPressed(65536) && isLineActive() && menuState == 0)
    {
      cheatItem.hidden = !ClipState.debugMode;
      layoutMenu(pauseMenu);
      show(pauseMenu, true);
      confirmingQuit = false;
      menuState = 1;
    }
    else if (menuState == 1)
    {
      // While the quit question is up, key 32768 confirms and key 65536 closes the menu; otherwise
      // the active menu handles input and all keys are then cleared so they do not reach the game.
      if (confirmingQuit)
      {
        if (ClipState.isKeyPressed(32768))
        {
          confirmingQuit = false;
          onQuit();
        }
        else if (ClipState.isKeyPressed(65536))
        {
          menuState = 0;
          confirmingQuit = false;
        }
      }
      else { activeMenu.onFrame(); ClipState.clearKeys(); }
    }

    fishing.update();

    if (isMenuOpen()) { menuOpenTime = FixedPoint.min(menuOpenTime + Application.frameDeltaFixed, 16384); return; }

    // blink prompt messages
    blinkTimer += Application.frameTime;
    if (blinkTimer > blinkPeriod) { blinkOn = !blinkOn; blinkTimer -= blinkPeriod; }

    // blink prompt messages, faster
    hurryTimer += Application.frameTime;
    if (hurryTimer > hurryPeriod) { blinkHurry = !blinkHurry; hurryTimer -= hurryPeriod; }

    // The clock runs only while fish remain and stops in modes 0, 7, 8, 10 and 11, so waiting at
    // the start, landing and the catch display cost no time. Once time is zero or every fish is
    // caught, mode 10 is requested.
    if ((timeLeft > 0) && (catchCount < fishing.fishCount))
    {
      if (fishing.mode != 10 && fishing.mode != -1 && fishing.mode != 0 && fishing.mode != 11
        && fishing.mode != 7 && fishing.mode != 8)
      {
        timeLeft = FixedPoint.max(0, timeLeft - Application.frameTime);
      }
    }
    else
    {
      chargingCast = false;
      if (fishing.mode != 10) { fishing.requestMode(10); }
    }

    int dt = Application.frameDeltaFixed;
    // Input and motion are handled only while no mode transition is running; updateTransition
    // still runs every frame.
    if (FishingScene.transitionPhase == 0)
    {
      switch (fishing.mode)
      {
        case 0:
          if (ClipState.isKeyHeld(16))
          {
            // In game mode 0 the key leads to the arcade intro, mode 11, instead of straight to
            // aiming.
            if (MainMenu.gameMode == 0) { fishing.setMode(11); break; }
            fishing.setMode(1);
          }
          break;
        case 1:
          updateSway(); lureAnchor[0] = rodPose[0];
          if (ClipState.isKeyHeld(8))
          {
            // The first held frame zeroes castPower and drops the rod to lineBottom; later frames
            // add the frame delta, so power reaches 65536 once the held deltas total 65536, while
            // pullLine raises the rod toward lineTop.
            if (!chargingCast) { castPower = 0; rodAngle = lineBottom; }
            chargingCast = true;
            // cast power builds while held
            castPower += FixedPoint.mul(65536, dt);
            if (castPower > 65536) { castPower = 65536; }
            pullLine(FixedPoint.mul(reelPullRate, dt));
            break;
          }
          // Releasing with a charge starts the throw; a release without a charge does nothing.
          if (ClipState.wasKeyReleased(8) && chargingCast) { fishing.setMode(2); }
          break;
        case 2:
          // Mode 2 lasts one frame: the anchor's [1] drops and its [2] rises by 20 units times the
          // delta, and the lure is placed there.
          lureAnchor[1] -= FixedPoint.mul(0x140000, dt); lureAnchor[2] += FixedPoint.mul(0x140000, dt);
          lurePose[0] = rodPose[0]; lurePose[1] = lureAnchor[1]; lurePose[2] = lureAnchor[2];
          fishing.setMode(3);
          break;
        case 3:
        {
          // Each frame halves the anchor's remaining gap to the apex; flight continues while both
          // gaps exceed one unit, so mode 4 starts once either gap is one unit or less. A 16-unit
          // gap is checked as 16, 8, 4, 2 and then 1, which ends the flight.
          int dY = (castApexY - lureAnchor[1]), dZ = (castApexZ - lureAnchor[2]);
          lureAnchor[1] += (dY >> 1); lureAnchor[2] += (dZ >> 1);
          lurePose[0] = lureAnchor[0]; lurePose[1] = lureAnchor[1]; lurePose[2] = lureAnchor[2];
          rodAngle += FixedPoint.mul(settleRate, dt); rodAngle = FixedPoint.min(rodAngle, lineLimit);
          if (Math.abs(dY < 0 ? -(-dY >> 16) : dY >> 16) > 1 && Math.abs(dZ < 0 ? -(-dZ >> 16) : dZ >> 16) > 1) { break; }
          fishing.setMode(4);
          lurePose[0] = lureAnchor[0]; lurePose[1] = lureAnchor[1]; lurePose[2] = lureAnchor[2];
          lureVelocity[0] = 0;
          // throw distance grows with the rod and the power built up
          int rodThrow = FixedPoint.lerp(FixedPoint.div(equipChoice[0] << 16, 0x40000), rodThrowMin, rodThrowMax);
          lureVelocity[1] = FixedPoint.lerp(castPower, minThrowSpeed, rodThrow);
          lureVelocity[2] = 0x20000;
          break;
        }
        case 4:
        {
          // Line pays out at releaseRate, slowed within 16 units of lineBottom in proportion to
          // the room left but never below one eighth, so 4 units left gives a quarter of the rate.
          int releaseSpeed = releaseRate;
          if (lineBottom - rodAngle < releaseEaseRange)
          {
            int easeScale = FixedPoint.div(lineBottom - rodAngle, releaseEaseRange);
            releaseSpeed = FixedPoint.mul(releaseSpeed, FixedPoint.clamp(easeScale, 8192, 65536));
          }
          releaseLine(FixedPoint.mul(releaseSpeed, dt));
          lurePose[0] = lurePose[0] + FixedPoint.mul(lureVelocity[0], dt);
          lurePose[1] = lurePose[1] + FixedPoint.mul(lureVelocity[1], dt);
          lurePose[2] = lurePose[2] + FixedPoint.mul(lureVelocity[2], dt);
          // Gravity of 10 units per delta squared pulls the lure down; at height 0 it splashes, is
          // pinned to the surface and mode 5 begins.
          lureVelocity[2] -= FixedPoint.mul(0xA0000, dt);
          if (lurePose[2] <= 0)
          {
            projectPoint(screenPt, lurePose);
            effects.spawn(0, screenPt[0], screenPt[1]);
            lurePose[2] = 0; lureVelocity[0] = 0; lureVelocity[1] = 0; lureVelocity[2] = 0;
            chargingCast = false;
            fishing.setMode(5);
          }
          break;
        }
        case 5:
        {
          updateSway();
          int speed = FixedPoint.mul(getReelSpeed(), dt);
          // With no fish at the lure the player steers: holding key 16 draws it back toward the
          // boat and a press of key 2 or 4 nudges it sideways with a splash. Speeds are the
          // equipped reel's speed times the frame delta.
          if (fishing.activeFish == -1)
          {
            if (ClipState.isKeyHeld(16)) { lureVelocity[1] = -speed; }
            boolean pressed = false;
            if (ClipState.isKeyPressed(2)) { lureVelocity[0] = -speed; pressed = true; }
            else if (ClipState.isKeyPressed(4)) { lureVelocity[0] = speed; pressed = true; }
            if (pressed)
            {
              long now = System.currentTimeMillis();
              // A splash is allowed on the first tap, when the clock went backwards, or after more
              // than 350 ms.
              if ((lastTapTime == 0L) || (lastTapTime > now) || (now - lastTapTime > 350L))
              {
                lastTapTime = now;
                projectPoint(tempPoint, lurePose);
                effects.spawn(1, tempPoint[0], tempPoint[1]);
              }
            }
          }
          else
          { // timing strike
            // With a fish at the lure, key 8 strikes: a hooked fish leads to mode 6, otherwise
            // that fish is released, others are scared off and mode 13 shows the too-early tip.
            if (ClipState.isKeyPressed(8))
            {
              projectPoint(tempPoint, lurePose);
              effects.spawn(2, tempPoint[0], tempPoint[1]);
              if (fishing.isFishHooked())
              {
                fishing.scareFish(lurePose, 0, true); fishing.setMode(6);
              }
              else
              {
                fishing.releaseFish(fishing.activeFish); fishing.scareFish(lurePose, 0, true);
                fishing.setMode(13);
                textPanel.clearAll();
                textPanel.appendText(gameFont, "TOO EARLY!\n");
                textPanel.appendText(smallFont, "Tip: Don't strike until you see a splash!");
                textPanel.onLayout();
              }
            }
          }
          // Velocity is added once and then scaled by 0.95, so a nudge fades geometrically and
          // about half remains after 14 frames; x is kept within the scene's left and right
          // boundaries.
          Tween.add(lurePose, lurePose, lureVelocity);
          if (lurePose[0] < FishingScene.boundaryLeft) { lurePose[0] = FishingScene.boundaryLeft; }
          if (lurePose[0] > FishingScene.boundaryRight) { lurePose[0] = FishingScene.boundaryRight; }
          int drag = FixedPoint.parse("0.95");
          lureVelocity[0] = FixedPoint.mul(lureVelocity[0], drag);
          lureVelocity[1] = FixedPoint.mul(lureVelocity[1], drag);
          lureVelocity[2] = FixedPoint.mul(lureVelocity[2], drag);
          // Drawing the lure back past the rod's [1] ends the cast: any fish at the lure is
          // released and mode 9 waits for the next cast.
          if (lurePose[1] < rodPose[1])
          {
            if (fishing.activeFish != -1) { fishing.releaseFish(fishing.activeFish); }
            fishing.setMode(9);
            textPanel.clearAll(); textPanel.onLayout();
          }
          break;
        }
        case 6:
        {
          // While fighting, the lure follows the hooked fish's mouth.
          lurePose[0] = FishingScene.mouthPosition[fishing.activeFish][0];
          lurePose[1] = FishingScene.mouthPosition[fishing.activeFish][1];
          if (ClipState.isKeyHeld(16))
          {
            // Reeling pulls the fish with reel speed scaled by 1 minus line tension, so at tension
            // 0.75 only a quarter of the pull applies. Once the hook is in range, landing is
            // requested and the rest of the frame is skipped.
            int power = FixedPoint.mul(getReelSpeed(), dt);
            int fightPower = FixedPoint.mul(power, 65536 - fishing.getLineTension());
            fishing.pullFish(fightPower);
            if (fishing.isHookInRange())
            { // time to land the catch
              fishing.requestMode(7);
              return;
            }
            tugging = true;
          }
          if (ClipState.isKeyHeld(8))
          {
            tugging = false;
          }
          // Keys 2 and 4 push the lure sideways and move the anchor by strikeSpeed, held within
          // plus or minus hookMaxSwing of 7 units.
          if (ClipState.isKeyHeld(2))
          {
            lureVelocity[0] = FixedPoint.mul(-getReelSpeed(), dt);
            lureAnchor[0] -= FixedPoint.mul(strikeSpeed, dt);
            if (lureAnchor[0] < -hookMaxSwing) { lureAnchor[0] = -hookMaxSwing; }
            tugging = true;
          }
          else if (ClipState.isKeyHeld(4))
          {
            lureVelocity[0] = FixedPoint.mul(getReelSpeed(), dt);
            lureAnchor[0] += FixedPoint.mul(strikeSpeed, dt);
            if (lureAnchor[0] > hookMaxSwing) { lureAnchor[0] = hookMaxSwing; }
            tugging = true;
          }
          Tween.add(lurePose, lurePose, lureVelocity);
          projectPoint(screenPt, lurePose);
          // Without a fish on the line the rod angle follows keys 8 and 1 at reelRate; with one it
          // follows tension, from lineBottom at 0 to lineTop at full.
          if (!fishing.isFishOnLine())
          {
            if (ClipState.isKeyHeld(8)) { pullLine(FixedPoint.mul(reelRate, Application.frameDeltaFixed)); }
            else if (ClipState.isKeyHeld(1)) { releaseLine(FixedPoint.mul(reelRate, Application.frameDeltaFixed)); }
          }
          else
          {
            rodAngle = FixedPoint.lerp(fishing.getLineTension(), lineBottom, lineTop);
            // Within 18 units of the rod the angle is pulled further toward lineTop: at 9 units
            // the fraction is 0.5, halfway between the tension angle and lineTop, and at 0 or
            // closer it is lineTop.
            int distance = lurePose[1] - rodPose[1];
            if (distance < 0x120000)
            {
              if (distance < 0) { distance = 0; }
              rodAngle = FixedPoint.lerp(FixedPoint.div(0x120000 - distance, 0x120000), rodAngle, lineTop);
            }
          }
          if (fishing.isFishOnLine())
          {
            switch (fishing.fishType[fishing.activeFish])
            {
              // Bend is re-rolled every frame within a range set by fish type, so the rod
              // twitches; types 4 and 5 bend most.
              case 0: case 1: rodBend = FishingScene.randomRange(0x40000, 0x50000); break;
              case 2: case 3: rodBend = FishingScene.randomRange(0x70000, 0xA0000); break;
              case 4: case 5: rodBend = FishingScene.randomRange(0xA0000, 0xF0000); break;
              default: break;
            }
            // Bends above 0xA0000 are limited by lure depth: beyond 10 units the bend is 0xA0000,
            // between -3 and 10 units it blends from the rolled bend toward 0xA0000 as depth
            // rises, and below -3 the rolled bend stays.
            if (rodBend > 0xA0000)
            {
              int lureDepth = lurePose[1];
              if (lureDepth > 0xA0000) { rodBend = 0xA0000; }
              else if (lureDepth > -0x30000) { rodBend = FixedPoint.lerp(FixedPoint.div(lureDepth + 0x30000, 0xD0000), rodBend, 0xA0000); }
            }
          }
          else { rodBend = 0; }
          updateSway();
          break;
        }
        case 7:
        {
          // Landing runs in two phases at fixed rates per delta. Phase 0 sets the rod angle,
          // swings rod and line to the chosen side and brings the lure to the rod's depth; only
          // when all four reach their targets does phase 1 bend the rod and lift the lure, after
          // which mode 8 starts.
          int angleRate = FixedPoint.parse("30"), bendRate = FixedPoint.parse("30"), swingRate = FixedPoint.parse("50"),
            offsetRate = FixedPoint.parse("50"), depthRate = FixedPoint.parse("50"), liftRate = FixedPoint.parse("40");
          int swingDist = lurePose[0] - rodPose[0];
          if (rodPhase == 0)
          {
            rodAngle = approach(rodAngle, landRodAngle, FixedPoint.mul(angleRate, dt));
            // The rod swing slows within 5 units of its target, down to one eighth of swingRate.
            rodPose[0] = approachEased(rodPose[0], landRodX, FixedPoint.mul(swingRate, dt), 0x50000, 8192);
            lurePose[1] = approach(lurePose[1], landLureY, FixedPoint.mul(depthRate, dt));
            int newSwing = approach(swingDist, landLineX, FixedPoint.mul(offsetRate, dt));
            lurePose[0] = rodPose[0] + newSwing;
            if ((rodAngle == landRodAngle) && (rodPose[0] == landRodX) && (newSwing == landLineX) && (lurePose[1] == landLureY)) { rodPhase = 1; }
            break;
          }
          if (rodPhase == 1)
          {
            rodBend = approachEased(rodBend, landRodBend, FixedPoint.mul(bendRate, dt), 0x100000, 8192);
            lurePose[2] = approachEased(lurePose[2], landLureZ, FixedPoint.mul(liftRate, dt), 0x50000, 8192);
            if ((rodBend == landRodBend) && (lurePose[2] == landLureZ)) { fishing.setMode(8); }
          }
          break;
        }
        case 8:
          // While the catch is shown, the landed fish is held at the lure's position.
          fishing.position[fishing.activeFish][0] = lurePose[0];
          fishing.position[fishing.activeFish][1] = lurePose[1];
          fishing.position[fishing.activeFish][2] = lurePose[2];
          if (ClipState.isKeyHeld(16))
          {
            // In game mode 0 with the goal met, the key goes to game over instead of another cast.
            if ((MainMenu.gameMode == 0) && goalMet()) { fishing.requestMode(10); break; }
            fishing.setMode(1);
          }
          break;
        case 9:
          if (ClipState.isKeyHeld(16)) { fishing.setMode(1); }
          break;
        case 10:
          // Successive presses step through the weigh-in total (once, and only if weight was
          // caught), then the high-score table, then quitting to the main menu. A failed level
          // shows the high scores and then goes back through MainMenu.requestBack.
          if (ClipState.isKeyPressed(16))
          {
            if (goalMet())
            {
              if (!finalWeighIn && (totalWeight > 0))
              {
                textPanel.clearAll();
                textPanel.appendText(gameFont, "WELL DONE\n\n");
                textPanel.appendText(gameFont, "TOTAL WEIGHT:\n" + formatWeight(totalWeight) + "\n\n");
                textPanel.appendText(smallFont, "SCORE: " + score + "!\n");
                textPanel.onLayout();
                finalWeighIn = true;
                break;
              }
              if (highScoresShown)
              {
                // Moves the text panel back down by the two lines showHighScores took off, before
                // leaving.
                textPanel.bounds.posY += smallFont.getHeight() << 1;
                finalWeighIn = false;
                onQuit();
                break;
              }
              showHighScores();
              break;
            }
            if (highScoresShown) { MainMenu.instance.requestBack(true); break; }
            showHighScores();
          }
          break;
        case 11:
          if (ClipState.isKeyHeld(16)) { fishing.requestMode(1); }
          break;
        case 12:
          if (ClipState.isKeyHeld(16)) { fishing.setMode(1); }
          break;
        case 13:
          if (ClipState.isKeyPressed(16)) { fishing.setMode(5); }
          break;
        default:
          break;
      }
    }
    fishing.updateTransition();
    // && binds before ||: the reel spins while key 16 is held in mode 5 or 6, or while the line is
    // loose during the scene's first 65536 of elapsedTime.
    reelHeld = ClipState.isKeyHeld(16) && (fishing.mode == 5 || fishing.mode == 6)
      || fishing.isLineLoose() && fishing.elapsedTime < 65536;
    if (reelHeld && (reelFrameTimer -= Application.frameTime) < 0)
    {
      reelFrameTimer = 30;
      if (++reelFrame >= reelIcon.frameCount) { reelFrame = 0; }
    }

    // Reeling the lure in mode 5 also splashes, sharing the 350 ms limit with the tap splashes.
    if (reelHeld && fishing.mode == 5)
    {
      long now = System.currentTimeMillis();
      if ((lastTapTime == 0L) || (lastTapTime > now) || (now - lastTapTime > 350L))
      {
        lastTapTime = now;
        projectPoint(tempPoint, lurePose);
        effects.spawn(1, tempPoint[0], tempPoint[1]);
      }
    }

    // Outside mode 6 the camera follows the rod directly, mapping rodPose[0] from -16..16 to
    // 0..65536: a centred rod gives 32768 and one at +8 gives 49152. In mode 6 cameraX moves
    // toward cameraTarget at swingSpeed per delta and stops on it.
    if (fishing.mode != 6)
    {
      cameraTarget = FixedPoint.div(rodPose[0] + swayLimit, swayLimit << 1);
      cameraTarget = FixedPoint.clamp(cameraTarget, 0, 65536);
      cameraX = cameraTarget;
    }
    else if (cameraX < cameraTarget)
    {
      cameraX += FixedPoint.mul(swingSpeed, dt);
      cameraX = FixedPoint.min(cameraX, cameraTarget);
    }
    else if (cameraX > cameraTarget)
    {
      cameraX -= FixedPoint.mul(swingSpeed, dt);
      cameraX = FixedPoint.max(cameraX, cameraTarget);
    }

    waterPhase += FixedPoint.mul(FixedPoint.parse("50"), Application.frameDeltaFixed);
    // Keeps the phase in the low 24 bits so repeated additions never overflow.
    waterPhase &= 0xffffff;

    effects.update();
  }

  /**
   * Builds the high-score view from table 2 of GameApp.records. When findRank does not return -1
   * the score is added as PLAYER and saved. Scores show rounded down to tens; e.g. score 1230 on
   * level index 2 is stored as 1233 and shown as 1230.
   */
  private static void showHighScores()
  {
    textPanel.clearAll();
    scorePanels[0].clearAll();
    scorePanels[1].clearAll();
    ScoreTable table = GameApp.records;
    if (table != null)
    {
      // the level rides in the last digit of the stored score
      int entryScore = score + levelIndex + 1;
      int rank = table.findRank(2, entryScore);
      int count = table.getCount(2);
      if (rank != -1)
      {
        table.addEntry(2, entryScore, "PLAYER");
        rank = -1;
        // The row to mark is found by scanning for the first entry matching both the stored score
        // and the name PLAYER; rank stays -1 if none matches.
        for (int i = 0; i < count; ++i)
        {
          if (entryScore == table.getScore(2, i) && table.getName(2, i).compareTo("PLAYER") == 0)
          {
            rank = i;
            break;
          }
        }
        GameApp.saveData();
      }
      textPanel.appendText(smallFont, " HIGH SCORES\n\n");
      // Pulls the panel up two small-font lines; mode 10 pushes it back down before quitting.
      textPanel.bounds.posY -= smallFont.getHeight() << 1;
      for (int i = 0; i < count; ++i)
      {
        if (i == rank) { scorePanels[0].appendText(smallFont, "> "); }
        scorePanels[0].appendText(smallFont, table.getName(2, i));
        int value = table.getScore(2, i);
        int shown = value - value % 10;
        scorePanels[1].appendText(smallFont, shown + "\n");
        if (i == rank) { scorePanels[0].appendText(smallFont, " <\n"); }
        else { scorePanels[0].appendText(smallFont, "\n"); }
      }
    }
    textPanel.onLayout();
    scorePanels[0].onLayout();
    scorePanels[1].onLayout();
    highScoresShown = true;
  }

  /**
   * Steps current toward target by at most speed without overshooting: 3 toward 10 at speed 5
   * gives 8 and then 10.
   */
  private static int approach(int current, int target, int speed)
  {
    if (current < target) { current = FixedPoint.min(current + speed, target); }
    else if (current > target) { current = FixedPoint.max(current - speed, target); }
    return current;
  }

  // slows down to a minimum of minScale of the speed within triggerRange of the target
  private static int approachEased(int current, int target, int speed, int triggerRange, int minScale)
  {
    // Within triggerRange the step is scaled by the remaining gap over the range, clamped between
    // minScale and 1. Example: speed 4, range 8, gap 2 gives a quarter and a step of 1; a gap of
    // 0.5 gives 1/16, raised to 8192 (one eighth), so the step is 0.5 and lands on target.
    if (current < target)
    {
      if ((target - current) < triggerRange)
      {
        int fraction = FixedPoint.div(target - current, triggerRange);
        speed = FixedPoint.mul(speed, FixedPoint.clamp(fraction, minScale, 65536));
      }
      current = FixedPoint.min(current + speed, target);
    }
    else if (current > target)
    {
      if ((current - target) < triggerRange)
      {
        int fraction = FixedPoint.div(current - target, triggerRange);
        speed = FixedPoint.mul(speed, FixedPoint.clamp(fraction, minScale, 65536));
      }
      current = FixedPoint.max(current - speed, target);
    }
    return current;
  }

  /**
   * Moves the rod sideways with acceleration and a speed cap while key 2 or 4 is held, and slows
   * it to rest otherwise. In mode 6 the rod stays within hookSpread of the fish's anchorX; in mode
   * 5 within strikeOffset of the lure and inside plus or minus swayLimit; mode 4 ignores keys but
   * still coasts.
   */
  private static void updateSway()
  {
    int maxSpeed = swayMaxDefault, accel = swayAccelDefault;
    int minH = -swayLimit, maxH = swayLimit;

    if (fishing.mode == 6)
    {
      maxSpeed = swayMaxHook; accel = swayAccelHook;
      minH = fishing.anchorX - hookSpread; maxH = fishing.anchorX + hookSpread;
    }
    else if (fishing.mode == 5)
    {
      maxSpeed = swayMaxStrike; accel = swayAccelStrike;
      minH = FixedPoint.max(minH, lurePose[0] - strikeOffset);
      maxH = FixedPoint.min(maxH, lurePose[0] + strikeOffset);
    }

    int dt = Application.frameDeltaFixed;
    boolean holding = false;
    if (fishing.mode != 4)
    {
      if (ClipState.isKeyHeld(2))
      {
        swayVel -= FixedPoint.mul(accel, dt);
        if (swayVel < -maxSpeed) { swayVel = -maxSpeed; }
        holding = true;
      }
      if (ClipState.isKeyHeld(4))
      {
        swayVel += FixedPoint.mul(accel, dt);
        if (swayVel > maxSpeed) { swayVel = maxSpeed; }
        holding = true;
      }
    }

    int dX = swayVel;
    // Near an edge the outward step is scaled by the remaining room over swayThreshold, down to
    // one eighth: with limit 16 and threshold 1.5 the zone starts at 14.5, and at 15.25 the step
    // is halved.
    int edge = (swayLimit - swayThreshold);
    if ((rodPose[0] > edge) && (swayVel > 0))
    { // scale down towards the edge
      int edgeScale = 65536 - FixedPoint.div(rodPose[0] - edge, swayThreshold);
      dX = FixedPoint.mul(dX, FixedPoint.clamp(edgeScale, 8192, 65536));
    }
    else if ((rodPose[0] < -edge) && (swayVel < 0))
    { // scale down towards the edge
      int edgeScale = 65536 - FixedPoint.div(-rodPose[0] - edge, swayThreshold);
      dX = FixedPoint.mul(dX, FixedPoint.clamp(edgeScale, 8192, 65536));
    }
    rodPose[0] += FixedPoint.mul(dX, dt);

    // Without keys the speed decays by the same acceleration toward zero and never changes sign.
    if (!holding)
    {
      if (swayVel > 0)
      {
        swayVel -= FixedPoint.mul(accel, dt);
        if (swayVel < 0) { swayVel = 0; }
      }
      else if (swayVel < 0)
      {
        swayVel += FixedPoint.mul(accel, dt);
        if (swayVel > 0) { swayVel = 0; }
      }
    }

    // Reaching a bound stops the rod there and zeroes its speed.
    if (rodPose[0] < minH) { rodPose[0] = minH; swayVel = 0; return; }
    if (rodPose[0] > maxH) { rodPose[0] = maxH; swayVel = 0; }
  }

  /**
   * pullLine moves the angle toward lineTop and releaseLine toward lineBottom, each stopping at
   * its bound.
   */
  private static void pullLine(int step) { rodAngle = FixedPoint.max(rodAngle - step, lineTop); }
  private static void releaseLine(int step) { rodAngle = FixedPoint.min(rodAngle + step, lineBottom); }

  /**
   * Draws the blinking continue prompt at panelY; nothing while a menu is open or on the off half
   * of the blink.
   */
  private void drawPrompt(Graphics g, boolean visible)
  {
    if (!isMenuOpen() && visible) { drawCentered(g, SceneManager.mainFont, "PRESS 5 OR FIRE", panelY); }
  }

  /**
   * Converts ounces to text and keeps it in weightText: 37 gives "2 LBS 5 OZ" and 32 gives "2 LBS"
   * with no ounce part.
   */
  private static String formatWeight(int weight)
  {
    String lbs = "" + (weight / 16);
    lbs = lbs + " LBS";
    int oz = weight % 16;
    if (oz > 0) { lbs += " " + oz + " OZ"; }
    weightText = lbs;
    return weightText;
  }

  /**
   * Centres the text by half the leftover width and clips it to the screen rectangle.
   */
  private static void drawCentered(Graphics g, Font font, String str, int y)
  {
    short strW = font.stringWidth(str);
    font.drawString(g, str, (screenWidth - strW) >> 1, y, clipRect);
  }

  public static int getEquipment(int slot) { return equipChoice[slot]; }

  // returns 0x00000 to 0x10000 to express catch/line strength ratio
  public static int getTensionRatio()
  {
    // The line's rated pounds, raised by the rod's bonus percent and converted to ounces, divide
    // the catch weight in ounces. Example: a 10 lb line with a 20% rod holds 12 lb, i.e. 192 oz,
    // so a 96 oz catch gives 0.5 (32768). The result is clamped to 0..65536 and is 0 with no fish
    // on.
    if (fishing.isFishOnLine())
    {
      int rodBonus = 65536 + FixedPoint.div(rodBonusPct[equipChoice[0]] << 16, 100 << 16);
      int lineStrength = FixedPoint.mul(lineWeightLbs[equipChoice[2]] << 16, rodBonus) << 4;
      int tensionRatio = FixedPoint.div(fishing.getCatchWeight() << 16, lineStrength);
      return FixedPoint.clamp(tensionRatio, 0, 65536);
    }
    return 0;
  }

  private static int getReelSpeed()
  {
    // Speed of the equipped reel from the item table, as 16.16 world units per delta.
    return reelSpeedData[equipChoice[1]] << 16;
  }

  /**
   * Returns rod and lure to startPose, stops all motion, sets the rod to lineBottom and straight,
   * restores the slack-line gap and rebuilds the chain on the next paint; pending keys are
   * cleared.
   */
  private void resetFishing()
  {
    effects.reset();
    rodAngle = lineBottom; rodBend = 0;

    lureVelocity[2] = 0;
    lureVelocity[1] = 0;
    lureVelocity[0] = 0;
    lurePose[0] = startPose[0];
    lurePose[1] = startPose[1];
    lurePose[2] = startPose[2];
    rodPose[0] = startPose[0];
    rodPose[1] = startPose[1];
    rodPose[2] = startPose[2];
    swayVel = 0;

    trailMaxLen = ClipState.scaleY(0x60000);
    firstTrail = true;

    tugging = false;
    ClipState.clearKeys();
  }

  /**
   * Draws a ten-cell vertical gauge whose x slides from fromX to toX with the scene's
   * transitionAlpha. value runs 0..65536 and is rounded to the nearest tenth: 0.34 gives 3.4 + 0.5
   * = 3.9, so 3 cells light; 0.36 gives 4. Lit cells fill from the bottom with colours blended by
   * row.
   */
  private void drawGauge(Graphics g, IconFont img, int fromX, int toX, int value, boolean isHot)
  {
    barRect.posX = (short) FixedPoint.lerp(FishingScene.transitionAlpha, fromX, toX);
    barRect.width = (short) (img.frameWidth(0) - 6);
    if (IconFont.clipDirty)
    {
      // Whenever IconFont.clipDirty is set, the clip is widened to twice the screen size and the
      // flag cleared before plain drawing.
      g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
      IconFont.clipDirty = false;
    }
    ColorUtil.setColor(g, 0);
    g.fillRect(barRect.posX - 3, barRect.posY, 3, barRect.height);
    g.fillRect(barRect.posX + barRect.width, barRect.posY, 3, barRect.height);
    ColorUtil.setColor(g, 8618883);
    g.drawLine(barRect.posX - 2, barRect.posY, barRect.posX - 2, barRect.posY + barRect.height);
    g.drawLine(barRect.posX + barRect.width + 1, barRect.posY, barRect.posX + barRect.width + 1, barRect.posY + barRect.height);
    img.drawFrame(g, 0, barRect.posX - 3, barRect.posY - img.frameHeight(0));
    img.drawFrame(g, 1, barRect.posX - 3, barRect.posY + barRect.height);
    if (IconFont.clipDirty)
    {
      g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
      IconFont.clipDirty = false;
    }
    int fillCells = value * 10;
    // Adding half a cell before masking rounds to the nearest cell; the +64 after dividing by 10
    // makes up for that division's truncation, so 4.0 cells stays 4.
    if (fillCells < 32768) { fillCells -= 32768; }
    else { fillCells += 32768; }
    int snappedValue = (fillCells < 0 ? -(-fillCells & ~0xffff) : fillCells & ~0xffff) / 10;
    int cellsFixed = snappedValue * 10 + 64;
    int litCells = FixedPoint.clamp(cellsFixed < 0 ? -(-cellsFixed >> 16) : cellsFixed >> 16, 0, 10);
    for (int gridY = 0; gridY < 10; ++gridY)
    {
      // Row ratio gridY / 9 runs from 0 at the bottom cell to 1 at the top and picks the blend
      // point; the hot gauge passes through three colours across its two halves.
      int cellRatio = FixedPoint.div(gridY << 16, 589824);
      int strokeVal, fillVal;
      if (gridY < litCells)
      {
        if (isHot) { strokeVal = ColorUtil.blend(cellRatio, 1052688, 4210752); }
        else { strokeVal = ColorUtil.blend(cellRatio, 707, 49980); }
        if (isHot)
        {
          if (cellRatio < 32768) { fillVal = ColorUtil.blend(cellRatio << 1, 16776960, 16744448); }
          else { fillVal = ColorUtil.blend((cellRatio << 1) - 65536, 16744448, 16711680); }
        }
        else if (cellRatio < 32768) { fillVal = ColorUtil.blend(cellRatio << 1, 4337151, 3014653); }
        else { fillVal = ColorUtil.blend((cellRatio << 1) - 65536, 3014504, 3014653); }
      }
      else
      {
        fillVal = 4144959; strokeVal = 2039583;
      }
      ColorUtil.setColor(g, strokeVal);
      g.drawRect(barRect.posX, barRect.posY + (10 - gridY - 1) * cellHeight, barRect.width - 1, cellHeight);
      ColorUtil.setColor(g, fillVal);
      g.fillRect(barRect.posX + 1, barRect.posY + (10 - gridY - 1) * cellHeight + 1, barRect.width - 2, cellHeight - 1);
    }
  }

  /**
   * Draws back to front: scrolling sky, water, land, fish shadows, the rod tip and fishing line,
   * effect layer 0, the boat, the full rod and reel, effect layer 1, then either the pause or quit
   * overlay or the HUD.
   */
  public final void paint(Graphics g)
  {
    if (!isMenuOpen())
    {
      // skyScroll counts half-pixels in 16.16 and grows 0.2 per paint while no menu is open,
      // wrapping after one tile stride of twice the image width minus one; an odd starting
      // half-pixel draws every tile from the second sky image when it exists.
      skyScroll += FixedPoint.parse("0.2");
      if (skyScroll > ((backgrounds[0].getWidth() << 1) - 1 << 16)) { skyScroll = 0; }
    }
    int skyX = -skyScroll < 0 ? -(skyScroll >> 16) : -skyScroll >> 16;
    boolean altSky = (skyX & 1) != 0 && backgrounds[1] != null;
    for (; skyX < ClipState.screenWidth << 1; skyX += (backgrounds[0].getWidth() << 1) - 1)
    {
      if (altSky) { g.drawImage(backgrounds[1], skyX / 2, 0, Graphics.TOP | Graphics.LEFT); }
      else { g.drawImage(backgrounds[0], skyX / 2, 0, Graphics.TOP | Graphics.LEFT); }
    }
    int horizonY = backgrounds[2].getHeight();
    // Water and land pan by cameraX times their width beyond the screen, e.g. a 400-wide land
    // image on a 240-wide screen moves from 0 to 160 pixels as cameraX goes from 0 to 65536.
    int waterScroll = FixedPoint.mul(cameraX, backgrounds[3].getWidth() - ClipState.screenWidth << 16);
    int waterX = -(waterScroll < 0 ? -(-waterScroll >> 16) : waterScroll >> 16);
    int waterLift = ClipState.scaleY(10);
    effects.drawWater(g, backgrounds[3], waterX, horizonY - waterLift, 0, FixedPoint.parse("1.0"), FixedPoint.parse("0.02"), isMenuOpen());
    int landScroll = FixedPoint.mul(cameraX, backgrounds[2].getWidth() - ClipState.screenWidth << 16);
    int landX = landScroll < 0 ? -(-landScroll >> 16) : landScroll >> 16;
    g.drawImage(backgrounds[2], -landX, 0, Graphics.TOP | Graphics.LEFT);

    // fish shadows
    for (int i = 0; i < fishing.fishCount; ++i)
    {
      // Fish in state 3 are skipped, as is the active fish while a splash that hides fish is
      // running.
      if (fishing.fishState[i] != 3 && (!effects.splashActive || !effects.hidesFish || fishing.activeFish != i))
      {
        int shade = fishing.shade[i];
        int nearColor = ColorUtil.blend(shade, 2372412, 1911088);
        int farColor = ColorUtil.blend(shade, 4482163, 2965835);
        // Shadow colour blends from a near to a far colour by the fish's depth fraction between
        // the scene's top and bottom boundaries; each of those two colours is itself blended by
        // the fish's shade.
        int depth = FixedPoint.clamp(FixedPoint.div(fishing.position[i][1] - FishingScene.boundaryTop,
          FishingScene.boundaryBottom - FishingScene.boundaryTop), 0, 65536);
        g.setColor(ColorUtil.blend(depth, nearColor, farColor));
        int angle = fishing.angle[i];
        int length = fishing.fishSize[i][1];
        int width = fishing.fishSize[i][0];
        int sin = FixedPoint.sin(angle);
        int cos = FixedPoint.sin(angle + 4194304);
        // Corners 0 and 1 sit at the head, a full width either side; corners 2 and 3 sit at the
        // tail, half a width either side of tailSwing, which follows the fish's tail phase. Each
        // offset is rotated by angle, with the paired sin(angle + 4194304) term used as the
        // cosine.
        int tailSwing = FixedPoint.mul(width, FixedPoint.sin(fishing.tailPhase[i])) >> 1;
        for (int corner = 0; corner < 4; ++corner)
        {
          switch (corner)
          {
            case 0:
              fishOffset[0] = FixedPoint.mul(cos, length) + FixedPoint.mul(sin, width);
              fishOffset[1] = FixedPoint.mul(sin, length) - FixedPoint.mul(cos, width);
              fishOffset[2] = 0;
              break;
            case 1:
              fishOffset[0] = FixedPoint.mul(cos, length) + FixedPoint.mul(sin, -width);
              fishOffset[1] = FixedPoint.mul(sin, length) - FixedPoint.mul(cos, -width);
              break;
            case 2:
              fishOffset[0] = FixedPoint.mul(cos, -length) + FixedPoint.mul(sin, tailSwing - (width >> 1));
              fishOffset[1] = FixedPoint.mul(sin, -length) - FixedPoint.mul(cos, tailSwing - (width >> 1));
              break;
            case 3:
              fishOffset[0] = FixedPoint.mul(cos, -length) + FixedPoint.mul(sin, (width >> 1) + tailSwing);
              fishOffset[1] = FixedPoint.mul(sin, -length) - FixedPoint.mul(cos, (width >> 1) + tailSwing);
              break;
            default:
              break;
          }
          Tween.add(worldPt, fishOffset, fishing.position[i]);
          projectPoint(screenPt, worldPt);
          fishCorners[corner][0] = screenPt[0];
          fishCorners[corner][1] = screenPt[1];
        }
        // The body quad is drawn as two triangles, and circles at head and tail round it off, each
        // as wide as that end's projected span.
        g.fillTriangle(fishCorners[0][0], fishCorners[0][1], fishCorners[1][0], fishCorners[1][1], fishCorners[2][0], fishCorners[2][1]);
        g.fillTriangle(fishCorners[0][0], fishCorners[0][1], fishCorners[2][0], fishCorners[2][1], fishCorners[3][0], fishCorners[3][1]);
        int headX = fishCorners[0][0] + fishCorners[1][0] >> 1;
        int headY = fishCorners[0][1] + fishCorners[1][1] >> 1;
        int tailX = fishCorners[2][0] + fishCorners[3][0] >> 1;
        int tailY = fishCorners[2][1] + fishCorners[3][1] >> 1;
        int headDX = fishCorners[0][0] - fishCorners[1][0];
        int headDY = fishCorners[0][1] - fishCorners[1][1];
        int headLen = FixedPoint.sqrt((headDX * headDX << 16) + (headDY * headDY << 16));
        int headSize = headLen < 0 ? -(-headLen >> 16) : headLen >> 16;
        g.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);
        int tailDX = fishCorners[2][0] - fishCorners[3][0];
        int tailDY = fishCorners[2][1] - fishCorners[3][1];
        int tailLen = FixedPoint.sqrt((tailDX * tailDX << 16) + (tailDY * tailDY << 16));
        int tailSize = tailLen < 0 ? -(-tailLen >> 16) : tailLen >> 16;
        g.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);
        int leftDX = fishCorners[2][0] - fishCorners[0][0];
        int leftDY = fishCorners[2][1] - fishCorners[0][1];
        int rightDX = fishCorners[3][0] - fishCorners[1][0];
        int rightDY = fishCorners[3][1] - fishCorners[1][1];
        // Tail fin: two triangles from the tail centre to points half a side-length past the tail
        // on each side, meeting at a tip 0.2 of the summed side vectors away.
        int finDX = FixedPoint.mul(leftDX + rightDX, FixedPoint.parse("0.2"));
        int finDY = FixedPoint.mul(leftDY + rightDY, FixedPoint.parse("0.2"));
        int finAX = (leftDX >> 1) + tailX;
        int finAY = (leftDY >> 1) + tailY;
        int finBX = (rightDX >> 1) + tailX;
        int finBY = (rightDY >> 1) + tailY;
        int finTipX = finDX + tailX;
        int finTipY = finDY + tailY;
        g.fillTriangle(finAX, finAY, finTipX, finTipY, tailX, tailY);
        g.fillTriangle(finTipX, finTipY, finBX, finBY, tailX, tailY);
      }
    }

    // boat bobbing on the water
    int bobRange = ClipState.scaleY(10);
    // The bob is a sine of waterPhase scaled to 10 scaled pixels; screenOffsetY passes it to the
    // rod and line so they move with the boat.
    int bobFixed = FixedPoint.mul(FixedPoint.sin(waterPhase), bobRange << 16);
    int bob = bobFixed < 0 ? -(-bobFixed >> 16) : bobFixed >> 16;
    screenOffsetY = bob;
    if (IconFont.clipDirty)
    {
      g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
      IconFont.clipDirty = false;
    }
    // This first rod pass only finds the tip: five segments stepped by rodAngle, each turned
    // further by rodBend. Segment length grows with the rod index, from 4.2 for rod 0 to 5.0 for
    // rod 4.
    if (!isMenuOpen())
    {
      rodPoint[0] = rodPose[0];
      rodPoint[1] = rodPose[1];
      rodPoint[2] = rodPose[2];
      projectPoint(tempPoint, rodPoint);
      int tipX = tempPoint[0];
      int tipY = tempPoint[1] + screenOffsetY;
      int angle = rodAngle;
      int rodT = FixedPoint.div(equipChoice[0] + 1 << 16, 327680);
      int segment = rodSegmentMin + FixedPoint.mul(rodSegmentMax - rodSegmentMin, rodT);
      for (int i = 0; i < 5; ++i)
      {
        int stepY = FixedPoint.mul(FixedPoint.sin(angle), segment);
        int stepZ = FixedPoint.mul(FixedPoint.sin(angle + 4194304), segment);
        rodPoint[1] -= stepY;
        rodPoint[2] -= stepZ;
        projectPoint(tempPoint, rodPoint);
        tipX = tempPoint[0];
        tipY = tempPoint[1] + screenOffsetY;
        angle += rodBend;
      }
      rodTipX = tipX;
      rodTipY = tipY;
      if (IconFont.clipDirty)
      {
        g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
        IconFont.clipDirty = false;
      }
      // The line shows in modes 3 to 9, 12 and 13; in modes 7 and 8 the lure also bobs with the
      // boat.
      if (fishing.mode != 0 && fishing.mode != 1 && fishing.mode != 2 && fishing.mode != 10 && fishing.mode != 11)
      {
        projectPoint(tempPoint, lurePose);
        if (fishing.mode == 8 || fishing.mode == 7) { tempPoint[1] += screenOffsetY; }
        int dt = Application.frameDeltaFixed;
        int lureX = tempPoint[0];
        int lureY = tempPoint[1];
        // With a fish on, the line is one straight segment from the rod tip to the lure.
        if (fishing.isFishOnLine())
        {
          g.setColor(9613474);
          g.drawLine(rodTipX, rodTipY, lureX, lureY);
        }
        else
        {
          // slack line simulated as a chain of points under gravity
          int gravity = FixedPoint.mul(655360, dt);
          // First use seeds the chain at the rod tip's x with rows 50, 40, 31, 23 and so on, each
          // gap one pixel smaller than the last.
          if (firstTrail)
          {
            firstTrail = false;
            int trailStartY = 50;
            int step = -10;
            for (int i = 0; i < trailLength; ++i)
            {
              trailX[i] = rodTipX << 16;
              trailY[i] = trailStartY << 16;
              trailVel[i] = 0;
              trailStartY += step;
              step++;
            }
          }
          // Point 0 is pinned to the rod tip every frame and, unless the line is loose, the last
          // point to the lure.
          trailX[0] = rodTipX << 16;
          trailY[0] = rodTipY << 16;
          if (!isMenuOpen())
          {
            if (!fishing.isLineLoose())
            {
              trailX[trailLength - 1] = lureX << 16;
              trailY[trailLength - 1] = lureY << 16;
            }
            if (fishing.isFishOnLine() && trailMaxLen > 65536) { trailMaxLen -= 65536; }
            // Each point falls under gravity, the last one only when the line is loose. A gap
            // longer than trailMaxLen is closed by a share of the excess along the gap: 0.6, or
            // 0.8 while tugging, moving both neighbours when taut but never the rod-tip point or
            // the pinned end, and 0.5 on the lower point alone when loose.
            for (int i = 1; i < trailLength; ++i)
            {
              int fall = FixedPoint.mul(trailVel[i], dt);
              if (fishing.isLineLoose() || i != trailLength - 1) { trailY[i] += fall; }
              trailVel[i] += gravity;
              int dx = trailX[i] - trailX[i - 1];
              int dy = trailY[i] - trailY[i - 1];
              int dist = FixedPoint.sqrt(FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy));
              if (dist > trailMaxLen)
              {
                int excess = FixedPoint.div(dist - trailMaxLen, dist);
                int stiffness = FixedPoint.parse("0.6");
                if (fishing.isFishOnLine() || tugging) { stiffness = FixedPoint.parse("0.8"); }
                if (!fishing.isLineLoose())
                {
                  if (i != trailLength - 1)
                  {
                    trailX[i] -= FixedPoint.mul(FixedPoint.mul(dx, stiffness), excess);
                    trailY[i] -= FixedPoint.mul(FixedPoint.mul(dy, stiffness), excess);
                  }
                  if (i > 1)
                  {
                    trailX[i - 1] += FixedPoint.mul(FixedPoint.mul(dx, stiffness), excess);
                    trailY[i - 1] += FixedPoint.mul(FixedPoint.mul(dy, stiffness), excess);
                  }
                }
                else
                {
                  int loose = FixedPoint.parse("0.5");
                  trailX[i] -= FixedPoint.mul(FixedPoint.mul(dx, loose), excess);
                  trailY[i] -= FixedPoint.mul(FixedPoint.mul(dy, loose), excess);
                }
              }
            }
          }
          // During flight, mode 3, the chain is simulated but not drawn; segment colour blends
          // along the chain by index.
          if (fishing.mode != 3)
          {
            for (int i = 0; i < trailLength - 1; ++i)
            {
              g.setColor(ColorUtil.blend(FixedPoint.div(i << 16, trailLength << 16), 9613474, 3953483));
              int x1 = trailX[i] < 0 ? -(-trailX[i] >> 16) : trailX[i] >> 16;
              int y1 = trailY[i] < 0 ? -(-trailY[i] >> 16) : trailY[i] >> 16;
              int x2 = trailX[i + 1] < 0 ? -(-trailX[i + 1] >> 16) : trailX[i + 1] >> 16;
              int y2 = trailY[i + 1] < 0 ? -(-trailY[i + 1] >> 16) : trailY[i + 1] >> 16;
              g.drawLine(x1, y1, x2, y2);
            }
          }
          // A 2 by 1 mark at the chain's last point shows the lure.
          g.setColor(16777215);
          int last = trailX.length - 1;
          g.fillRect(trailX[last] < 0 ? -(-trailX[last] >> 16) : trailX[last] >> 16,
            trailY[last] < 0 ? -(-trailY[last] >> 16) : trailY[last] >> 16, 2, 1);
        }
      }
    }
    // Effect layer 0 is drawn under the boat and layer 1 over the rod.
    effects.paint(g, 0);
    // The boat image pans with cameraX and sits 10 scaled pixels below the screen bottom minus its
    // height, bobbing with the water; without the image two filled bands are drawn across the
    // bottom instead.
    if (backgrounds[4] != null)
    {
      int boatScroll = FixedPoint.mul(cameraX, backgrounds[4].getWidth() - ClipState.screenWidth << 16);
      int boatX = boatScroll < 0 ? -(-boatScroll >> 16) : boatScroll >> 16;
      g.drawImage(backgrounds[4], -boatX, bobRange + (ClipState.screenHeight - backgrounds[4].getHeight()) + bob, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      if (IconFont.clipDirty)
      {
        g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
        IconFont.clipDirty = false;
      }
      g.setColor(11842997);
      int deckHeight = ClipState.scaleY(48);
      int deckY = bobRange + (ClipState.screenHeight - deckHeight) + bob;
      g.fillRect(0, deckY, ClipState.screenWidth, ClipState.screenHeight - deckY);
      g.setColor(15132647);
      g.fillRect(0, deckY + 4, ClipState.screenWidth, ClipState.screenHeight - deckY);
    }
    if (!isMenuOpen())
    {
      // Second rod pass, drawn over the boat except in modes 0, 10 and 11. Each segment gets a
      // line guide 0.7 units below it, a ring midway between rod point and guide, and a line piece
      // from the previous guide; segment 0 is five pixels thick in the equipped rod's colour,
      // middle ones three, and the last pieces meet at the tip.
      if (fishing.mode != 0 && fishing.mode != 11 && fishing.mode != 10)
      {
        int rodDepth = FixedPoint.parse("0.7");
        int rodWidth = FixedPoint.parse("1.0");
        int ringSize = ClipState.scaleX(5);
        if (IconFont.clipDirty)
        {
          g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
          IconFont.clipDirty = false;
        }
        int[] point = {rodPose[0], rodPose[1], rodPose[2]};
        projectPoint(tempPoint, point);
        int baseX = tempPoint[0];
        int baseY = tempPoint[1] + screenOffsetY;
        point[0] += rodWidth;
        projectPoint(tempPoint, point);
        point[0] -= rodWidth;
        int lineX = tempPoint[0];
        int lineY = tempPoint[1] + screenOffsetY;
        int angle = rodAngle;
        int rodT = FixedPoint.div(equipChoice[0] + 1 << 16, 327680);
        int segment = rodSegmentMin + FixedPoint.mul(rodSegmentMax - rodSegmentMin, rodT);
        for (int i = 0; i < 5; ++i)
        {
          int stepY = FixedPoint.mul(FixedPoint.sin(angle), segment);
          int stepZ = FixedPoint.mul(FixedPoint.sin(angle + 4194304), segment);
          point[1] -= stepY;
          point[2] -= stepZ;
          projectPoint(tempPoint, point);
          g.setColor(3880972);
          int x = tempPoint[0];
          int y = tempPoint[1] + screenOffsetY;
          point[2] -= rodDepth;
          projectPoint(tempPoint, point);
          point[2] += rodDepth;
          int guideX = tempPoint[0];
          int guideY = tempPoint[1] + screenOffsetY;
          if (i < 4)
          {
            if (i == 0)
            {
              g.setColor(9613474);
              g.drawLine(lineX, lineY, guideX, guideY);
              int midX = guideX + x >> 1;
              int midY = guideY + y >> 1;
              int ring = FixedPoint.min(FixedPoint.max(Math.abs(guideX - x), Math.abs(guideY - y)), ringSize);
              g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
              g.setColor(rodColors[equipChoice[0]]);
              g.drawLine(baseX - 2, baseY, x - 2, y);
              g.setColor(rodColors[equipChoice[0]]);
              g.drawLine(baseX - 1, baseY, x - 1, y);
              g.setColor(4210752);
              g.drawLine(baseX, baseY, x, y);
              g.setColor(rodColors[equipChoice[0]]);
              g.drawLine(baseX + 1, baseY, x + 1, y);
              g.setColor(rodColors[equipChoice[0]]);
              g.drawLine(baseX + 2, baseY, x + 2, y);
            }
            else
            {
              g.setColor(9613474);
              g.drawLine(lineX, lineY, guideX, guideY);
              int midX = guideX + x >> 1;
              int midY = guideY + y >> 1;
              int ring = FixedPoint.min(FixedPoint.max(Math.abs(guideX - x), Math.abs(guideY - y)), ringSize);
              g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
              g.setColor(7020043);
              g.drawLine(baseX - 1, baseY, x - 1, y);
              g.setColor(7818820);
              g.drawLine(baseX, baseY, x, y);
              g.setColor(7020043);
              g.drawLine(baseX + 1, baseY, x + 1, y);
            }
          }
          else
          {
            g.setColor(9613474);
            g.drawLine(lineX, lineY, x, y);
            g.setColor(7020043);
            g.drawLine(baseX - 1, baseY, x, y);
            g.setColor(7818820);
            g.drawLine(baseX, baseY, x, y);
            g.setColor(7020043);
            g.drawLine(baseX + 1, baseY, x, y);
          }
          baseX = x;
          baseY = y;
          lineX = guideX;
          lineY = guideY;
          angle += rodBend;
        }
        // The tip from this pass replaces the first pass's tip; the reel icon sits above the pause
        // icon in the bottom-right corner.
        rodTipX = baseX;
        rodTipY = baseY;
        reelIcon.drawFrame(g, reelFrame, ClipState.screenWidth - (reelIcon.frameWidth(0) + marginX),
          ClipState.screenHeight - (reelIcon.frameHeight(0) + pauseIcon.frameHeight(0) + marginY));
      }
      effects.paint(g, 1);
    }
    // With the pause menu up, either the menu and a SELECT button are drawn and paint returns
    // before the HUD, or the quit question shows in a shaded box padded by 8 scaled pixels and
    // kept on screen, with YES and NO buttons.
    if (menuState == 1)
    {
      if (IconFont.clipDirty)
      {
        g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
        IconFont.clipDirty = false;
      }
      short softKeyHeight = MainMenu.barIcon.frameHeight(0);
      int softKeyY = screenHeight - softKeyHeight;
      if (!confirmingQuit)
      {
        MainMenu.instance.paintMenuItems(g, activeMenu);
        activeMenu.paint(g);
        SceneManager.drawButton(g, 0, "SELECT", softKeyY, SceneManager.margin, 0, 0);
        return;
      }
      int boxX = quitPanel.contentArea.posX + quitPanel.bounds.posX;
      int boxY = quitPanel.contentArea.posY + quitPanel.bounds.posY;
      short boxW = quitPanel.contentArea.width;
      short boxH = quitPanel.contentArea.height;
      int frameX = boxX - ClipState.scaleX(8);
      if (frameX < 0) { frameX = 0; }
      int frameY = boxY - ClipState.scaleY(8);
      if (frameY < 0) { frameY = 0; }
      int frameW = boxW + ClipState.scaleX(16);
      if (frameW > screenWidth) { frameW = screenWidth; }
      int frameH = boxH + ClipState.scaleY(16);
      if (frameH > screenHeight) { frameH = screenHeight; }
      ColorUtil.shadeRect(g, 0, frameX, frameY, frameW, frameH);
      if (IconFont.clipDirty)
      {
        g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
        IconFont.clipDirty = false;
      }
      g.setColor(16777215);
      g.drawRect(frameX, frameY, frameW, frameH);
      quitPanel.paint(g);
      SceneManager.drawButton(g, 0, "YES", softKeyY, SceneManager.margin, 0, 0);
      SceneManager.drawButton(g, 1, "NO", softKeyY, SceneManager.margin, 0, 1);
    }
    else
    {
      // The cast power gauge shows at the left margin while charging; fromX and toX are equal, so
      // it does not slide.
      if (chargingCast)
      {
        int gaugeX = marginX + (gaugeIcon.frameWidth(0) - energyGauge.frameWidth(0)) / 2;
        drawGauge(g, energyGauge, gaugeX + 3, gaugeX + 3, castPower, false);
      }
      boolean hidePrompts = false;
      if (menuState == 3 || menuState == 4) { hidePrompts = true; }
      if (isMenuOpen()) { hidePrompts = true; }
      switch (fishing.mode)
      {
        case 0: case 9: case 11: case 12:
          if (!hidePrompts)
          {
            textPanel.paint(g);
            drawPrompt(g, blinkOn);
          }
          break;
        case 1: case 2:
          if (!hidePrompts) { textPanel.paint(g); }
          break;
        case 5:
          if (fishing.isFishHooked() && !hidePrompts)
          {
            drawCentered(g, gameFont, "STRIKE!", ClipState.scaleY(60));
          }
          break;
        case 6:
        {
          int promptY = ClipState.scaleY(60);
          boolean showReel = !hidePrompts;
          if (!hidePrompts)
          {
            // Above 0.75 tension the warning replaces the reel prompt; otherwise FISH ON blinks
            // while the scene's elapsedTime is under 4.0.
            if (fishing.getLineTension() > FixedPoint.parse("0.75"))
            {
              drawCentered(g, gameFont, "HIGH TENSION!", promptY);
              drawCentered(g, gameFont, "HIGH TENSION!", promptY);
              if (blinkOn)
              {
                drawCentered(g, smallFont, "STOP", promptY + ClipState.scaleY(32));
                drawCentered(g, smallFont, "REELING IN!", promptY + ClipState.scaleY(32) + smallFont.getHeight());
              }
              showReel = false;
            }
            else if (fishing.elapsedTime < 262144 && blinkOn)
            {
              drawCentered(g, gameFont, "FISH ON!", promptY);
            }
            if (showReel)
            {
              drawCentered(g, smallFont, "PRESS 5", promptY + ClipState.scaleY(32));
              drawCentered(g, smallFont, "TO REEL!", promptY + ClipState.scaleY(32) + smallFont.getHeight());
            }
          }
          // Gauges slide in from 20 scaled pixels beyond each screen edge as the scene transition
          // runs: fish strength on the left, line tension with the hot colours on the right, each
          // under its icon.
          int iconX = marginX;
          int iconTop = barRect.posY - gaugeIcon.frameHeight(0) - 6;
          int iconY = iconTop - ClipState.scaleY(10);
          gaugeIcon.drawFrame(g, 0, iconX, iconY);
          int energyX = iconX + (gaugeIcon.frameWidth(0) - energyGauge.frameWidth(0)) / 2;
          drawGauge(g, energyGauge, -ClipState.scaleX(20), energyX + 3, fishing.getFishStrength(), false);
          int tensionIconX = screenWidth - marginX - gaugeIcon.frameWidth(1);
          gaugeIcon.drawFrame(g, 1, tensionIconX, iconY);
          int tensionX = tensionIconX + (gaugeIcon.frameWidth(1) - tensionGauge.frameWidth(0)) / 2;
          drawGauge(g, tensionGauge, screenWidth + ClipState.scaleX(20), tensionX + 3, fishing.getLineTension(), true);
          int boatHeight = 0;
          if (backgrounds[4] != null) { boatHeight = backgrounds[4].getHeight(); }
          // While the fish still has strength an arrow shows its struggle: type 0 a down arrow
          // centred above the boat, 1 a right arrow and 2 a left arrow one arrow-width off centre;
          // the frame follows arrowAnim, clamped to the frame count.
          if (fishing.getFishStrength() > 0)
          {
            int arrowFrame = FixedPoint.clamp(fishing.arrowAnim < 0 ? -(-fishing.arrowAnim >> 16) : fishing.arrowAnim >> 16, 0,
              downArrow.frameCount - 1);
            if (fishing.struggleType == 0)
            {
              downArrow.drawFrame(g, arrowFrame, (screenWidth >> 1) - (downArrow.frameWidth(0) >> 1),
                screenHeight - (boatHeight + downArrow.frameHeight(0)));
            }
            else if (fishing.struggleType == 1)
            {
              rightArrow.drawFrame(g, arrowFrame, (screenWidth >> 1) - (rightArrow.frameWidth(0) >> 1) + rightArrow.frameWidth(0),
                screenHeight - (boatHeight + (rightArrow.frameHeight(0) << 1)));
            }
            else if (fishing.struggleType == 2)
            {
              leftArrow.drawFrame(g, arrowFrame, (screenWidth >> 1) - (leftArrow.frameWidth(0) >> 1) - leftArrow.frameWidth(0),
                screenHeight - (boatHeight + (leftArrow.frameHeight(0) << 1)));
            }
          }
          break;
        }
        case 8: case 13:
          if (!hidePrompts)
          {
            textPanel.paint(g);
            drawPrompt(g, blinkOn);
          }
          break;
        case 10:
          if (!hidePrompts)
          {
            textPanel.paint(g);
            if (MainMenu.gameMode == 0 && highScoresShown)
            {
              scorePanels[0].paint(g);
              scorePanels[1].paint(g);
            }
            drawPrompt(g, blinkOn);
          }
          break;
        default:
          break;
      }
      // The clock shows as m:ss at the top left in every game mode but 2; in game mode 1, under 30
      // seconds it adds HURRY UP and blinks on the faster timer.
      if (MainMenu.gameMode != 2)
      {
        StringBuffer time = new StringBuffer("");
        int totalSecs = timeLeft / 1000;
        int secs = totalSecs % 60;
        int mins = totalSecs / 60;
        time.append(mins + ":");
        if (secs < 10) { time.append("0" + secs); }
        else { time.append(secs); }
        boolean showTime = true;
        if (MainMenu.gameMode == 1 && timeLeft < 30000 && timeLeft > 0)
        {
          time.append(" - HURRY UP!");
          showTime = blinkHurry;
        }
        int timeX = marginX;
        short fontHeight = SceneManager.largeFont.getHeight();
        int timeY = fontHeight + marginY;
        if (showTime) { SceneManager.largeFont.drawString(g, "" + time, timeX, timeY, clipRect); }
      }
      // The pause icon shows only when the pause key could open the menu.
      if (!isMenuOpen() && isLineActive())
      {
        int iconX = screenWidth - pauseIcon.frameWidth(0) - (marginX << 1);
        int iconY = screenHeight - pauseIcon.frameHeight(0) - marginY;
        pauseIcon.drawFrame(g, 0, iconX, iconY);
      }
    }
  }

  /**
   * Leaves the level: saves when MainMenu has a pending mode, closes the menu, resets the
   * application timer, stops any sound and shows the main menu.
   */
  private static void onQuit()
  {
    if (MainMenu.pendingMode != -1) { GameApp.saveData(); }
    menuState = 0;
    Application.resetTimer();
    if (MainMenu.soundPlayer != null) { try { MainMenu.soundPlayer.stop(); } catch (Exception e) { } }
    MainMenu.instance.show(MainMenu.mainMenu, true);
  }
}
