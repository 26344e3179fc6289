/*
 * Keeps a fixed pool of short-lived water effects (rings, foam, spray drops and rising bubbles),
 * one leaping fish, and the caught fish swaying under the lure. It also draws the water image as
 * wavy strips. spawn and spawnAmbient fill pool slots, update ages them and frees each one when
 * its life runs out, and paint draws them in two layers. loadAssets must run before paint, which
 * draws nothing while the static drop table or fish shape is null. The per-instance scratch arrays
 * are reused by every call, so one instance must not paint from two threads.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ClipState;
import unnamed.ColorUtil;
import unnamed.IconFont;

/*
 * Splashes, ripples and bubbles on the water and the fish breaking the surface,
 * all drawn with Graphics primitives. Effect kinds: 0 lure lands, 1 small ripple,
 * 2 strike splash, 3 tall thrashing splash, 4 wide thrashing splash,
 * 12..14 ambient bubbles from a swimming fish.
 * Sizes are in pixels for a 176 pixel wide screen and scaled from there.
 */
public final class FishEffects
{
  /**
   * Size of the pool held in the parallel fx arrays below, indexed by slot.
   */
  private static final int CAPACITY = 32;
  private static final int DROP_COUNT = 16; // drop table entries of 4 ints: sideways, upward speed (16.16 px/s), size (16.16 px), colour
  private static final int GRAVITY = 320 << 16; // px/s^2
  private static final int WATER = 3829638; // colour effects fade into
  private static final int LEAP_TIME = 600;
  private static final int BUBBLE_RISE = 500, BUBBLE_GAP = 120;
  private static final int WATER_ROW = 2;
  private static final int WAVE_SPEED = FixedPoint.parse("0.5"); // turns per second
  private static final int FAR_SCALE = FixedPoint.parse("0.45");
  /* per kind 0..4: life ms, rings, ring radius px, drops, sideways spread, lift */
  private static final int[][] KINDS = {
    {500, 1, 10, 4, FixedPoint.parse("0.5"), FixedPoint.parse("0.6")},
    {400, 2, 6, 0, 0, 0},
    {700, 2, 16, 8, FixedPoint.parse("0.8"), FixedPoint.parse("0.9")},
    {900, 0, 0, 10, FixedPoint.parse("0.45"), FixedPoint.parse("1.3")},
    {1000, 1, 13, 12, FixedPoint.parse("1.3"), FixedPoint.parse("0.85")}};
  /* back and belly colour of each fish type, the last is the Scary Bass */
  private static final int[] FISH_COLOURS = {5208634, 13223802, 5603125, 13815690, 4615726, 12764298,
    4088872, 12566416, 3496991, 11908234, 2761784, 7301758};
  /**
   * Static and shared by every instance; loadAssets fills it and releaseAssets clears it.
   */
  private static int[] drops;
  private static int[] fishShape; // triangles of 7 ints (colour index, 3 corners) then the eye, in 16.16 half-lengths

  /**
   * showFish sets both flags; update clears both once the leap has run LEAP_TIME ms, and clearAll
   * clears them at once.
   */
  public boolean splashActive;
  public boolean hidesFish;
  private int[] fxKind = new int[CAPACITY];
  private int[] fxX = new int[CAPACITY];
  private int[] fxY = new int[CAPACITY];
  private int[] fxAge = new int[CAPACITY];
  /**
   * update frees a slot once its age reaches this value; add picks a free slot first.
   */
  private int[] fxLife = new int[CAPACITY]; // 0 for a free slot
  private int[] fxSeed = new int[CAPACITY];
  private int[] fxScale = new int[CAPACITY];
  /**
   * Starting entry in the drop table for the next effect. It steps by 5 mod 16, and since 5 and 16
   * share no factor it visits all 16 entries: 0, 5, 10, 15, 4, ...
   */
  private int nextSeed;
  private int leapType, leapX, leapY, leapAge, leapDir;
  /**
   * phase 1 draws the catch under the lure; hangTime is the sway clock in ms.
   */
  private int phase, hangTime;
  /**
   * An angle of 2^24 per turn, kept in 24 bits.
   */
  private int wavePhase;
  private int[] point = new int[3];
  private int[] corners = new int[6];

  public FishEffects() { }

