/*
 * Colour helpers: per-channel blending of packed RGB, and filling a rectangle with a
 * half-transparent colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorUtil
{

    /**
     * The colour t (16.16) of the way from c0 to c1.
     */
    public static int blend(int t, int c0, int c1)
    {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            // Only the three low bytes are blended, so the result has no alpha byte.
            int a = (c0 >> shift) & 0xFF;
            int b = (c1 >> shift) & 0xFF;
            // For example, halfway (32768) from channel 0 to 255 gives 127.
            int c = a + (int)(((long)(b - a) * t) >> 16);
            color |= (c < 0 ? 0 : c > 255 ? 255 : c) << shift;
        }
        return color;
    }

    public static void setColor(Graphics g, int c)
    {
        g.setColor(c);
    }

    /**
     * Darkens the area with half of colour c.
     */
    public static void shadeRect(Graphics g, int c, int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0)
            return;
        // A new w*h pixel array and image are made on every call.
        int[] shade = new int[w * h];
        for (int i = 0; i < shade.length; i++)
            shade[i] = 0x80000000 | (c & 0xFFFFFF);
        g.drawImage(Image.createRGBImage(shade, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

}
