/*
 * Drives a round to its end and checks the screens after time runs out: the weight and score
 * summary, the high-score table and the menu, the failure below the level target, and the arcade
 * win when every fish is caught.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.RoundTest.GAME;
import static com.dorbeno.j2me.game.RoundTest.fishing;
import static com.dorbeno.j2me.game.RoundTest.text;
import static com.dorbeno.j2me.game.RoundTest.waitMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest
{
  /** A round with the catch already made, its clock at the end. */
  static Phone roundThatEnds(Phone phone, int weight) throws Exception
  {
    RoundTest.startRound(phone);
    RoundTest.cast(phone);
    // Written while the game is paused so no frame runs between the writes; a clock of 1 ends the
    // round at the next frame, and the score is ten per unit of weight as after a real catch.
    phone.paused(() -> {
      phone.set(GAME, "catchCount", 1);
      phone.set(GAME, "totalWeight", weight);
      phone.set(GAME, "score", weight * 10);
      phone.set(GAME, "timeLeft", 1);
      return null;
    });
    waitMode(phone, 10);
    return phone;
  }

  @Test
  public void timeUpThenTheWeightThenTheTableWithThePlayerThenTheMenu() throws Exception
  {
    try (Phone phone = roundThatEnds(new Phone(), 600))
    {
      assertEquals("TIME UP!", text(phone));
      assertEquals(6000, phone.get("com.dorbeno.j2me.game.GameApp", "allTimeScore"));
      phone.press(Phone.FIRE);
      // A weight of 600 reads as 600 / 16 = 37 LBS and 600 % 16 = 8 OZ.
      assertEquals("WELL DONE TOTAL WEIGHT: 37 LBS 8 OZ SCORE: 6000!", text(phone));
      phone.press(Phone.FIRE);
      assertEquals("HIGH SCORES", text(phone));
      Object records = phone.get("com.dorbeno.j2me.game.GameApp", "records");
      int level = (Integer) phone.get(GAME, "levelIndex");
      assertEquals("PLAYER", Phone.call(records, "getName", 2, 0));
      // The new entry is expected in table 2 at rank 0, its score raised by the level index plus
      // one.
      assertEquals(6000 + level + 1, Phone.call(records, "getScore", 2, 0));
      Object[] panels = (Object[]) phone.get(GAME, "scorePanels");
      assertTrue(Phone.text(panels[0]).startsWith("> PLAYER < ANGLER"));
      assertTrue(Phone.text(panels[1]).startsWith("6000 500"));
      phone.go("mainMenu", Phone.FIRE);
      assertFalse((Boolean) phone.call(GAME, "isNotGameOver"));
    }
  }

  @Test
  public void timeUpUnderTheLevelTargetIsFailure() throws Exception
  {
    try (Phone phone = roundThatEnds(new Phone(), 100))
    {
      short[] targets = (short[]) phone.get(GAME, "targetPounds");
      int target = targets[(Integer) phone.get(GAME, "levelIndex")];
      assertEquals("FAILURE! You failed to catch " + target + " lbs of fish in the time limit", text(phone));
      assertEquals(0, phone.get("com.dorbeno.j2me.game.GameApp", "allTimeScore"));
    }
  }

  @Test
  public void everyFishCaughtIsWellDone() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      int fish = (Integer) Phone.get(fishing(phone), "fishCount");
      phone.paused(() -> { phone.set(GAME, "catchCount", fish); phone.set(GAME, "score", 640); return null; });
      waitMode(phone, 10);
      // Catching as many fish as there are ends the round with no clock set.
      assertEquals("WELL DONE You completed Arcade Mode with a score of 640", text(phone));
    }
  }
}
