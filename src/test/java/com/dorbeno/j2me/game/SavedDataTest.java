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
    try (Phone phone = EndTest.roundThatEnds(new Phone(Phone.JAD, store), 150))
    {
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.waitForScene("mainMenu");
    }
    try (Phone phone = new Phone(Phone.JAD, store))
    {
      phone.screen();
      phone.press(Phone.FIRE);
      phone.waitForScene("mainMenu");
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      phone.waitForScene("modeMenu");
      phone.press(Phone.FIRE);
      phone.waitForScene("recordsNavigator");
      String menu = "com.dorbeno.j2me.game.MainMenu";
      assertEquals("PLAYER ANGLER CASTER REELER SKIPPER", Phone.text(phone.get(menu, "recordsNames")));
      assertEquals("1,500 500 400 300 200", Phone.text(phone.get(menu, "recordsScores")));
      phone.press(Phone.SOFT_RIGHT);
      phone.waitForScene("modeMenu");
      phone.press(Phone.SOFT_RIGHT);
      phone.waitForScene("mainMenu");
      phone.press(Phone.FIRE);
      phone.waitForScene("arcadeMenu");
      phone.press(Phone.FIRE);
      RoundTest.waitMode(phone, 0);
      assertEquals("HIGH SCORES ALL TIME: 1500 DAILY: 1500", RoundTest.text(phone));
    }
  }
}
