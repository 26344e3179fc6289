/*
 * Checks the in-round pause menu through the emulated phone: it stops the clock, resume goes on,
 * the quit box either plays on or saves and leaves, and a saved round can be continued or replaced
 * by a new one from the arcade menu.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.RoundTest.GAME;
import static com.dorbeno.j2me.game.RoundTest.mode;
import static com.dorbeno.j2me.game.RoundTest.waitMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
  private static Object game(Phone phone) throws Exception { return phone.get("com.dorbeno.j2me.game.GameApp", "instance"); }

  private static int menuState(Phone phone) throws Exception { return (Integer) phone.get(GAME, "menuState"); }

  private static int timeLeft(Phone phone) throws Exception { return (Integer) phone.get(GAME, "timeLeft"); }

  /** The pause menu, then MAIN MENU: the quit box. */
  private static void askToQuit(Phone phone) throws Exception
  {
    // SOFT_RIGHT opens the pause menu on item 1; DOWN passes the hidden item 2 to item 3, and FIRE
    // there asks whether to quit.
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertTrue((Boolean) Phone.get(game(phone), "confirmingQuit"));
  }

  @Test
  public void thePauseMenuStopsTheClockAndResumeGoesOn() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(1, menuState(phone));
      Object menu = phone.get(GAME, "pauseMenu");
      assertEquals(menu, phone.get(GAME, "activeMenu"));
      assertEquals("PAUSE MENU", Phone.text(Phone.get(phone.get(GAME, "pauseTitle"), "label")));
      assertTrue((Boolean) Phone.get(phone.get(GAME, "cheatItem"), "hidden"));
      assertEquals(1, Phone.get(menu, "focusIndex"));
      int stopped = timeLeft(phone);
      // The clock must not move while the menu is open.
      Phone.pause(400);
      assertEquals(stopped, timeLeft(phone));
      // the hidden cheat item is passed
      phone.press(Phone.DOWN);
      assertEquals(3, Phone.get(menu, "focusIndex"));
      phone.press(Phone.UP);
      assertEquals(1, Phone.get(menu, "focusIndex"));
      phone.press(Phone.FIRE);
      assertEquals(0, menuState(phone));
      // Mode 5 is play after the cast, the state the round was in when paused.
      assertEquals(5, mode(phone));
      Phone.pause(300);
      assertTrue(timeLeft(phone) < stopped);
    }
  }

  @Test
  public void theQuitBoxNoPlaysOnAndYesSavesAndLeaves() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      askToQuit(phone);
      assertEquals("Are you sure you want to quit?", Phone.text(phone.get(GAME, "quitPanel")));
      // SOFT_RIGHT answers no: the menu closes and play resumes.
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, menuState(phone));
      assertEquals(5, mode(phone));

      askToQuit(phone);
      phone.go("mainMenu", Phone.SOFT_LEFT);
      // Answering yes writes the round to the record store, which holds one record afterwards.
      Object store = phone.call("javax.microedition.rms.RecordStore", "openRecordStore", "BassFishingMania3", false);
      assertEquals(1, Phone.call(store, "getNumRecords"));
    }
  }

  @Test
  public void continuingBringsTheRoundBackAndNoStartsANewOne() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      phone.paused(() -> { phone.set(GAME, "score", 320); return null; });
      askToQuit(phone);
      phone.go("mainMenu", Phone.SOFT_LEFT);
      int left = timeLeft(phone);
      // The first fish's position is copied so the restored round can be compared with it.
      int[] fish = ((int[][]) Phone.get(RoundTest.fishing(phone), "position"))[0].clone();

      phone.go("arcadeMenu", Phone.FIRE);
      phone.go("dialog", Phone.FIRE);
      assertEquals("Do you wish to continue your current Arcade Game?",
        Phone.text(Phone.get(phone.get("unnamed.SceneManager", "dialog"), "layout")));
      // SOFT_LEFT in the continue dialog answers yes and the saved round becomes current again.
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("the round", 3000, () -> phone.get("unnamed.SceneManager", "currentScene") == game(phone));
      assertEquals(5, mode(phone));
      assertEquals(320, phone.get(GAME, "score"));
      assertTrue(Math.abs(left - timeLeft(phone)) < 500);
      // Small drift is allowed: under half a second of clock, and under 5 << 16 = 327680 raw units
      // of fish position.
      assertTrue(Math.abs(fish[0] - ((int[][]) Phone.get(RoundTest.fishing(phone), "position"))[0][0]) < 5 << 16);

      askToQuit(phone);
      phone.go("mainMenu", Phone.SOFT_LEFT);
      phone.go("arcadeMenu", Phone.FIRE);
      phone.go("dialog", Phone.FIRE);
      // SOFT_RIGHT answers no, starting a new round in mode 0 with a full clock of 300000 and no
      // score.
      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("a new round", 3000, () -> phone.get("unnamed.SceneManager", "currentScene") == game(phone));
      waitMode(phone, 0);
      assertEquals(300000, timeLeft(phone));
      assertEquals(0, phone.get(GAME, "score"));
    }
  }
}
