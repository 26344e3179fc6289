/*
 * Base visual element whose bounds default to the whole screen; update and paint do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{

    public Rect bounds;

    public Widget()
    {
        this.bounds = new Rect(0, 0, ClipState.screenWidth, ClipState.screenHeight);
    }

    public void update()
    {
    }

    public void paint(Graphics g)
    {
    }

}
