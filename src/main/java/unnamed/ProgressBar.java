/*
 * Draws a bordered scroll indicator whose bar shows a window of visibleSize inside a range of
 * maxValue, starting at offset value. setValue clamps the offset. paint scales the bar along the
 * horizontal axis when orientation is 1 and the vertical axis otherwise, and records in visible
 * whether it drew anything.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

  private int orientation;
  public int maxValue;
  private int value;
  public int visibleSize;
  private int borderColor;
  private int fillColor;
  private int barColor;
  private int borderWidth;
  public boolean visible;

  /**
   * Both range and window start at one screen height, so the bar fills the whole track until
   * maxValue grows; orientation 2 takes the vertical path in paint.
   */
  public ProgressBar(final int unused) {
    this.maxValue = ClipState.screenHeight;
    this.value = 0;
    this.visibleSize = ClipState.screenHeight;
    this.borderColor = -5263441;
    this.fillColor = -5263441;
    this.barColor = -1;
    this.borderWidth = 1;
    this.visible = true;
    this.orientation = 2;
  }

  /**
   * Keeps the window inside the range: with maxValue 400 and visibleSize 100, the offset is
   * limited to 0..300.
   */
  public final void setValue(final int newValue) {
    value = FixedPoint.clamp(newValue, 0, maxValue - visibleSize);
  }

  public final void paint(final Graphics graphics) {
    // Hides the bar when there is nothing to scroll, or when a zero range would divide by zero
    // below.
    if (maxValue < visibleSize || maxValue <= 0) {
      visible = false;
      return;
    }
    graphics.setClip(bounds.posX, bounds.posY, bounds.width, bounds.height);
    IconFont.clipDirty = true;
    graphics.setColor(borderColor);
    // Each pass draws a rectangle inset one pixel further, building a border borderWidth pixels
    // thick.
    for (int i = 0; i < borderWidth; ++i) {
      graphics.drawRect(bounds.posX + i, bounds.posY + i, bounds.width - 1 - (i << 1), bounds.height - 1 - (i << 1));
    }
    graphics.setColor(fillColor);
    graphics.fillRect(bounds.posX + borderWidth, bounds.posY + borderWidth, bounds.width - (borderWidth << 1), bounds.height - (borderWidth << 1));
    graphics.setColor(barColor);
    if (orientation == 1) {
      graphics.fillRect(bounds.posX + borderWidth + value * (bounds.width - (borderWidth << 1)) / maxValue, bounds.posY + borderWidth, visibleSize * (bounds.width - (borderWidth << 1)) / maxValue, bounds.height - (borderWidth << 1));
    }
    else {
      // Offset and length are scaled from value units to pixels: a 100-pixel bar with border 1 has
      // 98 inner pixels, so value 150 of 400 starts 36 pixels in and visibleSize 100 is 24 pixels
      // long.
      graphics.fillRect(bounds.posX + borderWidth, bounds.posY + borderWidth + value * (bounds.height - (borderWidth << 1)) / maxValue, bounds.width - (borderWidth << 1), visibleSize * (bounds.height - (borderWidth << 1)) / maxValue);
    }
    visible = true;
  }
}
