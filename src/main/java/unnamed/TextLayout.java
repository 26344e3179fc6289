/*
 * Flows widgets, built from text as one Label per word, into wrapped lines inside this scene's
 * bounds, aligns them by bit flags in align, and paints the visible ones with vertical scrolling.
 * appendText only queues labels and forced line starts. onLayout, also run by onEnter, updates
 * each widget, assigns positions relative to bounds and sets laidOut, without which paint draws
 * nothing. scroll keeps scrollY within limits taken from contentArea and bounds, and paint offsets
 * every item by it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public final class TextLayout extends Scene {
    /**
     * Bit flags read by onLayout: 1, 4 (optionally with 16) or 512 choose horizontal placement; 2,
     * or 8 (optionally with 32), choose vertical placement; 128 sizes the width and 256 the height
     * to the content.
     */
    public int align;
    public int scrollY;
    /**
     * -1 makes each line as tall as its tallest item; any other value is used as the step between
     * lines.
     */
    public int fixedLineHeight;
    /**
     * Area covered by the laid-out lines, relative to bounds; scroll takes its limits from posY
     * and height.
     */
    public Rect contentArea;
    private Vector items;
    private boolean laidOut;
    /**
     * Set when a word ended in a newline, so the next appended word opens a new line.
     */
    private boolean newLinePending;
    private int lineCount;
    /**
     * 16.16 fixed-point form of scrollY, which keeps sub-pixel deltas across calls.
     */
    private int scrollFixed;
    /**
     * Item indexes, as Integer objects, that must start a new line.
     */
    private Vector lineStarts;

    /**
     * Scratch rectangles used by paint to swap each widget's bounds for its on-screen rectangle;
     * one clipBounds instance is shared by all items.
     */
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

    /**
     * Linear scan, so layout cost grows with items times forced breaks.
     */
    private boolean isLineBreakAt(int index) {
        for (int i = 0; i < lineStarts.size(); i++) {
            if (((Integer) lineStarts.elementAt(i)).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs in two passes. The first places items left to right and wraps when the next item would
     * overflow bounds.width or its index is in lineStarts; it records each line's width, item
     * count and height. A line with no items yet takes the next item regardless of width, so an
     * item wider than bounds sits alone on its own line. The second pass runs only when align is
     * nonzero and shifts items within their line and the block within bounds.
     */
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

        int lineY = 0;
        int lineHeight = 0;
        int lineWidth = 0;
        Vector widths = new Vector();
        Vector counts = new Vector();
        Vector heights = new Vector();
        int lineItemCount = 0;
        int widest = 0;

        // With bit 128 the wrap width is the screen width; after the pass the width shrinks to the
        // content.
        if ((align & 128) != 0) {
            this.bounds.width = (short) ClipState.screenWidth;
        }

        int j;
        for (j = 0; j < count; j++) {
            Widget w = (Widget) items.elementAt(j);
            Rect rect = w.bounds;
            if (lineItemCount > 0 && lineWidth + rect.width > this.bounds.width || isLineBreakAt(j)) {
                lineY += fixedLineHeight == -1 ? lineHeight : fixedLineHeight;
                widest = FixedPoint.max(widest, lineWidth);
                widths.addElement(new Integer(lineWidth));
                counts.addElement(new Integer(lineItemCount));
                heights.addElement(new Integer(lineHeight));
                lineWidth = lineHeight = lineItemCount = 0;
            }
            lineHeight = FixedPoint.max(lineHeight, rect.height);
            rect.posX = (short) lineWidth;
            rect.posY = (short) lineY;
            lineWidth += rect.width;
            lineItemCount++;
        }

        // Closes the last line. With no items this records one empty line, and lineY stays 0
        // unless fixedLineHeight is set.
        lineY += fixedLineHeight == -1 ? lineHeight : fixedLineHeight;
        int contentWidth = FixedPoint.max(widest, lineWidth);
        widths.addElement(new Integer(lineWidth));
        counts.addElement(new Integer(lineItemCount));
        heights.addElement(new Integer(lineHeight));

        if ((align & 128) != 0) {
            this.bounds.width = (short) contentWidth;
        }

        int contentHeight = lineY;

        if (align != 0) {
            j = 0;
            int lines = widths.size();
            int itemsInLine = ((Integer) counts.elementAt(0)).intValue();
            int widthOfLine = ((Integer) widths.elementAt(0)).intValue();
            int indexInLine = 0;
            short lineTop = 0;
            int heightOfLine = ((Integer) heights.elementAt(0)).intValue();

            for (int ci = 0; ci < count; ci++) {
                Widget w = (Widget) items.elementAt(ci);
                Rect r = w.bounds;

                // Line changes are detected from the posY set in the first pass, read before this
                // iteration shifts it. lineTop keeps that unshifted value, so later items on the
                // same line still match, and j indexes the per-line vectors.
                if (lineTop != r.posY || isLineBreakAt(ci)) {
                    lineTop = r.posY;
                    indexInLine = 0;
                    j++;
                    widthOfLine = ((Integer) widths.elementAt(j)).intValue();
                    itemsInLine = ((Integer) counts.elementAt(j)).intValue();
                    heightOfLine = ((Integer) heights.elementAt(j)).intValue();
                }

                // Example: bounds.width 100 and a line of widths 30, 30, 20 leave 20 free. Bit 1
                // moves each item by 10. Bits 4 and 16 add 20*index/2, giving 0, 10, 20, so the
                // last item ends at 100. Bit 4 alone adds 20*(index+1)/5, giving 4, 8, 12. Bit 512
                // adds 20 to every item.
                if ((align & 1) != 0) {
                    r.posX = (short) (r.posX + ((this.bounds.width - widthOfLine) / 2));
                } else if ((align & 4) != 0) {
                    if ((align & 16) != 0) {
                        if (itemsInLine > 1) {
                            r.posX = (short) (r.posX + ((this.bounds.width - widthOfLine) * indexInLine) / (itemsInLine - 1));
                        } else {
                            r.posX = (short) (r.posX + ((this.bounds.width - widthOfLine) / 2));
                        }
                    } else {
                        r.posX = (short) (r.posX + ((this.bounds.width - widthOfLine) * (indexInLine + 1)) / (itemsInLine + 2));
                    }
                } else if ((align & 512) != 0) {
                    r.posX = (short) (r.posX + (this.bounds.width - widthOfLine));
                }

                // Bit 2 moves the block only when it fits (positive offset). Bit 8 with 32 spreads
                // the lines so the last one reaches the bottom. Bit 8 alone applies the half
                // offset even when it is negative.
                if ((align & 2) != 0) {
                    int off = (this.bounds.height - contentHeight) / 2;
                    if (off > 0) {
                        r.posY = (short) (r.posY + off);
                    }
                } else if ((align & 8) != 0) {
                    if ((align & 32) != 0) {
                        if (lines > 1) {
                            r.posY = (short) (r.posY + ((this.bounds.height - contentHeight) * j) / (lines - 1));
                        }
                    } else {
                        r.posY = (short) (r.posY + ((this.bounds.height - contentHeight) / 2));
                    }
                }

                // Items shorter than their line are centred vertically within it, using
                // fixedLineHeight or the recorded line height.
                if (fixedLineHeight != -1 && fixedLineHeight > r.height) {
                    r.posY = (short) (r.posY + (fixedLineHeight - r.height >> 1));
                }

                if (fixedLineHeight == -1 && heightOfLine > r.height) {
                    r.posY = (short) (r.posY + (heightOfLine - r.height >> 1));
                }

                indexInLine++;
            }
        }

        contentArea.posX = 0;
        // Matches the bit-2 offset, clamped at 0 like the per-item shift.
        contentArea.posY = (short) ((align & 2) != 0 ? (this.bounds.height - contentHeight) / 2 : 0);
        contentArea.posY = (short) FixedPoint.max(0, contentArea.posY);
        contentArea.width = this.bounds.width;
        contentArea.height = (short) contentHeight;

        if ((align & 256) != 0) {
            this.bounds.height = contentArea.height;
        }

        laidOut = true;
    }

    /**
     * Splits text into words, each ending just after a space or newline that it keeps, plus a
     * final word with no delimiter. Example: "ab cd\nef" gives "ab ", "cd\n" and "ef", and records
     * the index of "ef" in lineStarts. Positions stay unset until onLayout runs.
     */
    public final void appendText(Font font, String text) {
        laidOut = false;

        int i = 0;
        while (i < text.length()) {
            if (newLinePending) {
                this.lineStarts.addElement(new Integer(items.size()));
                newLinePending = false;
            }

            // indexOf gives -1 when the character is absent, so after +1 a 0 means not found and
            // any other value is the index just past the delimiter.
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

    /**
     * Clips to bounds and draws only items whose rectangle, shifted by scrollY, overlaps bounds.
     * Each drawn widget briefly gets clipBounds, its absolute position with width and height cut
     * at the right and bottom edges of bounds, and its own rectangle is restored right after its
     * paint.
     */
    public final void paint(Graphics g) {
        if (!laidOut) {
            return;
        }

        ClipState.set(this.bounds);

        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            // Item positions are relative to this layout's bounds
            if (w.bounds.posX + w.bounds.width > 0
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

    /**
     * delta is in 16.16 fixed point, so -5<<16 moves the content 5 pixels up. The upper limit is
     * -contentArea.posY and the lower limit is minus the amount the content overruns bounds.
     * Example: content 300 high in bounds 100 with posY 0 allows -200..0 pixels. Returns true when
     * the position changed or delta was 0.
     */
    public final boolean scroll(int delta) {
        int before = scrollFixed;
        int maxScrollPx = -contentArea.posY;
        int minScrollPx = -FixedPoint.max(0, contentArea.height - bounds.height);
        // Scroll offset is kept in 16.16 fixed point
        int minScrollFixed = minScrollPx << 16;
        int maxScrollFixed = maxScrollPx << 16;

        scrollFixed = FixedPoint.clamp(scrollFixed + delta, minScrollFixed, maxScrollFixed);
        // Negating before the shift truncates toward zero, so -1.5 pixels becomes -1 rather than
        // -2.
        scrollY = scrollFixed < 0 ? -(-scrollFixed >> 16) : scrollFixed >> 16;

        if (before != scrollFixed || delta == 0) {
            return true;
        }

        return false;
    }
}
