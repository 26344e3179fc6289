/*
 * A menu entry that may hold a label; update sizes it to the label, or to zero without one, and
 * paint moves the label to the item's position before drawing it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item of a MenuPanel.
 */
public final class MenuItem extends Widget
{

    public Label label;
    public boolean hidden = false;
    public boolean visible = true;
    public boolean selectable;
    public MenuPanel parent;

    /** the scene the item opens, or null */
    public Scene target;

    public MenuItem(boolean selectable)
    {
        this.selectable = selectable;
    }

    public MenuItem(Scene target)
    {
        this(true);
        this.target = target;
    }

    /**
     * Sizes the item from its label.
     */
    public final void update()
    {
        bounds.width = label == null ? 0 : label.bounds.width;
        bounds.height = label == null ? 0 : label.bounds.height;
    }

    public final void paint(Graphics g)
    {
        if (label == null || !visible)
            return;
        // Copied on each paint because the item's bounds can change after the label was made.
        label.bounds.posX = bounds.posX;
        label.bounds.posY = bounds.posY;
        label.paint(g);
    }

}
