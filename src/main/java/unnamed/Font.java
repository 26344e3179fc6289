package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: the glyphs are the frames of a SpriteBank frame set, in
 * the order of the characters in SpriteBank.characters. Where the frame set is
 * missing, the device's font draws the text.
 */
public final class Font
{

    public int lineGap;
    public int baseline;
    public int tracking;

    private IconFont glyphs;
    private String characters;
    private javax.microedition.lcdui.Font deviceFont;

    public Font(SpriteBank bank, String name)
    {
        glyphs = bank.getFrameSet(name);
        characters = SpriteBank.characters;
        if (glyphs == null)
            deviceFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
    }

    public Font(Font font)
    {
        lineGap = font.lineGap;
        baseline = font.baseline;
        tracking = font.tracking;
        glyphs = font.glyphs;
        characters = font.characters;
        deviceFont = font.deviceFont;
    }

    public final short getHeight()
    {
        if (glyphs == null)
            return (short)deviceFont.getHeight();
        return (short)(glyphs.frameHeight(0) + lineGap);
    }

    public final short stringWidth(String s)
    {
        if (glyphs == null)
            return (short)deviceFont.stringWidth(s);

        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += glyphWidth(s.charAt(i)) + tracking;
        return (short)width;
    }

    private int glyphWidth(char c)
    {
        int frame = characters.indexOf(c);
        return frame == -1 ? glyphs.frameWidth(0) / 2 : glyphs.frameWidth(frame);
    }

    /**
     * Draws s with its top left at (x, y), inside the rectangle clip and the
     * clip of ClipState.
     */
    public final void drawString(Graphics g, String s, int x, int y, Rect clip)
    {
        Rect outer = ClipState.clip;
        int left = Math.max(clip.posX, outer.posX);
        int top = Math.max(clip.posY, outer.posY);
        int right = Math.min(clip.posX + clip.width, outer.posX + outer.width);
        int bottom = Math.min(clip.posY + clip.height, outer.posY + outer.height);
        if (right <= left || bottom <= top)
            return;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(left, top, right - left, bottom - top);

        if (glyphs == null) {
            // a dark shadow keeps the light text readable on any background
            g.setFont(deviceFont);
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int frame = characters.indexOf(c);
                if (frame != -1) {
                    glyphs.drawFrame(g, frame, x, y + baseline);
                    g.setClip(left, top, right - left, bottom - top);
                }
                x += glyphWidth(c) + tracking;
            }
        }

        g.setClip(cx, cy, cw, ch);
    }

}
