/*
 * Checks that a round's score survives a restart. Two Phone instances in turn share one temporary
 * directory as their record store. The first plays a round to its end, and the second must then
 * show the score in the records table and on the ready screen.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedDataTest
{
  @Test
  public void aRoundsScoreIsThereAfterARestart() throws Exception
  {
    File store = Files.createTempDirectory("rms").toFile();
    try (Phone phone = EndTest.roundThatEnds(new Phone(Phone.JAD, store), 600))
    {
      // Three FIREs lead back to the main menu. The try block then closes this phone before the
      // second one opens the same store.
      phone.go("mainMenu", Phone.FIRE, Phone.FIRE, Phone.FIRE);
    }
    try (Phone phone = new Phone(Phone.JAD, store))
    {
      phone.screen();
      phone.go("mainMenu", Phone.FIRE);
      // RECORDS is the second main-menu item, so DOWN then FIRE opens it.
      phone.go("recordsMenu", Phone.DOWN, Phone.FIRE);
      phone.go("recordsLayout", Phone.FIRE);
      String menu = "com.dorbeno.j2me.game.MainMenu";
      assertEquals("PLAYER ANGLER CASTER REELER SKIPPER", Phone.text(phone.get(menu, "recordsNames")));
      // The new 6,000 ranks above the four default rows, which keep their names and scores.
      assertEquals("6,000 500 400 300 200", Phone.text(phone.get(menu, "recordsScores")));
      phone.go("recordsMenu", Phone.SOFT_RIGHT);
      phone.go("mainMenu", Phone.SOFT_RIGHT);
      phone.go("arcadeMenu", Phone.FIRE);
      phone.press(Phone.FIRE);
      RoundTest.waitMode(phone, 0);
      assertEquals("HIGH SCORES ALL TIME: 6000 DAILY: 6000", RoundTest.text(phone));
    }
  }
}
