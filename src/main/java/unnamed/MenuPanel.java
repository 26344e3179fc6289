/*
 * Vertical menu scene that stacks its MenuItems down the panel with even gaps and lets key presses
 * move focus or activate the focused item. Focus moves with wraparound and skips items that are
 * unselectable or hidden, giving up after twice the item count of steps. onEnter settles focus,
 * updates every item and lays them out. onFrame then handles one key action per frame and hands a
 * selection to the item's parent's parent as onSelect, followed by show of the item's target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Scene
{

    /**
     * Index into items of the focused entry; the wrap loops below keep it within 0..size-1.
     */
    public int focusIndex;
    /**
     * Alignment bits tested against layoutFlags; CENTER is checked first, so it wins when both
     * bits are set.
     */
    public static final int MENU_ALIGN_RIGHT = 512;
    public static final int MENU_ALIGN_CENTER = 1;
    public int layoutFlags;
    public Vector items;

    public MenuPanel()
    {
        this.focusIndex = 0;
        this.items = new Vector();
        this.layoutFlags = MENU_ALIGN_CENTER;
    }

    /**
     * Links the item back to this panel; onFrame reaches the selection callback through
     * item.parent.parent, so items must be added here.
     */
    public final void addItem(MenuItem item)
    {
        this.items.addElement(item);
        item.parent = this;
    }

    public final void focusNext()
    {
        // A step bound of twice the item count ends the search when nothing is focusable, leaving
        // focus on the last index tried. Wrap example with 3 items: index 2 steps to 3, then drops
        // to 0.
        int maxTries = items.size() * 2;
        do {
            focusIndex++;
            while (focusIndex < 0) {
                focusIndex += items.size();
            }
            while (focusIndex > items.size() - 1) {
                focusIndex -= items.size();
            }
        } while (--maxTries > 0 &&
                ( !((MenuItem)items.elementAt(focusIndex)).selectable ||
                  ((MenuItem)items.elementAt(focusIndex)).hidden));
    }

    public final void onEnter()
    {
        int maxTries = items.size() * 2;
        // Stepping back one first makes the loop test the current index before any other, so a
        // usable focused item keeps focus.
        focusIndex--;
        do {
            focusIndex++;

            while (focusIndex < 0) {
                focusIndex += items.size();
            }

            while (focusIndex > items.size() - 1) {
                focusIndex -= items.size();
            }

        } while (--maxTries > 0 &&
                ( !((MenuItem)items.elementAt(focusIndex)).selectable ||
                  ((MenuItem)items.elementAt(focusIndex)).hidden));

        // Every item, hidden ones included, is updated before onLayout reads their bounds.
        for (int i = 0; i < items.size(); i++) {
            ((MenuItem)items.elementAt(i)).update();
        }

        onLayout();
    }

    public final void onExit()
    {
    }

    public final void onLayout()
    {
        int menuHeight = 0, offsetY, gap;
        int size = items.size();
        int numItems = 0;

        short maxWidth = 0;

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem)items.elementAt(i);
            if (item.hidden)
                continue;

            menuHeight += item.bounds.height;

            if (item.bounds.width > maxWidth)
                maxWidth = item.bounds.width;

            numItems++;
        }

        // gap is FixedPoint.min of ClipState.scaleX(20) and an even share of the leftover height,
        // split over one more gap than there are visible items. Example: panel height 200 and
        // three items of 40 give (200-120)/4 = 20 above, between and below.
        gap = com.dorbeno.j2me.lib.sys.FixedPoint.min(ClipState.scaleX(20), (this.bounds.height - menuHeight) / (numItems  + 1));

        if (this == com.dorbeno.j2me.game.MainMenu.mainMenu)
            gap = 0;

        offsetY = gap;

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem)items.elementAt(i);

            if (item.hidden)
                continue;

            Rect rect = item.bounds;
            // With neither alignment bit set, every item takes the same left edge, which centres
            // the widest item: panel width 100 and widest 60 put each item at posX + 20.
            if ((layoutFlags & MenuPanel.MENU_ALIGN_CENTER) != 0)
                rect.posX = (short)(this.bounds.posX + (this.bounds.width - rect.width) / 2);
            else if ((layoutFlags & MenuPanel.MENU_ALIGN_RIGHT) != 0)
                rect.posX = (short)(this.bounds.posX + (this.bounds.width - rect.width));
            else
                rect.posX = (short)(this.bounds.posX + (this.bounds.width - maxWidth) / 2);

            rect.posY = (short)(this.bounds.posY + offsetY);

            // Each item sits one gap below the previous item's bottom edge.
            offsetY += rect.height + gap;
        }
    }

    public final void paint(Graphics g)
    {
        int size = this.items.size();

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem)this.items.elementAt(i);

            if (item.hidden)
                continue;

            item.paint(g);
        }
    }

    public final void onFrame()
    {
        // Key 1 steps focus backwards with the same wrap, skip and step bound as focusNext; the
        // return keeps to one action per frame.
        if (ClipState.isKeyPressed(1)) {
            int maxTries = items.size() * 2;
            do {
                focusIndex--;

                while (focusIndex < 0)
                    focusIndex += items.size();

                while (focusIndex > items.size() - 1)
                    focusIndex -= items.size();

            } while (--maxTries > 0 &&
                !(((MenuItem)items.elementAt(focusIndex)).selectable &&
                !((MenuItem)items.elementAt(focusIndex)).hidden));
            return;
        }

        if (ClipState.isKeyPressed(8)) {
            this.focusNext();
            return;
        }

        // Either key 32768 or 16 activates the focused item; an unselectable one, possible when
        // nothing could take focus, is ignored.
        if (!ClipState.isKeyPressed(32768) && !ClipState.isKeyPressed(16))
            return;

        MenuItem selectedItem = (MenuItem)items.elementAt(focusIndex);

        if (!selectedItem.selectable)
            return;

        // The panel itself is passed as the scene; after the callback, an item with a target shows
        // that target animated.
        selectedItem.parent.parent.onSelect(selectedItem.parent, selectedItem);

        if (selectedItem.target != null)
            selectedItem.parent.parent.show(selectedItem.target, true);
    }
}