  public static void loadAssets()
  {
    Random random = new Random(1846L); // fixed seed: the same spray every run
    int[] colours = {16777215, 15005951, 13166324};
    drops = new int[DROP_COUNT << 2];
    for (int i = 0; i < DROP_COUNT; ++i)
    {
      // Sideways speed of 8..40 before the sign is applied.
      int side = 8 + random.nextInt(33);
      // Even entries go one way and odd entries the other, so consecutive drops of one splash
      // alternate sides.
      drops[i << 2] = ((i & 1) == 0 ? side : -side) << 16;
      // The + binds before <<, so this is (50..110) << 16.
      drops[(i << 2) + 1] = 50 + random.nextInt(61) << 16;
      // Between 1.0 and just under 2.0 px in 16.16.
      drops[(i << 2) + 2] = 65536 + random.nextInt(65536);
      drops[(i << 2) + 3] = colours[random.nextInt(3)];
    }
    // Coordinates are hundredths of the fish's half-length, with the nose at +100 x. Each triangle
    // is a colour index (0 back, 1 belly) followed by three x,y corners; the last two values are
    // the eye point.
    int[] hundredths = {
      0, 100, 0, 15, -38, -65, 0,     // back
      1, 100, 0, 15, 32, -65, 0,      // belly
      0, -45, 0, -100, -42, -100, 42, // tail
      0, 35, -32, -10, -52, -35, -22, // dorsal fin
      0, 20, 28, -5, 45, -15, 22,     // belly fin
      68, -10};                       // eye
    fishShape = new int[hundredths.length];
    for (int i = 0; i < hundredths.length; ++i)
    {
      // Every seventh value is a colour index and stays an integer. The length guard stops the
      // eye's x, which also sits at a multiple of 7, from being taken as one. Every other value
      // becomes 16.16: for example -38 gives -38*65536/100, truncated to -24903.
      fishShape[i] = (i % 7 == 0 && i < hundredths.length - 2) ? hundredths[i] : FixedPoint.div(hundredths[i] << 16, 100 << 16);
    }
  }

  public static void releaseAssets()
  {
    drops = null;
    fishShape = null;
  }

  public void spawn(int kind, int x, int y)
  {
    // Kinds outside 0..4 are ignored; the life comes from the first column of KINDS.
    if (kind >= 0 && kind <= 4) { add(kind, x, y, KINDS[kind][0]); }
  }

  public void spawnAmbient(int kind, int slot)
  {
    FishingScene fishing = FishingGame.fishing;
    // Bubbles appear only for a valid slot whose fishState is 0; anything else is ignored.
    if (kind < 12 || kind > 14 || fishing == null || slot < 0 || slot >= fishing.fishCount || fishing.fishState[slot] != 0) { return; }
    FishingGame.projectPoint(point, fishing.position[slot]);
    // The life is 500 + 120*(kind-10): 740, 860 or 980 ms. That is exactly when paintBubbles' last
    // bubble, number 2+grow, finishes its 500 ms rise.
    add(kind, point[0], point[1], BUBBLE_RISE + BUBBLE_GAP * (kind - 10));
  }

  public void showFish(int type, int x, int y)
  {
    // Clamped so FISH_COLOURS has a pair of colours for every type.
    leapType = FixedPoint.clamp(type, 0, 5);
    leapX = x; leapY = y; leapAge = 0;
    leapDir = (x < (ClipState.screenWidth >> 1)) ? -1 : 1; // leap away from the boat's centre line
    splashActive = true; hidesFish = true;
  }

  /**
   * Zeroing hangTime starts the sway at the centre.
   */
  public void setPhase(int phase)
  {
    this.phase = phase;
    hangTime = 0;
  }

  public void clearAll()
  {
    // Frees every slot but leaves phase as it is; reset also clears phase.
    for (int i = 0; i < CAPACITY; ++i) { fxLife[i] = 0; }
    splashActive = false; hidesFish = false;
  }

  public void reset()
  {
    clearAll();
    phase = 0;
  }

  public void update()
  {
    int dt = Application.frameTime;
    for (int i = 0; i < CAPACITY; ++i)
    {
      // Only live slots age, so a freed slot keeps its stale age until add reuses it.
      if (fxLife[i] != 0 && (fxAge[i] += dt) >= fxLife[i]) { fxLife[i] = 0; }
    }
    if (splashActive && (leapAge += dt) >= LEAP_TIME) { splashActive = false; hidesFish = false; }
    // Wrapping at 1024 keeps hangTime << 14 below 2^24, so the sway makes one turn every 1024 ms.
    hangTime = (hangTime + dt) & 1023;
  }

