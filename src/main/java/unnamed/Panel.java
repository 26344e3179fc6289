package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text with a scroll bar.
 */
public final class Panel extends Scene
{

    public TextLayout layout;
    public ProgressBar scroller;

    public Panel()
    {
        layout = new TextLayout();
        scroller = new ProgressBar(2);
    }

    public final void onEnter()
    {
        onLayout();
    }

    /**
     * Fits the text and the scroll bar to the bounds.
     */
    public final void onLayout()
    {
        int barWidth = ClipState.scaleX(4);
        layout.bounds.width = (short)(bounds.width - 2 * barWidth);
        layout.bounds.height = bounds.height;
        layout.onLayout();
        scroller.bounds.width = (short)barWidth;
        scroller.bounds.height = bounds.height;
        scroller.maxValue = layout.contentArea.height;
        scroller.visibleSize = bounds.height;
        scroller.setValue(0);
    }

    public final void paint(Graphics g)
    {
        // the bounds move while the panel slides: place the parts where it is now
        layout.bounds.posX = (short)(bounds.posX + scroller.bounds.width);
        layout.bounds.posY = bounds.posY;
        scroller.bounds.posX = (short)(bounds.posX + bounds.width - scroller.bounds.width);
        scroller.bounds.posY = bounds.posY;
        layout.paint(g);
        scroller.paint(g);
    }

}
