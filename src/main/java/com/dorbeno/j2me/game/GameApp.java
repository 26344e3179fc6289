/*
 * Sets the game up and keeps the saved data. start builds the menus, the fishing scene and the
 * default score table, then loads the saved data over them and shows the title. Every frame is
 * passed on to the menu. saveData and loadData use one record holding the score tables, the two
 * totals, the day number and the menu's state, always in that order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: builds the menus and the game, loads the saved data and shows
 * the title screen.
 */
public final class GameApp extends Application
{
  /**
   * Changing this name leaves the earlier saves unread.
   */
  private static final String STORE = "BassFishingMania3";
  /**
   * Milliseconds per day; the saved day number clears the daily score on a later day.
   */
  private static final int DAY = 86400000;

  /** the fishing scene (Application.instance is the MIDlet) */
  public static FishingGame instance;
  public static ScoreTable records;
  public static int allTimeScore, dailyScore;
  public static boolean musicOn;
  public static int pendingState;

  protected Canvas start()
  {
    MainMenu menu = new MainMenu();
    menu.buildMenus();
    instance = new FishingGame();
    records = new ScoreTable();
    loadData();
    menu.showTitle();
    return menu;
  }

  protected void tick() { MainMenu.instance.tick(); }

  /** Brings the game scene back, as MainMenu.handleEvent(6) does. */
  public static void resumeGame()
  {
    // The time spent before this call is not counted in the next frame.
    Application.resetTimer();
    MainMenu.instance.releaseMenuImages();
    MainMenu.instance.switchScene(instance, null);
  }

  /** Writes the records, the high scores and the menu's state. */
  public static void saveData()
  {
    try
    {
      // The data is built in memory first, so the record is written in a single call.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int mode = 0; mode < 3; ++mode)
      {
        // The order of writes must match loadData's reads exactly.
        for (int i = 0; i < records.getCount(mode); ++i)
        {
          out.writeUTF(records.getName(mode, i));
          out.writeInt(records.getScore(mode, i));
        }
      }
      out.writeInt(allTimeScore);
      out.writeInt(dailyScore);
      out.writeInt((int) (System.currentTimeMillis() / DAY));
      // last: saveState writes two booleans, loadState reads one
      MainMenu.saveState(out);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      try
      {
        // The first record added to an empty store gets id 1, which loadData reads back.
        if (store.getNumRecords() == 0) { store.addRecord(data, 0, data.length); }
        else { store.setRecord(1, data, 0, data.length); }
      }
      finally { store.closeRecordStore(); }
    }
    catch (Exception e) { Application.reportError(1); }
  }

  private static void loadData()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // With no record, the ScoreTable defaults and the static fields stay as they are.
      if (store.getNumRecords() == 0) { store.closeRecordStore(); return; }
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      for (int mode = 0; mode < 3; ++mode)
      {
        for (int i = 0; i < records.getCount(mode); ++i)
        {
          records.names[mode][i] = in.readUTF();
          records.scores[mode][i] = in.readInt();
        }
      }
      allTimeScore = in.readInt();
      dailyScore = in.readInt();
      // the daily score is of today only
      if (in.readInt() != (int) (System.currentTimeMillis() / DAY)) { dailyScore = 0; }
      MainMenu.loadState(in);
    }
    catch (Exception e) { Application.reportError(2); }
  }
}