  public void paint(Graphics g, int layer)
  {
    if (IconFont.clipDirty)
    {
      g.setClip(0, 0, ClipState.screenWidth << 1, ClipState.screenHeight << 1);
      IconFont.clipDirty = false;
    }
    // Nothing is drawn before loadAssets or after releaseAssets.
    if (drops == null || fishShape == null) { return; }
    for (int i = 0; i < CAPACITY; ++i)
    {
      if (fxLife[i] == 0) { continue; }
      // Layer 0 draws bubbles and the surface rings and foam. Any other layer draws the drops of
      // kinds 0..4, but only layer 1 goes on to draw the fish.
      if (fxKind[i] >= 12) { if (layer == 0) { paintBubbles(g, i); } }
      else if (layer == 0) { paintRings(g, i); }
      else { paintDrops(g, i); }
    }
    if (layer != 1) { return; }
    if (splashActive)
    {
      // Leap progress 0..1 in 16.16; for example 300 ms gives 32768.
      int t = FixedPoint.div(leapAge << 16, LEAP_TIME << 16);
      int scale = scaleAt(leapY);
      // The + binds before <<, so this is (18 + 2*type) px scaled, held in 16.16.
      int height = FixedPoint.mul(scale, 18 + 2 * leapType << 16);
      // A parabola 4h*t*(1-t) that peaks at h when t is 0.5. For type 0 at scale 1, mul(18<<18,
      // 16384) >> 16 gives 18 px.
      int rise = FixedPoint.mul(height << 2, FixedPoint.mul(t, 65536 - t)) >> 16;
      // Up to 6 px of sideways drift at scale 1 by the end of the leap.
      int drift = FixedPoint.mul(scale, t * 6) >> 16;
      // The angle turns from -2796202 to +2796202 across the leap, passing 0 at the top of the
      // arc.
      drawFish(g, leapType, leapX + leapDir * drift, leapY - rise, FixedPoint.lerp(t, -2796202, 2796202), leapDir, scale);
    }
    FishingScene fishing = FishingGame.fishing;
    if (phase == 1 && fishing != null && fishing.activeFish != -1)
    {
      // the catch hangs nose up from the lure, swaying a little
      FishingGame.projectPoint(point, FishingGame.lurePose);
      int x = point[0], y = point[1] + GameApp.instance.screenOffsetY;
      int type = FixedPoint.clamp(fishing.fishType[fishing.activeFish], 0, 5);
      // At y = screenHeight the depth factor clamps to 1, so on a 176 px wide screen the scale is
      // 1.5.
      int scale = FixedPoint.mul(scaleAt(ClipState.screenHeight), FixedPoint.parse("1.5")); // close to the camera
      int halfLength = FixedPoint.mul(scale, 8 + 2 * type << 16) >> 16;
      int sway = FixedPoint.mul(FixedPoint.sin(hangTime << 14), 524288);
      // A quarter turn back (-2^22) with dir 1 puts the nose at -halfLength in y. Moving the
      // centre down by halfLength therefore puts the nose on the lure.
      drawFish(g, type, x, y + halfLength, -4194304 + sway, 1, scale);
    }
  }

