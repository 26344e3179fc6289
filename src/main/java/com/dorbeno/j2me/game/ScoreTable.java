package com.dorbeno.j2me.game;

/**
 * Three tables of records (modes 0-2), five entries each, best first.
 */
public final class ScoreTable
{
  private static final int ENTRIES = 5;

  String[][] names = new String[3][ENTRIES];
  int[][] scores = new int[3][ENTRIES];

  public ScoreTable()
  {
    String[] defaultNames = {"ANGLER", "CASTER", "REELER", "SKIPPER", "NETTER"};
    for (int i = 0; i < ENTRIES; ++i)
    {
      // weights are pounds above the low four bits, ounces in them
      names[0][i] = defaultNames[i]; scores[0][i] = (20 - 3 * i) << 4;
      names[1][i] = defaultNames[i]; scores[1][i] = (8 - i) << 4;
      // arcade scores carry the level in their last digit
      names[2][i] = defaultNames[i]; scores[2][i] = 500 - 100 * i + 1;
    }
  }

  /** The place the score would take, or -1. */
  public int findRank(int mode, int score)
  {
    for (int i = 0; i < ENTRIES; ++i)
    {
      if (score > scores[mode][i]) { return i; }
    }
    return -1;
  }

  public int getCount(int mode) { return ENTRIES; }

  public void addEntry(int mode, int score, String name)
  {
    int rank = findRank(mode, score);
    if (rank == -1) { return; }
    for (int i = ENTRIES - 1; i > rank; --i)
    {
      names[mode][i] = names[mode][i - 1];
      scores[mode][i] = scores[mode][i - 1];
    }
    names[mode][rank] = name;
    scores[mode][rank] = score;
  }

  public int getScore(int mode, int i) { return scores[mode][i]; }

  public String getName(int mode, int i) { return names[mode][i]; }
}
