package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text, sized by its font.
 */
public final class Label extends Widget
{

    private Font font;
    private String text;

    public Label(Font font, String text)
    {
        this.font = font;
        // a line break ends the line; it is not drawn
        this.text = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        bounds.width = font.stringWidth(this.text);
        bounds.height = font.getHeight();
    }

    public final void paint(Graphics g)
    {
        font.drawString(g, text, bounds.posX, bounds.posY, bounds);
    }

}