  public void drawWater(Graphics g, Image img, int x, int y, int unused, int amplitude, int frequency, boolean paused)
  {
    // frameDeltaFixed * 0.5 is turns in 16.16, and << 8 turns that into 2^24-per-turn angle units.
    // The phase advances even when img is null.
    if (!paused) { wavePhase = wavePhase + (FixedPoint.mul(Application.frameDeltaFixed, WAVE_SPEED) << 8) & 0xffffff; }
    if (img == null) { return; }
    int width = img.getWidth(), height = img.getHeight(), clipWidth = ClipState.screenWidth << 1;
    // Each strip of WATER_ROW rows is drawn shifted sideways by a sine of the phase plus the row.
    for (int row = 0; row < height; row += WATER_ROW)
    {
      // The last strip is one row when the height is odd.
      int rowHeight = FixedPoint.min(WATER_ROW, height - row);
      // frequency is in turns per pixel row, 16.16; angles take 2^24 a turn
      int shift = FixedPoint.mul(amplitude, FixedPoint.sin(wavePhase + row * (frequency << 8)));
      // Rounds half away from zero on both sides: 1.5 px (98304) gives 2 and -1.5 px gives -2.
      // Plain >> would floor the negative values.
      int offset = shift < 0 ? -(-shift + 32768 >> 16) : shift + 32768 >> 16;
      // The whole image is drawn but only this strip shows through the clip.
      g.setClip(0, y + row, clipWidth, rowHeight);
      g.drawImage(img, x + offset, y, Graphics.TOP | Graphics.LEFT);
      if (offset != 0)
      {
        // cover the columns the shifted row left bare with the unshifted image
        g.setClip(offset > 0 ? x : x + width + offset, y + row, offset > 0 ? offset : -offset, rowHeight);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Restores a full clip and clears the flag, so paint need not reset the clip again.
    g.setClip(0, 0, clipWidth, ClipState.screenHeight << 1);
    IconFont.clipDirty = false;
  }

  private void add(int kind, int x, int y, int life)
  {
    // Takes the first free slot; if none is free, it takes the oldest, with ties going to the
    // lower slot because of the strict >.
    int slot = 0;
    for (int i = 0; i < CAPACITY; ++i)
    {
      if (fxLife[i] == 0) { slot = i; break; }
      if (fxAge[i] > fxAge[slot]) { slot = i; }
    }
    fxKind[slot] = kind; fxX[slot] = x; fxY[slot] = y;
    fxAge[slot] = 0; fxLife[slot] = life;
    fxSeed[slot] = nextSeed;
    nextSeed = (nextSeed + 5) % DROP_COUNT;
    // The scale is fixed at spawn, taken from the effect's y.
    fxScale[slot] = scaleAt(y);
  }

  /* screen size factor, smaller for points further up the water (further away) */
  private static int scaleAt(int y)
  {
    // max(..., 1) avoids a division by zero before the screen size is known.
    int width = FixedPoint.max(ClipState.screenWidth, 1), height = FixedPoint.max(ClipState.screenHeight, 1);
    // The y/height fraction is clamped to 0.45..1, so every point above 0.45 of the height is
    // drawn at the far size.
    int depth = FixedPoint.clamp(FixedPoint.div(y << 16, height << 16), FAR_SCALE, 65536);
    // For example, on a 240 px wide screen a point at mid-height gives 240/176 * 0.5, about 0.68.
    return FixedPoint.mul(FixedPoint.div(width << 16, 176 << 16), depth);
  }

  private void paintRings(Graphics g, int i)
  {
    int[] kind = KINDS[fxKind[i]];
    // Fraction of the life used so far, 0..1 in 16.16.
    int p = FixedPoint.div(fxAge[i] << 16, fxLife[i] << 16);
    int x = fxX[i], y = fxY[i], scale = fxScale[i];
    if (fxKind[i] >= 3)
    {
      // foam patch where the fish churns the water, shrinking away
      int r = FixedPoint.mul(scale, (65536 - p) * 7) >> 16;
      g.setColor(ColorUtil.blend(p, 16056319, WATER));
      g.fillArc(x - r, y - (r >> 1), r << 1, r, 0, 360);
    }
    for (int ring = 0; ring < kind[1]; ++ring)
    {
      // ring << 14 is ring * 0.25 in 16.16.
      int start = ring << 14; // each later ring starts a quarter of the life later
      if (p <= start) { continue; }
      // Rescales the rest of the life to 0..1: ring 1 at p = 0.625 gives 0.375/0.75 = 0.5.
      int q = FixedPoint.div(p - start, 65536 - start);
      int r = FixedPoint.mul(scale, q * kind[2]) >> 16;
      if (r <= 0) { continue; }
      g.setColor(ColorUtil.blend(q, 16777215, WATER));
      // An ellipse twice as wide as it is tall, centred on the effect.
      g.drawArc(x - r, y - (r >> 1), r << 1, r, 0, 360);
    }
  }

  private void paintDrops(Graphics g, int i)
  {
    int[] kind = KINDS[fxKind[i]];
    // Age in seconds, 16.16: 500 ms gives 32768.
    int t = (fxAge[i] << 16) / 1000;
    int scale = fxScale[i];
    for (int d = 0; d < kind[3]; ++d)
    {
      // ((seed + d) % 16) * 4. No kind has more than 16 drops, so each drop of one effect uses its
      // own entry.
      int e = (fxSeed[i] + d) % DROP_COUNT << 2;
      int vx = FixedPoint.mul(drops[e], kind[4]);
      int vy = FixedPoint.mul(drops[e + 1], kind[5]);
      // Height under the surface point at time t: g*t^2/2 - vy*t, with screen y pointing down. A
      // drop with vy = 80 px/s is back down after 2*80/320 = 0.5 s.
      int dy = (FixedPoint.mul(GRAVITY, FixedPoint.mul(t, t)) >> 1) - FixedPoint.mul(vy, t);
      if (dy > 0) { continue; } // fallen back into the water
      int x = fxX[i] + (FixedPoint.mul(scale, FixedPoint.mul(vx, t)) >> 16);
      int y = fxY[i] + (FixedPoint.mul(scale, dy) >> 16);
      // At least 1 px, so a drop never vanishes at small scales.
      int size = FixedPoint.max(FixedPoint.mul(scale, drops[e + 2]) >> 16, 1);
      g.setColor(drops[e + 3]);
      if (fxKind[i] >= 3)
      {
        // spray: a streak back along the drop's path over the last 40 ms
        int fall = FixedPoint.mul(GRAVITY, t) - vy;
        g.drawLine(x, y, x - (FixedPoint.mul(scale, FixedPoint.mul(vx, 2621)) >> 16), y - (FixedPoint.mul(scale, FixedPoint.mul(fall, 2621)) >> 16));
      }
      g.fillRect(x, y, size, size);
    }
  }

  private void paintBubbles(Graphics g, int i)
  {
    int grow = fxKind[i] - 12, scale = fxScale[i];
    // Bubbles of kinds 12..14 are 2, 3 or 4 px before scaling, with 3, 4 or 5 bubbles.
    int size = FixedPoint.max(FixedPoint.mul(scale, 2 + grow << 16) >> 16, 1);
    for (int j = 0; j < 3 + grow; ++j)
    {
      // Bubble j starts j*120 ms after the spawn and is visible for 500 ms.
      int age = fxAge[i] - j * BUBBLE_GAP;
      if (age < 0 || age >= BUBBLE_RISE) { continue; }
      int q = (age << 16) / BUBBLE_RISE;
      int e = (fxSeed[i] + j) % DROP_COUNT << 2;
      // q << 9 makes two sine turns over the rise, each bubble offset in phase, with a swing of
      // 1.5 px.
      int wobble = FixedPoint.mul(FixedPoint.sin((q << 9) + j * 5242880), 98304);
      // The drop entry's sideways speed divided by 8 spreads the bubbles by 1..5 px to either
      // side.
      int x = fxX[i] + (FixedPoint.mul(scale, (drops[e] >> 3) + wobble) >> 16);
      // Rises 8 + 2*grow px at scale 1 over its 500 ms.
      int y = fxY[i] - (FixedPoint.mul(scale, q * (8 + (grow << 1))) >> 16);
      g.setColor(ColorUtil.blend(q, 14546175, WATER));
      g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }
  }

  /* fish silhouette centred on (x, y), nose along angle, mirrored when dir is -1 */
  private void drawFish(Graphics g, int type, int x, int y, int angle, int dir, int scale)
  {
    int halfLength = FixedPoint.mul(scale, 8 + 2 * type << 16);
    // The cosine is the sine a quarter turn on.
    int sin = FixedPoint.sin(angle), cos = FixedPoint.sin(angle + 4194304);
    // 35, a multiple of 7, so the triangle loop lands exactly on the eye.
    int eye = fishShape.length - 2;
    for (int t = 0; t <= eye; t += 7)
    {
      int first = (t == eye) ? t : t + 1, count = (t == eye) ? 1 : 3;
      for (int c = 0; c < count; ++c)
      {
        int lx = fishShape[first + (c << 1)], ly = fishShape[first + (c << 1) + 1];
        // The shape point is rotated by angle and scaled by halfLength. dir then mirrors only x,
        // so a mirrored fish also turns the other way.
        corners[c << 1] = x + dir * (FixedPoint.mul(halfLength, FixedPoint.mul(lx, cos) - FixedPoint.mul(ly, sin)) >> 16);
        corners[(c << 1) + 1] = y + (FixedPoint.mul(halfLength, FixedPoint.mul(lx, sin) + FixedPoint.mul(ly, cos)) >> 16);
      }
      if (t == eye)
      {
        // The eye is a square of halfLength/6 px, at least 1 px.
        int size = FixedPoint.max(halfLength / 6 >> 16, 1);
        g.setColor(type == 5 ? 14688288 : 15790304);
        g.fillRect(corners[0] - (size >> 1), corners[1] - (size >> 1), size, size);
      }
      else
      {
        // Each type has a back and a belly colour side by side in FISH_COLOURS.
        g.setColor(FISH_COLOURS[(type << 1) + fishShape[t]]);
        g.fillTriangle(corners[0], corners[1], corners[2], corners[3], corners[4], corners[5]);
      }
    }
  }
}
