/*
 * Plays the fight with a fish through the emulated phone: moving and reeling the lure, striking
 * too soon or too late, answering the fish's struggles until it is landed, losing it to line
 * tension or to its strength, and the tension ratio.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.RoundTest.GAME;
import static com.dorbeno.j2me.game.RoundTest.fishing;
import static com.dorbeno.j2me.game.RoundTest.lure;
import static com.dorbeno.j2me.game.RoundTest.mode;
import static com.dorbeno.j2me.game.RoundTest.text;
import static com.dorbeno.j2me.game.RoundTest.waitMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest
{
  /**
   * The key that answers each struggle, indexed by struggleType: 0 wants DOWN, 1 RIGHT, 2 LEFT.
   */
  private static final int[] ANSWER = {Phone.DOWN, Phone.RIGHT, Phone.LEFT};

  private static int strength(Phone phone) throws Exception
  {
    return (Integer) Phone.call(fishing(phone), "getFishStrength");
  }

  @Test
  public void fireReelsInAndLeftTugsWithARipple() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      int[] lure = lure(phone);
      int x = lure[0];
      phone.press(Phone.LEFT);
      assertTrue(lure[0] < x);
      assertTrue(RoundTest.effectShown(phone, 1));
      int y = lure[1];
      phone.hold(Phone.FIRE, 300);
      assertTrue(lure[1] < y);
      // reeled back to the boat, the lure is in
      phone.keyDown(Phone.FIRE);
      waitMode(phone, 9);
      phone.keyUp(Phone.FIRE);
      assertEquals(-1, Phone.get(fishing(phone), "activeFish"));
    }
  }

  @Test
  public void strikingBeforeTheSplashIsTooEarlyAndAfterItTooLate() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      RoundTest.bite(phone);
      assertFalse(RoundTest.hooked(phone));
      // DOWN strikes; before the fish is hooked this is too early and no fish stays active.
      phone.press(Phone.DOWN);
      waitMode(phone, 13);
      assertEquals("TOO EARLY! Tip: Don't strike until you see a splash!", text(phone));
      assertEquals(-1, Phone.get(fishing(phone), "activeFish"));

      // FIRE closes the message and play goes back to mode 5 for another bite.
      phone.press(Phone.FIRE);
      waitMode(phone, 5);
      RoundTest.bite(phone);
      phone.waitFor("the splash", 15000, () -> RoundTest.hooked(phone));
      assertTrue(RoundTest.effectShown(phone, 2));
      // No strike is made this time, so waiting past the splash ends in too late.
      phone.waitFor("too late", 2000, () -> mode(phone) == 13);
      assertTrue(text(phone).startsWith("TOO LATE!"));
    }
  }

  @Test
  public void answeringTheArrowsAndReelingLandsTheFish() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      // bring the lure close to the boat first
      phone.hold(Phone.FIRE, 1500);
      RoundTest.hook(phone);
      Object fishing = fishing(phone);
      int weight = (Integer) Phone.call(fishing, "getCatchWeight");
      boolean lowered = false;
      // Mode 6 lasts while the fish fights; each pass answers its current struggle, notes whether
      // strength fell, and reels for half a second.
      while (mode(phone) == 6)
      {
        int before = strength(phone);
        phone.press(ANSWER[(Integer) Phone.get(fishing, "struggleType")]);
        lowered |= strength(phone) < before;
        phone.hold(Phone.FIRE, 500);
      }
      assertTrue(lowered);
      waitMode(phone, 8);
      int type = ((int[]) Phone.get(fishing, "fishType"))[0];
      // The caption splits the weight in ounces into pounds and ounces, e.g. 37 reads 2 LBS 5 OZ.
      assertEquals(FishingScene.getFishName(type) + " " + weight / 16 + " LBS " + weight % 16 + " OZ", text(phone));
      assertEquals(1, phone.get(GAME, "catchCount"));
      assertEquals(weight, phone.get(GAME, "totalWeight"));
      assertEquals(weight * 10, phone.get(GAME, "score"));
      phone.screen();
    }
  }

  @Test
  public void tensionAtTheTopBreaksTheLineAndStrengthAtTheTopFreesTheFish() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      RoundTest.hook(phone);
      Object fishing = fishing(phone);
      // Tension at 65535 with FIRE held is expected to break the line.
      phone.paused(() -> { Phone.set(fishing, "lineTension", 65535); return null; });
      phone.hold(Phone.FIRE, 300);
      waitMode(phone, 12);
      assertTrue(text(phone).startsWith("LINE BROKE!"));

      phone.press(Phone.FIRE);
      waitMode(phone, 1);
      // From mode 1 a short DOWN is expected to bring play back to mode 5.
      phone.hold(Phone.DOWN, 150);
      waitMode(phone, 5);
      RoundTest.hook(phone);
      phone.paused(() -> {
        // Strength at 65535 with the struggle timer run out lets the fish go free.
        Phone.set(fishing, "fishStrength", 65535);
        Phone.set(fishing, "struggleTimer", 0);
        return null;
      });
      waitMode(phone, 13);
      assertEquals("FISH GOT AWAY! Tip: Fight against the fish to reduce its strength!", text(phone));
    }
  }

  @Test
  public void theTensionRatioIsTheCatchOverTheLineWithTheRodsBonus() throws Exception
  {
    try (Phone phone = RoundTest.startRound())
    {
      RoundTest.cast(phone);
      RoundTest.hook(phone);
      int[] choice = (int[]) phone.get(GAME, "equipChoice");
      short bonus = ((short[]) phone.get(GAME, "rodBonusPct"))[choice[0]];
      short line = ((short[]) phone.get(GAME, "lineWeightLbs"))[choice[2]];
      int weight = (Integer) Phone.call(fishing(phone), "getCatchWeight");
      double expected = Math.min(1.0, weight / (line * 16 * (1 + bonus / 100.0)));
      // The game gives the ratio in 16.16, so it is divided by 65536 and compared within 0.01;
      // e.g. a 10 lb line with a 20% rod bonus holds 10 * 16 * 1.2 = 192 oz, so a 96 oz catch
      // gives 0.5.
      assertEquals(expected, (Integer) phone.call(GAME, "getTensionRatio") / 65536.0, 0.01);
      assertEquals((Integer) phone.call(GAME, "getTensionRatio"), Phone.call(fishing(phone), "getTensionRatio"));
    }
  }
}
