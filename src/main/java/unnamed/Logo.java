/*
 * A widget showing one frame of a frame set, sized to that frame and drawn at its position less
 * the frame's pivot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a frame set.
 */
public final class Logo extends Widget
{

    private IconFont icon;
    private int frame;

    public Logo(IconFont icon, int frame)
    {
        this.icon = icon;
        this.frame = frame;
        bounds.width = icon.frameWidth(frame);
        bounds.height = icon.frameHeight(frame);
    }

    public final void paint(Graphics g)
    {
        icon.drawFrame(g, frame, bounds.posX, bounds.posY);
    }

}
