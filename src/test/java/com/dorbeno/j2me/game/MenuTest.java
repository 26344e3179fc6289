/*
 * Walks the main menu through the emulated phone: focus moves and wraps, the unselectable arcade
 * title is passed, help scrolls with its bar, about shows the JAD's version, records show the
 * arcade table, and quit asks before ending.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
  private static final String MENU = "com.dorbeno.j2me.game.MainMenu";

  private static Phone atMainMenu() throws Exception
  {
    Phone phone = new Phone();
    phone.screen();
    // FIRE leaves the first screen; go waits until the main menu is current and takes keys.
    phone.go("mainMenu", Phone.FIRE);
    return phone;
  }

  private static int focus(Phone phone, String menu) throws Exception
  {
    return (Integer) Phone.get(phone.get(MENU, menu), "focusIndex");
  }

  @Test
  public void upAndDownMoveTheFocusAndWrap() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      assertEquals(0, focus(phone, "mainMenu"));
      phone.press(Phone.DOWN);
      phone.press(Phone.DOWN);
      assertEquals(2, focus(phone, "mainMenu"));
      phone.press(Phone.UP);
      phone.press(Phone.UP);
      phone.press(Phone.UP);
      // Five items, so UP from 0 wraps to the last: 2, 1, 0, 4.
      assertEquals(4, focus(phone, "mainMenu"));
      // the items rest where the slide left them: centred
      Object quit = phone.get(MENU, "quitItem");
      Object bounds = Phone.get(quit, "bounds");
      int x = ((Short) Phone.get(bounds, "posX")) + ((Short) Phone.get(bounds, "width")) / 2;
      // The screen is 240 wide, so a centred item has its middle at 120, within one pixel for
      // rounding.
      assertEquals(120, x, 1);
      // the focus lines are white
      int lineY = (Short) Phone.get(bounds, "posY");
      assertEquals(0xFFFFFF, phone.screen().getRGB(x, lineY) & 0xFFFFFF);
    }
  }

  @Test
  public void theUnselectableTitleIsPassed() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      phone.go("arcadeMenu", Phone.SOFT_LEFT);
      // Item 0 of the arcade menu is a title that cannot take focus, so focus starts on 1 and UP
      // cannot reach it.
      assertEquals(1, focus(phone, "arcadeMenu"));
      phone.press(Phone.UP);
      assertEquals(1, focus(phone, "arcadeMenu"));
      phone.go("mainMenu", Phone.SOFT_RIGHT);
    }
  }

  @Test
  public void helpScrollsAndGoesBack() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      // HELP is the third item, two DOWN presses from START.
      phone.go("controlsPanel", Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Object panel = phone.get(MENU, "controlsPanel");
      Object layout = Phone.get(panel, "layout");
      assertTrue(Phone.text(layout).startsWith("CONTROLS ROD CONTROLS Move rod left: LEFT or 4"));
      assertEquals(0, Phone.get(layout, "scrollY"));
      phone.hold(Phone.DOWN, 400);
      int scrolled = (Integer) Phone.get(layout, "scrollY");
      assertTrue("scrolled " + scrolled, scrolled < 0);
      // Scrolling moves the text up by a negative scrollY, and the scroll bar's value follows as
      // its opposite.
      assertEquals(-scrolled, Phone.get(Phone.get(panel, "scroller"), "value"));
      phone.go("mainMenu", Phone.SOFT_RIGHT);
    }
  }

  @Test
  public void aboutShowsTheVersionOfTheJad() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      // ABOUT is reached by wrapping: UP goes to QUIT, then to ABOUT.
      phone.go("aboutPanel", Phone.UP, Phone.UP, Phone.FIRE);
      String about = Phone.text(Phone.get(phone.get(MENU, "aboutPanel"), "layout"));
      assertTrue(about, about.startsWith("ABOUT BassFishingMania3 v 1.0.0 BassFishingMania3 developed and published by"));
      phone.go("mainMenu", Phone.SOFT_RIGHT);
    }
  }

  @Test
  public void recordsShowTheArcadeTableAndGoBackStepByStep() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      Object records = phone.get("com.dorbeno.j2me.game.GameApp", "records");
      // Puts a score of 45673 into table 2; it is expected at the top shown as 45,670, above four
      // names and scores already in the table.
      Phone.call(records, "addEntry", 2, 45673, "PLAYER");
      phone.go("recordsMenu", Phone.DOWN, Phone.FIRE);
      assertEquals("RECORDS", Phone.text(Phone.get(phone.get(MENU, "recordsMenuItem"), "label")));
      phone.go("recordsLayout", Phone.FIRE);
      assertEquals("ARCADE MODE", Phone.text(phone.get(MENU, "recordsTitle")));
      assertEquals("1 2 3 4 5", Phone.text(phone.get(MENU, "recordsRanks")));
      assertEquals("PLAYER ANGLER CASTER REELER SKIPPER", Phone.text(phone.get(MENU, "recordsNames")));
      assertEquals("45,670 500 400 300 200", Phone.text(phone.get(MENU, "recordsScores")));
      phone.go("recordsMenu", Phone.SOFT_RIGHT);
      phone.go("mainMenu", Phone.SOFT_RIGHT);
    }
  }

  @Test
  public void quitAsksAndYesEndsTheMidlet() throws Exception
  {
    try (Phone phone = atMainMenu())
    {
      // One UP from START wraps to QUIT.
      phone.go("dialog", Phone.UP, Phone.FIRE);
      assertEquals("Are you sure you want to quit?",
        Phone.text(Phone.get(phone.get("unnamed.SceneManager", "dialog"), "layout")));
      // SOFT_RIGHT answers no and returns to the menu; SOFT_LEFT below answers yes and ends the
      // MIDlet.
      phone.go("mainMenu", Phone.SOFT_RIGHT);
      assertFalse(phone.ended());

      phone.go("dialog", Phone.UP, Phone.FIRE);
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("the end", 3000, phone::ended);
    }
  }
}
