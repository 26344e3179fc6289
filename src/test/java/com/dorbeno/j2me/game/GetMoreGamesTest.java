/*
 * Checks the operator properties a JAD can carry: mode 1 adds a GAMES item to the main menu that
 * asks before ending the MIDlet, and mode 3 shows a message, with the link wrapped below it when
 * one is given.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class GetMoreGamesTest
{
  private static final String URL = "http://www.operator-games.example/catalogue/more-bass-fishing-games?from=bass";

  private static String dialog(Phone phone) throws Exception
  {
    return Phone.text(Phone.get(phone.get("unnamed.SceneManager", "dialog"), "layout"));
  }

  @Test
  public void theMenuGainsGetMoreGamesThatAsksThenOpensTheUrlAndEnds() throws Exception
  {
    // The prompt holds an escaped character, expected to reach the dialog decoded and upper-cased.
    File jad = Phone.jadWith("Operator-Mode: 1\nOperator-Menu: Games\nOperator-URL: " + URL
      + "\nOperator-Prompt: Visit the \\u0073hop?\n");
    try (Phone phone = new Phone(jad, null))
    {
      phone.screen();
      phone.go("mainMenu", Phone.FIRE);
      List<String> items = new ArrayList<String>();
      for (Object item : (Vector<?>) Phone.get(phone.get("com.dorbeno.j2me.game.MainMenu", "mainMenu"), "items"))
      {
        items.add(Phone.text(Phone.get(item, "label")));
      }
      // GAMES sits just above QUIT, so from START two UP presses wrap to QUIT and then land on
      // GAMES.
      assertEquals("[START, RECORDS, HELP, ABOUT, GAMES, QUIT]", items.toString());
      phone.go("dialog", Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals("VISIT THE SHOP?", dialog(phone));
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("the end", 3000, phone::ended);
    }
  }

  @Test
  public void modeThreeShowsTheMessageAndTheBrokenUrlAfterTheTitle() throws Exception
  {
    File jad = Phone.jadWith("Operator-Mode: 3\nOperator-URL: " + URL + "\nOperator-Message: More bass games\n");
    try (Phone phone = new Phone(jad, null))
    {
      phone.screen();
      phone.go("dialog", Phone.FIRE);
      String text = dialog(phone);
      assertTrue(text, text.startsWith("MORE BASS GAMES HTTP://WWW."));
      // The link is broken over several labels; taking the spaces out gives back the whole link
      // upper-cased, and one break falls after a slash.
      assertEquals(URL.toUpperCase(), text.substring("MORE BASS GAMES ".length()).replace(" ", ""));
      assertTrue(text, text.contains("/ "));
      Object layout = Phone.get(phone.get("unnamed.SceneManager", "dialog"), "layout");
      for (Object label : (Vector<?>) Phone.get(layout, "items"))
      {
        // Each line must fit the 240-pixel-wide screen the phone is started with.
        assertTrue((Short) Phone.get(Phone.get(label, "bounds"), "width") <= 240);
      }
      phone.go("mainMenu", Phone.SOFT_LEFT);
    }
  }

  @Test
  public void modeThreeWithoutAUrlShowsTheMessageThenTheMenu() throws Exception
  {
    try (Phone phone = new Phone(Phone.jadWith("Operator-Mode: 3\nOperator-Message: More bass games\n"), null))
    {
      phone.screen();
      phone.go("dialog", Phone.FIRE);
      assertEquals("MORE BASS GAMES", dialog(phone));
      phone.go("mainMenu", Phone.SOFT_LEFT);
    }
  }
}
