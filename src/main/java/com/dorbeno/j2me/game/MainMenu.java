/*
 * Builds and runs the game's front-end menus: the title screen, the main, mode, records, help and
 * cheat menus, and an optional operator "get more games" link read from application properties.
 * buildMenus must run once before anything is shown. It loads fonts and images, lays out the
 * four-row menuLayout and fills the shared static menus, items and operator settings. After that,
 * tick and paint run every frame. tick moves from the title image to the main menu on a key press,
 * and onSelect sends item choices to show, showDialog or startGame. handleEvent reacts to dialog
 * results by quitting, resuming, starting play or opening the operator URL, while onSceneChanged
 * and changeState update soft-key flags, layout rows and slide animations whenever the scene
 * changes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import unnamed.ClipState;
import unnamed.ColorUtil;
import unnamed.Font;
import unnamed.IconFont;
import unnamed.Label;
import unnamed.Logo;
import unnamed.MenuItem;
import unnamed.MenuPanel;
import unnamed.Panel;
import unnamed.Scene;
import unnamed.SceneManager;
import unnamed.SpriteBank;
import unnamed.TableLayout;
import unnamed.TextLayout;
import unnamed.Widget;

public final class MainMenu extends SceneManager {
  /**
   * Set by the constructor, and used by handleEvent and onSceneChanged to reach the single
   * manager.
   */
  public static MainMenu instance;
  /**
   * Copied into gameMode by events 4, 7 and 9. It is set to 0 when the arcade continue dialog is
   * offered, so choosing not to continue starts a fresh arcade game.
   */
  private static int savedMode;
  /**
   * True when the Bundle-img property starts with "flw", ignoring case. It picks the branded or
   * unbranded title images.
   */
  private static boolean brandedBuild = false;
  /**
   * Added to mainMenu only in operator modes 1 or 2, and only when both the menu text and the URL
   * are non-empty.
   */
  private static MenuItem getMoreGamesItem = new MenuItem(true);
  /**
   * 0 disables the link. Modes 1 and 2 add a menu item that opens operatorUrl, and mode 1 also
   * quits after a successful open. Mode 3 shows the message screen instead.
   */
  private static int operatorMode = 0;
  private static String operatorUrl = null;
  private static String operatorPrompt = null;
  private static String operatorLogo = null;
  private static String operatorMessage = null;
  private static String operatorMenu = null;
  /**
   * Break points used by findDelimiter when the URL is wrapped for display.
   */
  private String[] urlDelimiters = { "/", "?", "." };
  public static int gameMode = 0;
  /**
   * Set to 1 when arcade is chosen, and reset to -1 each time the main menu becomes current.
   */
  public static int pendingMode = -1;
  public static boolean soundEnabled = false;
  private static boolean savedFlag = true;
  /**
   * Toggled by the two cheat items and persisted through saveState and loadState.
   */
  public static boolean scaryBassUnlocked = false;
  /**
   * Row 0 holds the logo, row 2 the current non-game scene (set in onSceneChanged) and row 3 the
   * soft-key row.
   */
  private static TableLayout menuLayout = new TableLayout(4);
  private Widget softKeyRow;
  public static MenuPanel mainMenu = new MenuPanel();
  private static MenuPanel recordsMenu = new MenuPanel();
  private static MenuPanel cheatMenu = new MenuPanel();
  private static MenuPanel helpMenu = new MenuPanel();
  private static MenuPanel arcadeMenu = new MenuPanel();
  private static TableLayout recordsLayout;
  private static TextLayout recordsTitle;
  private static TextLayout recordsRanks;
  private static TextLayout recordsNames;
  private static TextLayout recordsScores;
  private static TextLayout recordsWeights;
  private static Panel controlsPanel;
  private static Panel recordsPanel;
  private static Panel aboutPanel;
  private static TextLayout textPanel;
  private static MenuItem startItem;
  private static MenuItem optionsItem;
  private static MenuItem helpItem;
  private static MenuItem quitItem;
  private static MenuItem modeSelectItem;
  private static MenuItem arcadeItem;
  private static MenuItem competitionItem;
  private static MenuItem recordsItem;
  private static MenuItem recordsMenuItem;
  private static MenuItem[] modeItems;
  private static MenuItem optionsMenuItem;
  private static MenuItem resetHiscoresItem;
  private static MenuItem unlockAllItem;
  private static MenuItem helpMenuItem;
  private static MenuItem controlsItem;
  private static MenuItem aboutItem;
  private static boolean unusedFlag;
  private static Logo logo;
  private static SpriteBank menuImages;
  public static IconFont barIcon;
  private static IconFont stickIcon;
  public static IconFont titleImage;
  private static IconFont[] confettiImages;
  /**
   * Copied onto each MenuPanel as it becomes current.
   */
  private int menuLayoutFlags = MenuPanel.MENU_ALIGN_CENTER;
  /**
   * Cycles through 0 to 1000 in frame-time steps. Prompts are drawn only in the upper half of the
   * cycle.
   */
  private static int blinkTimer;
  /**
   * Decremented once per painted frame while the CHEATS ENABLED banner is drawn.
   */
  public static int cheatsTimer;
  public static Player soundPlayer;

  /**
   * Returns the smallest index of any delimiter strictly after fromIndex, or -1 if none. Because
   * the search starts at fromIndex + 1, passing a previous match returns the next one. For "A/B?C"
   * from 0, "/" is at 1 and "?" at 3, giving 1; calling again with 1 gives 3.
   */
  private int findDelimiter(String str, int fromIndex) {
    int nearest = -1;

    for(int i = 0; i < this.urlDelimiters.length; ++i) {
      int index = str.indexOf(this.urlDelimiters[i], fromIndex + 1);
      if(index != -1 && (index < nearest || nearest == -1)) {
        nearest = index;
      }
    }

    return nearest;
  }

  /**
   * Replaces each backslash, 'u' and four hex digits with that character and copies everything
   * else unchanged; the digits 0041, for example, produce 'A'. Non-hex digits make parseInt throw,
   * and readAppProperty turns that into null.
   */
  private static String decodeUnicodeEscapes(String text) {
    int pos = 0;
    int length = text.length();
    StringBuffer buffer = new StringBuffer();

    while(pos < length) {
      char ch = text.charAt(pos);
      if(ch == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
        buffer.append((char)Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
        pos += 6;
      } else {
        buffer.append(ch);
        ++pos;
      }
    }

    return buffer.toString();
  }

  /**
   * Tries keyName with the "-es" suffix, then "-gn", then the bare key, and the first non-null
   * value wins. Any exception, including a bad escape, yields null.
   */
  private String readAppProperty(String keyName) {
    try {
      String value = Application.instance.getAppProperty(keyName + "-es");
      if(value == null) {
        value = Application.instance.getAppProperty(keyName + "-gn");
      }

      if(value == null) {
        value = Application.instance.getAppProperty(keyName);
      }

      if(value == null) {
        return null;
      } else {
        return decodeUnicodeEscapes(value);
      }
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Fills the operator URL, prompt, message and menu text. The URL falls back to GameUrl and the
   * menu text to GameLinkName. Prompt, message and menu text are upper-cased for display.
   * buildMenus calls this once unconditionally and again when an operator mode is active.
   */
  private void loadOperatorSettings() {
    try {
      if((operatorUrl = this.readAppProperty("Operator-URL")) == null) {
        operatorUrl = this.readAppProperty("GameUrl");
      }

      if((operatorPrompt = this.readAppProperty("Operator-Prompt")) != null) {
        operatorPrompt = operatorPrompt.toUpperCase();
      }

      if((operatorMessage = this.readAppProperty("Operator-Message")) != null) {
        operatorMessage = operatorMessage.toUpperCase();
      }

      if((operatorMenu = this.readAppProperty("Operator-Menu")) == null) {
        operatorMenu = this.readAppProperty("GameLinkName");
      }

      if(operatorMenu != null) {
        operatorMenu = operatorMenu.toUpperCase();
      }

      // Replaces the label only when the item already has one, so a later mode change cannot leave
      // it showing old text.
      if(getMoreGamesItem.label != null) {
        getMoreGamesItem.label = new Label(mainFont, operatorMenu);
      }
    } catch(Exception e) {
      Application.reportError(4);
    }
  }

  /**
   * Shows the operator message, a blank line, and the upper-cased URL wrapped at delimiters. With
   * useAlert the dialog raises event 26, which handleEvent maps to showMainMenu; otherwise it
   * raises event 3. Exceptions are swallowed, so a failure shows nothing.
   */
  private void showGetMoreGames(boolean useAlert) {
    try {
      String remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();
      String wrapped = "";

      // break the URL at delimiters so that each line fits the screen width
      while(remaining != null) {
        // Walks forward through the delimiters while the text before each one still fits the
        // screen width minus a scaled 16-unit margin. lastFit ends as the last delimiter whose
        // prefix fits.
        int delimiter = this.findDelimiter(remaining, 0);

        int lastFit;
        for(lastFit = -1; delimiter != -1 && smallFont.stringWidth(remaining.substring(0, delimiter)) < ClipState.screenWidth - ClipState.scaleX(16); delimiter = this.findDelimiter(remaining, delimiter)) {
          lastFit = delimiter;
        }

        // Breaks only when some delimiter fits and the whole remaining text is too wide. The
        // delimiter stays on the current line, followed by a space the dialog layout can wrap on.
        // If no delimiter fits, the rest is appended whole even when it is wider than the screen.
        if(lastFit != -1 && smallFont.stringWidth(remaining) > ClipState.screenWidth - ClipState.scaleX(16)) {
          wrapped = wrapped + remaining.substring(0, lastFit + 1) + " ";
          remaining = remaining.substring(lastFit + 1, remaining.length());
        } else {
          wrapped = wrapped + remaining;
          remaining = null;
        }
      }

      this.showDialog(operatorMessage + "\n\n" + wrapped, useAlert ? 26 : 3, -1, true);
    } catch(Exception e) {
    }
  }

  /**
   * Acts only in mode 3 when no operator logo is set. With a message it shows the screen and
   * returns true. With an empty message it drops to mode 0, so later calls skip straight to the
   * logging and return false, and callers then show the main menu.
   */
  private boolean tryShowGetMoreGames() {
    if(operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
      if(operatorMessage != null && operatorMessage.length() != 0) {
        System.out.println("GetMoreGames: showing screen");
        this.showGetMoreGames(true);
        return true;
      }

      System.out.println("GetMoreGames: error reading Operator-Message from JAD");
      operatorMode = 0;
    }

    System.out.println("GetMoreGames: Message not active");
    System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
    return false;
  }

  /**
   * Returns true when platformRequest returns without throwing, and false after logging any
   * exception.
   */
  private static boolean openUrl(String url) {
    boolean opened = false;

    try {
      Application.instance.platformRequest(url);
      opened = true;
    } catch(ConnectionNotFoundException e) {
      System.out.println(e.toString());
    } catch(Exception e) {
      System.out.println(e.toString());
    }

    return opened;
  }

  public MainMenu() {
    instance = this;
  }

  /**
   * Forces gameMode to 0 and restarts the fishing state before starting the level, then shows the
   * game scene without the menu transition flag.
   */
  private void startGame(int level) {
    Application.resetTimer();
    gameMode = 0;
    FishingGame.restartFishing();
    GameApp.instance.startLevel(level);
    this.show(GameApp.instance, false);
  }

  /**
   * Writes into the arrays created in the static block, so it must run after class initialisation
   * and before any menu is shown.
   */
  public final void buildMenus() {
    SpriteBank smallFontBank = new SpriteBank("/smallfont.is", true);
    smallFont = new Font(smallFontBank, "smallfont");

    // When the medium frame set is missing, largeFont is the same object as smallFont. The
    // smallFont settings below then also apply to it, ending with tracking -1, line gap -1 and
    // baseline -2.
    SpriteBank mediumFontBank = new SpriteBank("/mediumfont.is", true);
    if(mediumFontBank.getFrameSet("mediumfont") != null) {
      largeFont = new Font(mediumFontBank, "mediumfont");
      largeFont.lineGap = 0;
      largeFont.baseline = 0;
    } else {
      largeFont = smallFont;
    }

    largeFont.tracking = 0;
    smallFont.tracking = 0;
    smallFont.lineGap = -1;
    smallFont.baseline = -2;
    // The copy is taken after smallFont's line gap and baseline are set, so mainFont inherits
    // them. smallFont's tracking of -1 is applied after the copy.
    mainFont = new Font(smallFont);
    mainFont.tracking = -1;
    smallFont.tracking = -1;

    String bundleImage = Application.instance.getAppProperty("Bundle-img");
    if(bundleImage != null) {
      brandedBuild = bundleImage.regionMatches(true, 0, "flw", 0, "flw".length());
    } else {
      brandedBuild = false;
    }

    if(brandedBuild) {
      titleImage = IconFont.load("/menu-title_00.png");
    } else {
      titleImage = IconFont.load("/menu-title-unbranded_00.png");
    }

    menuImages = new SpriteBank("/menu.is", true);
    iconSet = menuImages.getFrameSet("button-icon");
    stickIcon = menuImages.getFrameSet("stick");
    barIcon = menuImages.getFrameSet("bar");
    confettiImages[0] = menuImages.getFrameSet("confetti-1");
    confettiImages[1] = menuImages.getFrameSet("confetti-2");
    confettiImages[2] = menuImages.getFrameSet("confetti-3");
    confettiImages[3] = menuImages.getFrameSet("confetti-4");
    Application.freeCaches();
    logo = new Logo(titleImage, 0);
    this.softKeyRow = new Widget();
    // The soft-key row is as tall as the larger of a text line and button icon frame 2.
    this.softKeyRow.bounds.height = (short)FixedPoint.max(mainFont.getHeight(), iconSet.frameHeight(2));
    menuLayout.parent = this;
    menuLayout.initRow(0, 1, -1);
    menuLayout.initRow(1, 1, 1);
    menuLayout.initRow(2, 1, 6);
    menuLayout.initRow(3, 1, -1);
    menuLayout.setChild(0, 0, logo, 1, 3);
    menuLayout.setChild(3, 0, this.softKeyRow, 1, 0);

    // The three mode items must exist before they are labelled below and before modeItems[2] is
    // added to recordsMenu.
    for(int i = 0; i < 3; ++i) {
      modeItems[i] = new MenuItem(true);
    }

    recordsTitle.align = 257;
    recordsRanks.align = 257;
    recordsNames.align = 257;
    recordsScores.align = 257;
    recordsWeights.align = 257;
    recordsTitle.onLayout();
    recordsLayout.initRow(0, 1, 1);
    recordsLayout.initRow(1, 1, -1);
    recordsLayout.initRow(2, 1, 1);
    recordsLayout.initRow(3, 3, -1);
    recordsLayout.initRow(4, 1, 1);
    // The title sits in row 1 and the rank, name and score columns side by side in row 3.
    // buildRecords re-registers row 3 with per-mode weights.
    recordsLayout.setChild(1, 0, recordsTitle, -1, 3);
    recordsLayout.setChild(3, 0, recordsRanks, 1, 0);
    recordsLayout.setChild(3, 1, recordsNames, 2, 0);
    recordsLayout.setChild(3, 2, recordsScores, 2, 0);

    this.loadOperatorSettings();
    startItem.label = new Label(smallFont, "START");
    recordsItem.label = new Label(smallFont, "RECORDS");
    optionsItem.label = new Label(smallFont, "OPTIONS");
    helpItem.label = new Label(smallFont, "HELP");
    quitItem.label = new Label(smallFont, "QUIT");
    modeSelectItem.label = new Label(largeFont, "MODE SELECT");
    arcadeItem.label = new Label(smallFont, "ARCADE");
    competitionItem.label = new Label(smallFont, "COMPETITION");
    recordsMenuItem.label = new Label(largeFont, "RECORDS");

    for(int i = 0; i < 3; ++i) {
      modeItems[i].label = new Label(smallFont, modeTitle(i));
    }

    optionsMenuItem.label = new Label(largeFont, "OPTIONS");
    resetHiscoresItem.label = new Label(smallFont, "CHEAT: RESET HISCORES");
    unlockAllItem.label = new Label(smallFont, "CHEAT: UNLOCK ALL");
    helpMenuItem.label = new Label(largeFont, "HELP");
    controlsItem.label = new Label(smallFont, "CONTROLS");
    aboutItem.label = new Label(smallFont, "ABOUT");
    controlsPanel.layout.align = 1;
    recordsPanel.layout.align = 1;
    aboutPanel.layout.align = 1;

    // The main menu order is start, records, help, about, the optional get-more-games item, then
    // quit. Quit is added after the try block, so it is last in every case.
    mainMenu.addItem(startItem);
    mainMenu.addItem(recordsItem);
    mainMenu.addItem(helpItem);
    mainMenu.addItem(aboutItem);

    try {
      // The digits are checked in order 0, 1, 2, 3 and the first one present wins, so "12" gives
      // mode 1. A value with none of them keeps 0. Without the property, a GameLinkEnabled value
      // containing true in any of the three casings gives mode 2.
      String modeProperty = Application.instance.getAppProperty("Operator-Mode");
      if(modeProperty != null) {
        if(modeProperty.indexOf("0") != -1) {
          operatorMode = 0;
        } else if(modeProperty.indexOf("1") != -1) {
          operatorMode = 1;
        } else if(modeProperty.indexOf("2") != -1) {
          operatorMode = 2;
        } else if(modeProperty.indexOf("3") != -1) {
          operatorMode = 3;
        }
      } else {
        String linkEnabled = Application.instance.getAppProperty("GameLinkEnabled");
        if(linkEnabled != null && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1 || linkEnabled.indexOf("true") != -1)) {
          operatorMode = 2;
        }
      }

      if(operatorMode != 0) {
        this.loadOperatorSettings();
        // Defaults the logo name to "gmg.png" when the property is absent.
        if((operatorLogo = this.readAppProperty("Operator-Logo")) == null) {
          operatorLogo = "gmg.png";
        }

        // Mode 3 loads the logo as the manager's background image. If it fails to load,
        // operatorLogo is cleared, which lets tryShowGetMoreGames show the message screen.
        if(operatorMode == 3) {
          Application.freeCaches();
          this.setImage("/" + operatorLogo);
          if(this.image == null) {
            operatorLogo = null;
          }
        }

        if(operatorMode == 1 || operatorMode == 2) {
          // Modes 1 and 2 need both a menu text and a URL; otherwise the mode reverts to 0 and no
          // item is added.
          if(operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0) {
            getMoreGamesItem.label = new Label(mainFont, operatorMenu);
            mainMenu.addItem(getMoreGamesItem);
          } else {
            System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
            operatorMode = 0;
          }
        }
      }
    } catch(Exception e) {
      System.out.println("Exception in setupGetMoreGames()");
    }

    mainMenu.addItem(quitItem);
    arcadeMenu.addItem(modeSelectItem);
    arcadeMenu.addItem(arcadeItem);
    recordsMenu.addItem(recordsMenuItem);
    // Only the arcade-mode entry, index 2, is offered here, so records are built for mode 2 from
    // this menu.
    recordsMenu.addItem(modeItems[2]);
    cheatMenu.addItem(optionsMenuItem);
    cheatMenu.addItem(unlockAllItem);
    cheatMenu.addItem(resetHiscoresItem);
    helpMenu.addItem(helpMenuItem);
    helpMenu.addItem(controlsItem);
  }

  /**
   * Modes 0, 1 and 2 map to their titles; any other value gives an empty string.
   */
  private static String modeTitle(int mode) {
    return mode == 0? "BIGGEST CATCH" : mode == 1? "BIGGEST FISH" : mode == 2? "ARCADE MODE" : "";
  }

  /**
   * Clears every records column, gives the columns a shared fixed line height, and refills one
   * line per stored record. It then lays them out and re-registers the row-3 columns with weights
   * chosen by mode. The rank column always holds "1" to "5", whatever the record count.
   */
  private static void buildRecords(int mode) {
    short lineHeight = smallFont.getHeight();
    recordsWeights.fixedLineHeight = lineHeight;
    recordsScores.fixedLineHeight = lineHeight;
    recordsNames.fixedLineHeight = lineHeight;
    recordsRanks.fixedLineHeight = lineHeight;
    recordsRanks.clearAll();
    recordsNames.clearAll();
    recordsScores.clearAll();
    recordsWeights.clearAll();
    recordsTitle.clearAll();
    recordsTitle.appendText(largeFont, modeTitle(mode));
    recordsTitle.onLayout();
    String names = "";
    String scores = "";
    String weights = "";

    for(int i = 0; i < GameApp.records.getCount(mode); ++i) {
      names = names + GameApp.records.getName(mode, i) + "\n";
      if(mode == 2) {
        int score = GameApp.records.getScore(mode, i);
        // arcade scores are shown rounded down to tens
        int rounded = score - score % 10;
        int thousands = rounded / 1000 % 1000;
        int millions = rounded / 1000000;
        String text;
        if(millions > 0) {
          text = millions + (thousands > 99 ? "." + thousands / 100 : "") + "M ";
        } else if(thousands > 100) {
          text = thousands + "K ";
        } else {
          int units = rounded % 1000;
          String formatted = thousands + millions > 0 ? Application.padNumber(units, 3, '0') : "" + units;
          if(thousands + millions > 0) {
            formatted = (millions > 0 ? Application.padNumber(thousands, 3, '0') : "" + thousands) + "," + formatted;
          }

          if(millions > 0) {
            formatted = millions + "," + formatted;
          }

          text = formatted;
        }

        scores = scores + text + "\n";
      } else {
        // weights are packed as pounds above the low four bits and ounces in them
        int weight = GameApp.records.getScore(mode, i);
        // A stored value of 37 (binary 10 0101) shows as "2 LBS 5 OZ".
        scores = scores + (weight >> 4) + " LBS " + (weight & 0xf) + " OZ\n";
      }
    }

    recordsRanks.appendText(smallFont, "1\n2\n3\n4\n5");
    recordsScores.appendText(smallFont, scores);
    recordsNames.appendText(smallFont, names);
    recordsWeights.appendText(smallFont, weights);
    recordsRanks.onLayout();
    recordsNames.onLayout();
    recordsScores.onLayout();
    recordsWeights.onLayout();
    // Mode 0 and the default case share rank and name weights but differ in the score weight; mode
    // 1 uses wider weights in all three columns.
    if(mode == 0) {
      recordsLayout.setChild(3, 0, recordsRanks, 1, 0);
      recordsLayout.setChild(3, 1, recordsNames, 3, 0);
      recordsLayout.setChild(3, 2, recordsScores, 4, 0);
    } else if(mode == 1) {
      recordsLayout.setChild(3, 0, recordsRanks, 3, 0);
      recordsLayout.setChild(3, 1, recordsNames, 5, 0);
      recordsLayout.setChild(3, 2, recordsScores, 9, 0);
    } else {
      recordsLayout.setChild(3, 0, recordsRanks, 1, 0);
      recordsLayout.setChild(3, 1, recordsNames, 3, 0);
      recordsLayout.setChild(3, 2, recordsScores, 3, 0);
    }

    recordsLayout.onLayout();
  }

  /**
   * Drops the current background and stops sound before loading the title image for the build.
   * flags 4 makes tick treat any key as a back request while a scene is current.
   */
  public final void showTitle() {
    Application.freeCaches();
    Application.resetTimer();
    super.image = null;
    Application.stopSound();
    if(brandedBuild) {
      this.setImage("/title.png");
    } else {
      this.setImage("/title-unbranded.png");
    }

    this.setBackgroundColor(-1);
    super.flags = 4;
  }

  /**
   * Called before play starts. It exits the current scene, releases the title frames and drops the
   * background image, and collects garbage before and after so the game can load its assets.
   */
  public final void releaseMenuImages() {
    Application.collectGarbage();
    if(currentScene != null) {
      currentScene.onExit();
    }

    titleImage.releaseAll();
    super.image = null;
    Application.collectGarbage();
    Application.collectGarbage();
  }

  public final void showMainMenu() {
    super.startScene(mainMenu);
    this.setBackgroundColor(0);
  }

  /**
   * Every non-game scene is placed in content row 2. MenuPanels get the layout flags, focus reset
   * to the first item, and SELECT (bit 2) plus BACK (bit 1) except on the main menu. Later checks
   * override earlier ones: panels, text layouts and the records table get BACK only. The dialog
   * gets SELECT, plus BACK when it has a no-event.
   */
  public final void onSceneChanged(Scene scene) {
    if(scene != GameApp.instance) {
      menuLayout.setChild(2, 0, scene, 1, 0);
      if(scene instanceof MenuPanel) {
        ((MenuPanel)scene).layoutFlags = this.menuLayoutFlags;
      }

      if(scene == recordsLayout || scene instanceof TextLayout || scene instanceof Panel) {
        menuLayout.rowWeights[0] = -1;
        menuLayout.rowWeights[1] = 0;
      } else {
        menuLayout.setChild(0, 0, logo, 1, 3);
        menuLayout.rowWeights[0] = -1;
        menuLayout.rowWeights[1] = 0;
      }

      menuLayout.onLayout();
    }

    if(scene instanceof MenuPanel) {
      MenuPanel panel = (MenuPanel)scene;
      // Setting the index to -1 first makes focusNext search from the start of the item list.
      panel.focusIndex = -1;
      panel.focusNext();
      if(panel == mainMenu) {
        super.flags = 2;
      } else {
        super.flags = 3;
      }
    }

    if(scene instanceof Panel || scene instanceof TextLayout) {
      super.flags = 1;
    }

    if(scene == aboutPanel || scene == controlsPanel || scene == recordsPanel) {
      super.flags = 1;
    }

    // The about text is rebuilt on each visit, with the version read from the MIDlet-Version
    // property.
    if(scene == aboutPanel) {
      Application.resetTimer();
      aboutPanel.layout.clearAll();
      aboutPanel.layout.appendText(largeFont, "\nABOUT\n\n");
      aboutPanel.layout.appendText(smallFont, "BassFishingMania3\nv " + Application.instance.getAppProperty("MIDlet-Version") + "\n\n\n");
      aboutPanel.layout.appendText(smallFont, "BassFishingMania3");
      aboutPanel.layout.appendText(smallFont, " developed and published by ");
      aboutPanel.layout.appendText(smallFont, " Harbor Interactive. Copyright \u00a9 2010 Harbor");
      aboutPanel.layout.appendText(smallFont, " Interactive. \u00a9 Technology is copyright");
      aboutPanel.layout.appendText(smallFont, " of Riverstone Technology Works 2010.");
      aboutPanel.layout.appendText(smallFont, " All rights reserved. Officially");
      aboutPanel.layout.appendText(smallFont, " endorsed  by Lakeside Angling Corp,");
      aboutPanel.layout.appendText(smallFont, " dba Lakeside Tour.All other trademarks");
      aboutPanel.layout.appendText(smallFont, " and copyrights are property of their");
      aboutPanel.layout.appendText(smallFont, " respective owners. All rights reserved\n\n");
      aboutPanel.layout.appendText(smallFont, "WWW.HARBOR-INTERACTIVE.EXAMPLE\nSUPPORT@HARBOR-INTERACTIVE.EXAMPLE\n\n");
      aboutPanel.layout.appendText(smallFont, "WWW.LAKESIDE-TOUR.EXAMPLE\n\n");
    }

    if(scene == controlsPanel) {
      Application.resetTimer();
      controlsPanel.layout.clearAll();
      controlsPanel.layout.appendText(largeFont, "CONTROLS\n\n");
      controlsPanel.layout.appendText(smallFont, "ROD CONTROLS\n\n Move rod left: LEFT or 4\n Move rod right: RIGHT or 6\nCast: DOWN or 8\nTug line left: LEFT or 4\n Tug line right: RIGHT or 6\nReel in: FIRE or 5\nStrike/Hook: DOWN or 8\nFIGHTING FISH\nMove rod: LEFT, RIGHT, DOWN or 4, 6, 8\n\n\n");
    }

    if(scene == dialog) {
      super.flags = 2 | (noEvent == -1? 0 : 1);
    }

    if(scene == recordsLayout) {
      super.flags = 1;
    }

    // Returning to the main menu reloads the background and re-initialises the menu and title
    // frames that releaseMenuImages freed, clears pendingMode and unhides the options item.
    if(scene == mainMenu) {
      Application.collectGarbage();
      instance.setImage("/menu-bg.png");
      menuImages.initAll();
      if(titleImage != null) {
        titleImage.initAll();
      }

      Application.collectGarbage();
      pendingMode = -1;
      optionsItem.hidden = false;
    }
  }

  /**
   * While a MenuPanel is current, selections are handled only when state is 1. Each branch matches
   * both the scene and the item, so only one action fires per selection.
   */
  public final void onSelect(Scene scene, MenuItem item) {
    if(state == 1 || !(currentScene instanceof MenuPanel)) {
      // In modes 1 and 2 with a prompt, a yes/no dialog raises event 25 to open the URL. Without a
      // prompt, event 25 is handled at once. Mode 3 shows the message screen with event 3.
      if(item == getMoreGamesItem) {
        if(operatorMode == 1 || operatorMode == 2) {
          if(operatorPrompt != null && operatorPrompt.length() != 0) {
            this.showDialog("", 25, 3, true);
            dialog.layout.clearAll();
            dialog.layout.appendText(mainFont, operatorPrompt);
            dialog.onLayout();
          } else {
            this.handleEvent(25);
          }
        } else if(operatorMode == 3) {
          this.showGetMoreGames(false);
        }
      }

      if(scene == mainMenu) {
        if(item == startItem) {
          modeSelectItem.hidden = false;
          arcadeItem.hidden = false;
          competitionItem.hidden = false;
          arcadeMenu.focusIndex = 0;
          arcadeMenu.onLayout();
          this.show(arcadeMenu, true);
        }

        if(item == helpItem) {
          this.show(controlsPanel, true);
        }

        if(item == optionsItem) {
          resetHiscoresItem.hidden = !ClipState.fullVersion;
          unlockAllItem.hidden = !ClipState.fullVersion;
          this.show(cheatMenu, true);
        }

        if(item == quitItem) {
          this.showDialog("Are you sure you want to quit?", 2, 3, false);
        }
      }

      // An unfinished game offers a dialog: yes raises event 6, which returns to the game; no
      // raises event 7, which restores savedMode 0 and starts a new game. Otherwise a fresh arcade
      // game starts with 300000 time left on a level from randomRange(0, 4).
      if(scene == arcadeMenu && item == arcadeItem) {
        pendingMode = 1;
        if(FishingGame.isNotGameOver()) {
          savedMode = 0;
          String modeName;
          switch(gameMode) {
          case 0:
            modeName = "your current Arcade Game";
            break;
          case 1:
            modeName = "$menu.mode.career.actual$";
            break;
          default:
            modeName = "";
          }

          this.showDialog("Do you wish to continue  " + modeName + "? ", 6, 7, true);
        } else {
          if(gameMode == 1) {
            gameMode = 0;
          }

          FishingGame.timeLeft = 300000;
          this.startGame(FishingScene.randomRange(0, 4));
        }
      }

      if(scene == recordsMenu) {
        for(int i = 0; i < 3; ++i) {
          if(item == modeItems[i]) {
            buildRecords(i);
            this.show(recordsLayout, true);
          }
        }
      }

      // Both cheat items only set or clear the unlock flag and confirm it in a dialog with no
      // events.
      if(scene == cheatMenu) {
        if(item == unlockAllItem) {
          scaryBassUnlocked = true;
          this.showDialog("SCARY BASS UNLOCKED", -1, -1, false);
        } else if(item == resetHiscoresItem) {
          scaryBassUnlocked = false;
          this.showDialog("SCARY BASS RE-LOCKED", -1, -1, false);
        }
      }
    }

  }

  /**
   * With no scene, it waits for a key on the title image; without an image, it goes straight to
   * the get-more-games screen or the main menu. With a scene and no transition running, it
   * advances the blink timer, turns keys into back requests when flag 4 is set, and scrolls
   * overflowing panels.
   */
  public final void tick() {
    if(currentScene == null) {
      if(super.image != null) {
        // The timer wraps by subtracting 1000 and keeps the remainder, so 980 plus a 40 frame
        // gives 20.
        if((blinkTimer += Application.frameTime) > 1000) {
          blinkTimer -= 1000;
        }

        if(ClipState.anyKeyPressed(1048575)) {
          this.image = null;
          this.setImage("/menu-bg.png");
          if(!this.tryShowGetMoreGames()) {
            this.showMainMenu();
          }

          ClipState.clearKeys();
          // Slides the logo in once the title screen is left.
          slideItem(logo, 20, 250, 500);
        }
      } else if(!this.tryShowGetMoreGames()) {
        this.showMainMenu();
      }

      super.tick();
    } else if(!transitioning) {
      if((blinkTimer += Application.frameTime) > 1000) {
        blinkTimer -= 1000;
      }

      if((super.flags & 4) != 0 && ClipState.anyKeyPressed(1048575)) {
        this.requestBack(true);
      }

      if(currentScene instanceof Panel) {
        Panel panel = (Panel)currentScene;
        // Scrolls only when the content is taller than the panel. The step is frame delta times a
        // fixed speed scaled by screen scale. Key 1 scrolls one way, key 8 the other, and the
        // scroller mirrors the negated offset.
        if(panel.layout.contentArea.height > panel.bounds.height) {
          int speed = FixedPoint.mul(8388608, ClipState.scale);
          int step = FixedPoint.mul(Application.frameDeltaFixed, speed);
          if(ClipState.isKeyHeld(1)) {
            panel.layout.scroll(step);
          } else if(ClipState.isKeyHeld(8)) {
            panel.layout.scroll(-step);
          }

          panel.scroller.setValue(-panel.layout.scrollY);
        }
      }

      super.tick();
    }

  }

  /**
   * The superclass handles each event first. Event 2 quits, events 4, 7 and 9 return to play
   * (restarting when the restored mode is 0), event 6 resumes the game scene unchanged, and event
   * 8 only frees menu images. Events 12 and 26 show the main menu, events 17 and 18 set sound then
   * show the get-more-games screen or the menu, event 19 resumes, and event 25 opens the operator
   * URL.
   */
  public final void handleEvent(int event) {
    super.handleEvent(event);
    switch(event) {
    case 2: Application.quit();
      return;
    case 4:
    case 7:
    case 9: FishingGame.fishing.mode = 10;
      gameMode = savedMode;
      instance.releaseMenuImages();
      if(gameMode == 0) {
        FishingGame.timeLeft = 300000;
        this.startGame(FishingScene.randomRange(0, 4));
        return;
      }
      break;
    case 5: return;
    case 6: Application.resetTimer();
      instance.releaseMenuImages();
      this.switchScene(GameApp.instance, null);
      return;
    case 8: instance.releaseMenuImages();
      break;
    case 12: this.showMainMenu();
      return;
    case 17: soundEnabled = true;
      Application.resetTimer();
      if(!this.tryShowGetMoreGames()) {
        this.showMainMenu();
        return;
      }

      break;
    case 18: soundEnabled = false;
      if(!this.tryShowGetMoreGames()) {
        this.showMainMenu();
        return;
      }

      break;
    case 19: GameApp.resumeGame();
      return;
    // If the URL fails to open, the message screen is shown when a message exists. On success,
    // mode 1 quits through event 2 and mode 2 stays in the menu. Any exception also quits.
    case 25: GameApp.pendingState = -1;

      try {
        System.out.println("Attempting to connect to: " + operatorUrl);
        if(!openUrl(operatorUrl)) {
          if(operatorMessage != null && operatorMessage.length() != 0) {
            System.out.println("Failed to connect, showing error message...");
            this.showGetMoreGames(false);
          }
        } else if(operatorMode == 1) {
          System.out.println("Connected OK, quitting...");
          this.handleEvent(2);
        }
      } catch(Exception e) {
        System.out.println("Exception reading app property: " + e);
        this.handleEvent(2);
      }

      return;
    case 26: this.showMainMenu();
      return;
    default:
      break;
    }
  }

  /**
   * Schedules item slide animations for states 0, 2 and 3, then delayed call 1 timed to when the
   * last animation ends. Items are staggered by 75 with a duration of 250, so four items start at
   * 0 to 225 and the call fires at 475.
   */
  public final int changeState(int nextState) {
    super.changeState(nextState);
    switch(nextState) {
    case 0:
      if(currentScene instanceof MenuPanel) {
        MenuPanel panel = (MenuPanel)currentScene;
        panel.onLayout();

        int i;
        for(i = 0; i < panel.items.size(); ++i) {
          MenuItem item = (MenuItem)panel.items.elementAt(i);
          if(panel == mainMenu) {
            slideItem(item, 18, i * 75, 250);
          } else {
            slideItem(item, 17, i * 75, 250);
          }
        }

        // Uses the loop counter, which equals the item count. An empty panel gives (0 - 1) * 75 +
        // 250 = 175.
        addDelayedCall(1, (i - 1) * 75 + 250);
        break;
      }

      if(!(currentScene instanceof Panel) && !(currentScene instanceof TextLayout)) {
        addDelayedCall(1, 0);
        break;
      }

      slideItem(currentScene, 24, 0, 500);
      addDelayedCall(1, 500);
      break;
    case 2:
      if(currentScene instanceof MenuPanel) {
        MenuPanel panel = (MenuPanel)currentScene;
        panel.onLayout();
        // Items nearer the focus start later. With 5 items and focus 1, spread is 4: item 0 starts
        // at 225 and item 4 at 75, and the call fires at 550. The focused item does not move.
        int spread = FixedPoint.max(panel.focusIndex, panel.items.size() - panel.focusIndex);

        for(int i = 0; i < panel.items.size(); ++i) {
          MenuItem item = (MenuItem)panel.items.elementAt(i);
          if(panel.focusIndex != i) {
            slideItem(item, 34, (spread - Math.abs(panel.focusIndex - i)) * 75, 250);
          }
        }

        addDelayedCall(1, spread * 75 + 250);
        break;
      }

      addDelayedCall(1, 0);
      break;
    case 3:
      if(currentScene instanceof MenuPanel) {
        MenuPanel panel = (MenuPanel)currentScene;
        panel.onLayout();

        int i;
        for(i = 0; i < panel.items.size(); ++i) {
          MenuItem item = (MenuItem)panel.items.elementAt(i);
          // Delays run in reverse, so the last item leaves first.
          slideItem(item, 33, (panel.items.size() - i - 1) * 75, 250);
        }

        addDelayedCall(1, (i - 1) * 75 + 250);
        break;
      }

      if(!(currentScene instanceof Panel) && !(currentScene instanceof TextLayout)) {
        addDelayedCall(1, 0);
        break;
      }

      slideItem(currentScene, 40, 0, 500);
      addDelayedCall(1, 500);
      break;
    default:
      break;
    }

    return 0;
  }

  /**
   * During a transition, it draws the saved image region and shifts by the slide offset, and the
   * offset is undone at the end. It paints the title with a blinking prompt, the menu frame with
   * background, bars, layout, soft keys and scroll hint, or the game scene alone. The cheats
   * banner goes on top.
   */
  public final void paint(Graphics g) {
    if(transitioning) {
      g.translate(transitionPainter.bounds.posX, transitionPainter.bounds.posY);

      try {
        g.drawRegion(transitionImage, menuRect.posX, menuRect.posY, menuRect.width, menuRect.height, Sprite.TRANS_NONE, menuRect.posX, menuRect.posY, Graphics.TOP | Graphics.LEFT);
      } catch(Exception e) {
      }

      g.translate(slideX, slideY);
    }

    if(currentScene == null) {
      super.paint(g);
      if(blinkTimer > 500) {
        short lineHeight = mainFont.getHeight();
        String prompt = "PRESS ANY KEY";
        short promptWidth = mainFont.stringWidth(prompt);
        mainFont.drawString(g, prompt, (ClipState.screenWidth - promptWidth) / 2, ClipState.screenHeight - lineHeight, ClipState.screenRect);
      }
    } else if(currentScene != GameApp.instance && barIcon != null) {
      if(super.image != null) {
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        if(IconFont.clipDirty) {
          // When the clip is marked dirty, it is widened to twice the screen size before the
          // gradient is drawn.
          g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
          IconFont.clipDirty = false;
        }

        // vertical gradient background
        for(int y = 0; y < ClipState.screenHeight; ++y) {
          // The 16.16 ratio is y over height, so the row at half height blends the two colours
          // half and half.
          int ratio = FixedPoint.div(y << 16, ClipState.screenHeight << 16);
          g.setColor(ColorUtil.blend(ratio, 666411, 438924));
          g.fillRect(0, y, ClipState.screenWidth, 1);
        }
      }

      // The final clause means only MenuPanel scenes reach paintMenuItems.
      if((currentScene != null && currentScene instanceof MenuPanel || currentScene == aboutPanel || currentScene == controlsPanel || currentScene == recordsLayout || currentScene == recordsPanel || currentScene == textPanel) && currentScene instanceof MenuPanel) {
        this.paintMenuItems(g, (MenuPanel)currentScene);
      }

      menuLayout.paint(g);
      int stickFrame = -1;
      short buttonY = this.softKeyRow.bounds.posY;
      if(currentScene != null && currentScene instanceof Panel) {
        Panel panel = (Panel)currentScene;
        if(panel.layout.contentArea.height > panel.bounds.height) {
          // Frame 3 of the stick is shown as a scroll hint when panel content overflows.
          stickFrame = 3;
        }
      }

      // A dialog with no no-event shows only OK; otherwise it shows YES and NO. Other scenes show
      // BACK and SELECT according to flag bits 1 and 2.
      if(currentScene == dialog) {
        if(noEvent == -1) {
          drawButton(g, 0, "OK", buttonY, margin, 0, 0);
        } else {
          drawButton(g, 0, "YES", buttonY, margin, 0, 0);
          drawButton(g, 1, "NO", buttonY, margin, 0, 1);
        }
      } else {
        if((this.flags & 1) != 0) {
          drawButton(g, 1, "BACK", buttonY, margin, 0, 2);
        }

        if((this.flags & 2) != 0) {
          drawButton(g, 0, "SELECT", buttonY, margin, 0, 0);
        }
      }

      if(stickFrame != -1 && stickIcon != null) {
        // The stick is centred vertically in the space below the button row, but never placed so
        // its frame runs past the screen bottom.
        int stickY = FixedPoint.min(buttonY + (ClipState.screenHeight - buttonY - stickIcon.frameHeight(stickFrame)) / 2, ClipState.screenHeight - stickIcon.frameHeight(stickFrame));
        stickIcon.drawFrame(g, stickFrame, (ClipState.screenWidth - stickIcon.frameWidth(stickFrame)) / 2, stickY);
      }
    } else if(currentScene == GameApp.instance) {
      currentScene.paint(g);
    }

    if(transitioning) {
      g.translate(-slideX, -slideY);
      g.translate(-transitionPainter.bounds.posX, -transitionPainter.bounds.posY);
    }

    if(cheatsTimer > 0) {
      g.setColor(0);
      g.fillRect(0, ClipState.screenHeight / 2 + 6, ClipState.screenWidth, 14);
      mainFont.drawString(g, "CHEATS ENABLED", 2, ClipState.screenHeight / 2 + 6, ClipState.screenRect);
      --cheatsTimer;
    }

  }

  /**
   * Draws a bar centred behind each visible item, alternating frames 1 and 0 by index unless the
   * bar style is 1. It then draws white lines along the top and bottom edges of the focused item.
   * focusIndex must be a valid item index.
   */
  public final void paintMenuItems(Graphics g, MenuPanel panel) {
    Vector items = panel.items;
    for(int i = 0; i < items.size(); ++i) {
      MenuItem item = (MenuItem)items.elementAt(i);
      if(!item.hidden && item.visible) {
        int frame;
        if(barIcon.style != 1 && (i & 1) == 0) {
          frame = 1;
        } else {
          frame = 0;
        }

        barIcon.drawFrame(g, frame, item.bounds.posX + item.bounds.width / 2 - barIcon.frameWidth(frame) / 2, item.bounds.posY + item.bounds.height / 2 - barIcon.frameHeight(frame) / 2);
      }
    }

    Widget focused = (Widget)panel.items.elementAt(panel.focusIndex);
    short height = focused.bounds.height;
    short width = focused.bounds.width;
    short left = focused.bounds.posX;
    int top = focused.bounds.posY;
    g.setColor(16777215);
    g.drawLine(left, top, left + width, top);
    g.drawLine(left, top + height, left + width, top + height);
  }

  /**
   * Writes the unlock flag first, then savedFlag.
   */
  public static void saveState(DataOutputStream out) {
    try {
      out.writeBoolean(scaryBassUnlocked);
      out.writeBoolean(savedFlag);
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Reads the unlock flag from the first boolean written by saveState.
   */
  public static void loadState(DataInputStream in) {
    try {
      scaryBassUnlocked = in.readBoolean();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  static {
    // Static initialisers run in text order, so recordsMenu already exists when recordsItem is
    // built from it.
    recordsLayout = new TableLayout(5);
    recordsTitle = new TextLayout();
    recordsRanks = new TextLayout();
    recordsNames = new TextLayout();
    recordsScores = new TextLayout();
    recordsWeights = new TextLayout();
    controlsPanel = new Panel();
    recordsPanel = new Panel();
    aboutPanel = new Panel();
    textPanel = new TextLayout();
    startItem = new MenuItem(true);
    optionsItem = new MenuItem(true);
    helpItem = new MenuItem(true);
    quitItem = new MenuItem(true);
    modeSelectItem = new MenuItem(false);
    arcadeItem = new MenuItem(true);
    competitionItem = new MenuItem(true);
    recordsItem = new MenuItem(recordsMenu);
    recordsMenuItem = new MenuItem(false);
    // Three slots, one per mode, filled by buildMenus.
    modeItems = new MenuItem[3];
    optionsMenuItem = new MenuItem(false);
    resetHiscoresItem = new MenuItem(true);
    unlockAllItem = new MenuItem(true);
    helpMenuItem = new MenuItem(false);
    controlsItem = new MenuItem(controlsPanel);
    aboutItem = new MenuItem(aboutPanel);
    unusedFlag = false;
    // Four slots, filled from the confetti frame sets in buildMenus.
    confettiImages = new IconFont[4];
    blinkTimer = 0;
    cheatsTimer = 0;
  }
}
