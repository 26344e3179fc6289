package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public final class TextLayout extends Scene {
    public int align;
    public int scrollY;
    public int fixedLineHeight;
    public Rect contentArea;
    private Vector items;
    private boolean laidOut;
    private boolean newLinePending;
    private int lineCount;
    private int scrollFixed;
    private Vector lineStarts;

    private Rect savedBounds;
    private Rect clipBounds;

    public TextLayout() {
        lineStarts = new Vector();
        align = 0;
        fixedLineHeight = -1;
        newLinePending = false;
        contentArea = new Rect(0, 0, 0, 0);
        lineCount = 0;
        scrollY = 0;
        laidOut = true;
        scrollFixed = 0;
        clipBounds = new Rect(0, 0, 0, 0);
        items = new Vector();
    }

    public final void clearAll() {
        newLinePending = false;
        items.removeAllElements();
        lineStarts.removeAllElements();
        contentArea.height = 0;
        laidOut = false;
    }

    public final void onEnter() {
        onLayout();
    }

    public final void onExit() {
        clearAll();
    }

    private boolean isLineBreakAt(int index) {
        for (int i = 0; i < lineStarts.size(); i++) {
            if (((Integer) lineStarts.elementAt(i)).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    public final void onLayout() {
        laidOut = false;
        lineCount = 0;
        scrollFixed = 0;
        scrollY = 0;

        int count = items.size();

        int i = 0;
        while (i < count) {
            ((Widget) items.elementAt(i)).update();
            i++;
        }

        int maxX = 0;
        int maxY = 0;
        int runningY = 0;
        Vector starts = new Vector();
        Vector counts = new Vector();
        Vector heights = new Vector();
        int k2 = 0;
        int l2 = 0;

        if ((align & 128) != 0) {
            this.bounds.width = (short) ClipState.screenWidth;
        }

        int j;
        for (j = 0; j < count; j++) {
            Rect rect;
            Widget w = (Widget) items.elementAt(j);
            if (k2 > 0 && runningY + (rect = w.bounds).width > this.bounds.width || isLineBreakAt(j)) {
                maxX += fixedLineHeight == -1 ? maxY : fixedLineHeight;
                l2 = FixedPoint.max(l2, runningY);
                starts.addElement(new Integer(runningY));
                counts.addElement(new Integer(k2));
                heights.addElement(new Integer(maxY));
                runningY = maxY = k2 = 0;
            }
            maxY = FixedPoint.max(maxY, (rect = w.bounds).height);
            rect.posX = (short) runningY;
            rect.posY = (short) maxX;
            runningY += rect.width;
            k2++;
        }

        maxX += fixedLineHeight == -1 ? maxY : fixedLineHeight;
        int m2 = FixedPoint.max(l2, runningY);
        starts.addElement(new Integer(runningY));
        counts.addElement(new Integer(k2));
        heights.addElement(new Integer(maxY));

        if ((align & 128) != 0) {
            this.bounds.width = (short) m2;
        }

        int n2 = maxX;

        if (align != 0) {
            j = 0;
            int k1 = starts.size();
            int l1 = ((Integer) counts.elementAt(0)).intValue();
            int i2 = ((Integer) starts.elementAt(0)).intValue();
            int k2b = 0;
            short sy = 0;
            int localMaxY = ((Integer) heights.elementAt(0)).intValue();

            for (int ci = 0; ci < count; ci++) {
                Widget w = (Widget) items.elementAt(ci);
                Rect r = w.bounds;

                if (sy != r.posY || isLineBreakAt(ci)) {
                    sy = r.posY;
                    k2b = 0;
                    j++;
                    i2 = ((Integer) starts.elementAt(j)).intValue();
                    l1 = ((Integer) counts.elementAt(j)).intValue();
                    localMaxY = ((Integer) heights.elementAt(j)).intValue();
                }

                if ((align & 1) != 0) {
                    r.posX = (short) (r.posX + ((this.bounds.width - i2) / 2));
                } else if ((align & 4) != 0) {
                    if ((align & 16) != 0) {
                        if (l1 > 1) {
                            r.posX = (short) (r.posX + ((this.bounds.width - i2) * k2b) / (l1 - 1));
                        } else {
                            r.posX = (short) (r.posX + ((this.bounds.width - i2) / 2));
                        }
                    } else {
                        r.posX = (short) (r.posX + ((this.bounds.width - i2) * (k2b + 1)) / (l1 + 2));
                    }
                } else if ((align & 512) != 0) {
                    r.posX = (short) (r.posX + (this.bounds.width - i2));
                }

                if ((align & 2) != 0) {
                    int off = (this.bounds.height - n2) / 2;
                    if (off > 0) {
                        r.posY = (short) (r.posY + off);
                    }
                } else if ((align & 8) != 0) {
                    if ((align & 32) != 0) {
                        if (k1 > 1) {
                            r.posY = (short) (r.posY + ((this.bounds.height - n2) * j) / (k1 - 1));
                        }
                    } else {
                        r.posY = (short) (r.posY + ((this.bounds.height - n2) / 2));
                    }
                }

                if (fixedLineHeight != -1 && fixedLineHeight > r.height) {
                    r.posY = (short) (r.posY + (fixedLineHeight - r.height >> 1));
                }

                if (fixedLineHeight == -1 && localMaxY > r.height) {
                    r.posY = (short) (r.posY + (localMaxY - r.height >> 1));
                }

                k2b++;
            }
        }

        contentArea.posX = 0;
        contentArea.posY = (short) ((align & 2) != 0 ? (this.bounds.height - n2) / 2 : 0);
        contentArea.posY = (short) FixedPoint.max(0, contentArea.posY);
        contentArea.width = this.bounds.width;
        contentArea.height = (short) n2;

        if ((align & 256) != 0) {
            this.bounds.height = contentArea.height;
        }

        laidOut = true;
    }

    public final void appendText(Font font, String text) {
        laidOut = false;

        int i = 0;
        while (i < text.length()) {
            if (newLinePending) {
                this.lineStarts.addElement(new Integer(items.size()));
                newLinePending = false;
            }

            int spacePos = text.indexOf(' ', i) + 1;
            int newlinePos = text.indexOf('\n', i) + 1;
            int endPos;

            if (spacePos > 0 && (spacePos < newlinePos || newlinePos == 0)) {
                endPos = spacePos;
            } else if (newlinePos > 0) {
                endPos = newlinePos;
                newLinePending = true;
            } else {
                endPos = text.length();
            }

            String substr = text.substring(i, endPos);
            Label label = new Label(font, substr);
            this.items.addElement(label);

            i = endPos;
        }
    }

    public final void paint(Graphics g) {
        if (!laidOut) {
            return;
        }

        ClipState.set(this.bounds);

        for (int i = 0; i < items.size(); i++) {
            Widget w;
            // Item positions are relative to this layout's bounds
            if ((w = (Widget) items.elementAt(i)).bounds.posX + w.bounds.width > 0
                    && w.bounds.posX < this.bounds.width
                    && w.bounds.posY + w.bounds.height + this.scrollY > 0
                    && w.bounds.posY + this.scrollY < this.bounds.height) {
                if (!laidOut) {
                    break;
                }

                savedBounds = w.bounds;

                this.clipBounds.posX = (short) (this.bounds.posX + w.bounds.posX);
                this.clipBounds.posY = (short) (this.bounds.posY + w.bounds.posY + this.scrollY);
                this.clipBounds.width = (short) (FixedPoint
                        .min(this.clipBounds.posX + w.bounds.width, this.bounds.posX + this.bounds.width) - this.clipBounds.posX);
                this.clipBounds.height = (short) (FixedPoint
                        .min(this.clipBounds.posY + w.bounds.height, this.bounds.posY + this.bounds.height) - this.clipBounds.posY);

                w.bounds = this.clipBounds;
                w.paint(g);
                w.bounds = savedBounds;
            }
        }

        ClipState.reset();
    }

    public final void onFrame() {}

    public final boolean scroll(int delta) {
        int l1 = scrollFixed;
        int maxScrollPx = -contentArea.posY;
        int minScrollPx = -FixedPoint.max(0, contentArea.height - bounds.height);
        // Scroll offset is kept in 16.16 fixed point
        int maxScrollFixed = minScrollPx < 0 ? -(-minScrollPx << 16) : minScrollPx << 16;
        int minScrollFixed = maxScrollPx < 0 ? -(-maxScrollPx << 16) : maxScrollPx << 16;

        scrollFixed = FixedPoint.clamp(scrollFixed + delta, maxScrollFixed, minScrollFixed);
        scrollY = scrollFixed < 0 ? -(-scrollFixed >> 16) : scrollFixed >> 16;

        if (l1 != scrollFixed || delta == 0) {
            return true;
        }

        return false;
    }
}
