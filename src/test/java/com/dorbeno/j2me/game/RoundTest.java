/*
 * Drives a round of the fishing game through the Phone harness, reading and changing game state by
 * class and field name. The helpers build on each other in order: startRound reaches mode 0, cast
 * goes through modes 11 and 1 to 5 and stops idle bites, bite forces fish 0 onto the lure, and
 * hook strikes into mode 6. The three tests check a new round's setup, when the clock runs, and a
 * full cast. SavedDataTest reuses waitMode and text.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest
{
  static final String GAME = "com.dorbeno.j2me.game.FishingGame";

  /** START, then ARCADE: the ready screen of a new round. */
  static Phone startRound() throws Exception { return startRound(new Phone()); }

  /**
   * Taking a Phone lets a caller start the round on one it built itself, such as a phone with its
   * own record store. It waits up to 3 s for the scene manager's current scene to become the
   * GameApp instance, then for mode 0.
   */
  static Phone startRound(Phone phone) throws Exception
  {
    phone.screen();
    phone.go("mainMenu", Phone.FIRE);
    phone.go("arcadeMenu", Phone.FIRE);
    phone.press(Phone.FIRE);
    Object game = phone.get("com.dorbeno.j2me.game.GameApp", "instance");
    phone.waitFor("the round", 3000, () -> phone.get("unnamed.SceneManager", "currentScene") == game);
    waitMode(phone, 0);
    return phone;
  }

  static Object fishing(Phone phone) throws Exception { return phone.get(GAME, "fishing"); }

  /**
   * The mode is read afresh on each call, so the wait loops below see it change.
   */
  static int mode(Phone phone) throws Exception { return (Integer) Phone.get(fishing(phone), "mode"); }

  static void waitMode(Phone phone, int mode) throws Exception
  {
    // Both the mode and FishingScene's transitionPhase must match; the mode alone could match
    // while a transition is still running.
    phone.waitFor("mode " + mode, 8000, () -> mode(phone) == mode
      && (Integer) phone.get("com.dorbeno.j2me.game.FishingScene", "transitionPhase") == 0);
  }

  /**
   * The swing test fetches rodPose before holding RIGHT and checks it afterwards, so it relies on
   * getting the game's own array rather than a copy.
   */
  static int[] lure(Phone phone) throws Exception { return (int[]) phone.get(GAME, "lurePose"); }

  static String text(Phone phone) throws Exception { return Phone.text(phone.get(GAME, "textPanel")); }

  /** From the ready screen: aim, cast a short way and wait for the lure to land. */
  static void cast(Phone phone) throws Exception
  {
    // FIRE leads to mode 11 and a second FIRE to mode 1. A 150 ms hold of DOWN then gives a short
    // cast, which ends in mode 5 once the lure lands.
    phone.press(Phone.FIRE);
    waitMode(phone, 11);
    phone.press(Phone.FIRE);
    waitMode(phone, 1);
    phone.hold(Phone.DOWN, 150);
    waitMode(phone, 5);
    // no fish bites unless a test asks it to
    phone.paused(() -> { java.util.Arrays.fill((int[]) Phone.get(fishing(phone), "idleTimer"), 3600000); return null; });
  }

  /** Puts fish 0 just behind the lure, swimming at it: it bites. */
  static void bite(Phone phone) throws Exception
  {
    Object fishing = fishing(phone);
    // All changes run inside paused, so the game never sees fish 0 half moved. Any fish already
    // active is released first, so that fish 0 can become the active one.
    phone.paused(() -> {
      Phone.call(fishing, "releaseFish", Phone.get(fishing, "activeFish"));
      // Fish 0 starts 98304 units below the lure on the first coordinate, with positive velocity
      // along that coordinate, so it swims straight at the lure.
      int[] lure = lure(phone);
      ((int[][]) Phone.get(fishing, "position"))[0] = new int[] {lure[0] - 98304, lure[1], 0};
      ((int[][]) Phone.get(fishing, "velocity"))[0] = new int[] {65536, 0, 0};
      ((int[]) Phone.get(fishing, "angle"))[0] = 0;
      ((int[]) Phone.get(fishing, "fishState"))[0] = 0;
      ((int[]) Phone.get(fishing, "idleTimer"))[0] = 0;
      return null;
    });
    phone.waitFor("a bite", 3000, () -> (Integer) Phone.get(fishing, "activeFish") == 0);
  }

  static boolean hooked(Phone phone) throws Exception { return (Boolean) Phone.call(fishing(phone), "isFishHooked"); }

  /** Bites and strikes at the splash: the fight is on. */
  static void hook(Phone phone) throws Exception
  {
    bite(phone);
    // The bite alone does not hook the fish. DOWN counts as a strike only after isFishHooked turns
    // true, which can take up to 15 s.
    phone.waitFor("the splash", 15000, () -> hooked(phone));
    phone.press(Phone.DOWN);
    waitMode(phone, 6);
  }

  static boolean effectShown(Phone phone, int kind) throws Exception
  {
    // A slot counts only while its fxLife is non-zero, so effects that have ended are ignored even
    // if their kind still matches.
    Object effects = phone.get(GAME, "effects");
    int[] kinds = (int[]) Phone.get(effects, "fxKind");
    int[] lives = (int[]) Phone.get(effects, "fxLife");
    for (int i = 0; i < kinds.length; ++i)
    {
      if (lives[i] != 0 && kinds[i] == kind) { return true; }
    }
    return false;
  }

  @Test
  public void aRoundStartsReadyWithFiveMinutesAndItsLevel() throws Exception
  {
    try (Phone phone = startRound())
    {
      int level = (Integer) phone.get(GAME, "levelIndex");
      assertTrue(level >= 0 && level <= 4);
      assertEquals(300000, phone.get(GAME, "timeLeft"));
      short[][] fishData = (short[][]) phone.get(GAME, "fishData");
      // The counts are indexed by each fish's type, so a type of 6 or more would throw here rather
      // than fail an assertion.
      int[] perType = new int[6];
      Object fishing = fishing(phone);
      int count = (Integer) Phone.get(fishing, "fishCount");
      for (int i = 0; i < count; ++i) { perType[((int[]) Phone.get(fishing, "fishType"))[i]]++; }
      for (int type = 0; type < 4; ++type) { assertEquals(fishData[type][level], perType[type]); }
      // the Scary Bass class falls back to the one below while it is locked
      assertEquals(fishData[4][level] + fishData[5][level], perType[4]);
      assertEquals(0, perType[5]);
      short[][] equipment = (short[][]) phone.get(GAME, "equipmentData");
      int[] choice = (int[]) phone.get(GAME, "equipChoice");
      for (int i = 0; i < 4; ++i) { assertEquals(equipment[i][level], choice[i]); }
      // A phone with no saved store starts with both high scores at 0.
      assertEquals("HIGH SCORES ALL TIME: 0 DAILY: 0", text(phone));

      phone.press(Phone.FIRE);
      waitMode(phone, 11);
      // The 300000 start value shows here as 5:00, so timeLeft counts milliseconds.
      assertTrue(text(phone), text(phone).endsWith("Time Left: 5:00"));
      phone.press(Phone.FIRE);
      waitMode(phone, 1);
    }
  }

  @Test
  public void theClockRunsOnlyWhileFishing() throws Exception
  {
    try (Phone phone = startRound())
    {
      Phone.pause(300);
      assertEquals(300000, phone.get(GAME, "timeLeft"));
      phone.press(Phone.FIRE);
      waitMode(phone, 11);
      Phone.pause(300);
      assertEquals(300000, phone.get(GAME, "timeLeft"));
      phone.press(Phone.FIRE);
      waitMode(phone, 1);
      // After 500 ms of fishing, the clock must have dropped by more than 300 ms and less than
      // 1500 ms, which allows for timing jitter.
      Phone.pause(500);
      int left = (Integer) phone.get(GAME, "timeLeft");
      assertTrue("left " + left, left < 300000 - 300 && left > 300000 - 1500);
    }
  }

  @Test
  public void swayHoldDownAndReleaseCastsTheLure() throws Exception
  {
    try (Phone phone = startRound())
    {
      phone.press(Phone.FIRE);
      waitMode(phone, 11);
      phone.press(Phone.FIRE);
      waitMode(phone, 1);
      int[] rod = (int[]) phone.get(GAME, "rodPose");
      phone.hold(Phone.RIGHT, 300);
      // Holding RIGHT for 300 ms must swing the rod to a positive first pose value.
      assertTrue(rod[0] > 0);
      phone.keyDown(Phone.DOWN);
      Phone.pause(400);
      assertTrue((Boolean) Phone.get(phone.get("com.dorbeno.j2me.game.GameApp", "instance"), "chargingCast"));
      int power = (Integer) Phone.get(phone.get("com.dorbeno.j2me.game.GameApp", "instance"), "castPower");
      // After 400 ms of holding DOWN, the power must lie strictly between 13000 and 65536.
      assertTrue("power " + power, power > 13000 && power < 65536);
      phone.keyUp(Phone.DOWN);
      phone.waitFor("the flight", 2000, () -> mode(phone) == 4);
      waitMode(phone, 5);
      // Once the lure lands, effect kind 0 must be showing, the lure's third coordinate must be 0
      // and its second must be positive.
      assertTrue(effectShown(phone, 0));
      int[] lure = lure(phone);
      assertEquals(0, lure[2]);
      assertTrue(lure[1] > 0);
    }
  }
}
