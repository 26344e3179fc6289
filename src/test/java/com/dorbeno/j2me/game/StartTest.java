/*
 * Checks startup: the title screen appears with no scene yet, and the first FIRE opens the main
 * menu with five labelled items in a fixed order.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class StartTest
{
  @Test
  public void titleThenAnyKeyShowsTheMainMenu() throws Exception
  {
    try (Phone phone = new Phone())
    {
      // The title counts as up once the scene manager exists and holds an image. Its current scene
      // stays null until a menu or round takes over.
      phone.waitFor("the title", 3000, () -> phone.get("unnamed.SceneManager", "instance") != null
        && Phone.get(phone.get("unnamed.SceneManager", "instance"), "image") != null);
      assertNull(phone.get("unnamed.SceneManager", "currentScene"));
      // the title image fills the screen
      phone.waitFor("the title drawn", 3000, () -> (phone.screen().getRGB(120, 100) & 0xFFFFFF) == 0x101E3C);

      phone.go("mainMenu", Phone.FIRE);
      List<String> items = new ArrayList<String>();
      // Every item must have a label. The labels are joined in menu order, so the assertion below
      // also checks the order.
      for (Object item : (Vector<?>) Phone.get(phone.get("com.dorbeno.j2me.game.MainMenu", "mainMenu"), "items"))
      {
        assertNotNull(Phone.get(item, "label"));
        items.add(Phone.text(Phone.get(item, "label")));
      }
      assertEquals("[START, RECORDS, HELP, ABOUT, QUIT]", items.toString());
    }
  }
}
