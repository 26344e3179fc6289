/*
 * Grid scene whose rows each hold their own number of cells, laid out by weights: a negative
 * weight sizes a row or cell from its children, and non-negative weights split the remaining
 * height or width in proportion. initRow must run for a row before setChild fills its cells.
 * onLayout first measures rows, then positions each row's children, writing bounds relative to the
 * table's origin. paint adds that origin and clips each child to the table's right and bottom
 * edges, and onExit and onFrame are forwarded only to children that are themselves Scenes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TableLayout extends Scene
{

    /**
     * Per-cell column weights, each 1 after initRow; a negative weight makes the cell as wide as
     * its child, which must then be non-null.
     */
    public int[][] weights;
    public int[] rowWeights;
    /**
     * Per-cell flags: bit 1 centres the child horizontally keeping its width, bit 2 centres it
     * vertically keeping its height; without them the child is stretched to fill the cell.
     */
    private int[][] cellFlags;
    private int rowCount;
    /**
     * Row arrays stay null until initRow; single cells may stay null and are skipped when
     * measuring, painting and forwarding calls.
     */
    private Widget[][] children;
    /**
     * One rectangle, overwritten for each child during paint and swapped in as that child's
     * bounds.
     */
    private Rect clipRect;
    /**
     * Holds the child's own bounds while clipRect stands in for them.
     */
    private Rect savedBounds;

    public TableLayout(int rows)
    {
        this.clipRect = new Rect(0, 0, 0, 0);
        this.rowCount = rows;
        this.children = new Widget[rows][];
        this.weights = new int[rows][];
        this.cellFlags = new int[rows][];
        this.rowWeights = new int[rows];
    }

    /**
     * initialize a row with the chosen amount of columns and weight.
     *
     * rowWeight section:
     * if weight < 0: height of the tallest child in the row
     * if weight >= 0: share of the remaining height proportionate to the
     *                 nonnegative weights of all rows; rows of weight 0
     *                 are not painted
     **/
    public final void initRow(int row, int cols, int weight)
    {
        // Each cell starts at weight 1, so cells never given their own weight share width equally.
        this.rowWeights[row] = weight;
        this.weights[row] = new int[cols];
        for (int i = 0; i < cols; i++)
            this.weights[row][i] = 1;
        this.cellFlags[row] = new int[cols];
        this.children[row] = new Widget[cols];
    }

    public final void setChild(int row, int col, Widget w, int weight, int flags)
    {
        this.weights[row][col] = weight;
        this.cellFlags[row][col] = flags;
        this.children[row][col] = w;
    }

    public void onEnter()
    {
        onLayout();
    }

    public final void onExit()
    {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.children[i] == null)
                continue;

            for (int j = 0; j < this.children[i].length; j++) {
                Widget child = this.children[i][j];

                if (child instanceof Scene) {
                    ((Scene)child).onExit();
                }
            }
        }

    }

    public void onLayout()
    {

        try {
            /* distribute rows; size them based on children */
            int totalRowWeight = 0;

            // Only non-negative row weights count toward the proportional share.
            for (int i = 0; i < this.rowCount; i++) {
                if (this.rowWeights[i] >= 0)
                    totalRowWeight += this.rowWeights[i];
            }

            int[] rowStart = new int[this.rowCount];
            int[] rowSize = new int[this.rowCount];
            int rowWeightSoFar = 0, fixedHeight = 0;
            int containerHeight = this.bounds.height;

            for (int i = 0; i < this.rowCount; i++) {
                int rowHeight = 0;

                if (this.children[i] != null) {
                    for (int j = 0; j < this.children[i].length; j++) {
                        if (this.children[i][j] == null)
                            continue;

                        // Each child is updated before its height is read; a child that throws is
                        // left out of its row's height.
                        try {
                            this.children[i][j].update();
                            rowHeight = com.dorbeno.j2me.lib.sys.FixedPoint.max(rowHeight, this.children[i][j].bounds.height);
                        } catch (Exception e) {}
                    }
                }

                // Only rows with negative weight consume fixed height.
                if (this.rowWeights[i] < 0) {
                    fixedHeight += rowHeight;
                }
            }

            int heightLeft;
            // With no spare height or no weights, weighted rows get zero height, the table shrinks
            // to the fixed rows' total, and a totalRowWeight of 1 avoids dividing by zero.
            if (containerHeight - fixedHeight == 0 || totalRowWeight == 0) {
                heightLeft = 0;
                this.bounds.height = (short)fixedHeight;
                totalRowWeight = 1;
            } else {
                heightLeft = containerHeight - fixedHeight;
            }


            int sumHeight = 0;
            for (int i = 0; i < this.rowCount; i++) {
                // Row edges come from fixed heights so far plus the cumulative weight share, so
                // sizes telescope and add up to heightLeft without rounding gaps. Example: height
                // 100, weights -1, 1, 3 and a tallest first-row child of 20 give heightLeft 80,
                // rows starting at 0, 20, 40 with sizes 20, 20, 60.
                rowStart[i] = sumHeight + rowWeightSoFar * heightLeft / totalRowWeight;
                if (this.rowWeights[i] >= 0) {
                    rowWeightSoFar += this.rowWeights[i];
                } else {
                    // Reuses the heights left by the first pass without updating the children
                    // again.
                    int rowHeight = 0;

                    if (this.children[i] != null) {
                        for (int j = 0; j < this.children[i].length; j++) {
                            if (this.children[i][j] == null)
                                continue;

                            rowHeight = com.dorbeno.j2me.lib.sys.FixedPoint.max(rowHeight, this.children[i][j].bounds.height);
                        }
                    }

                    sumHeight += rowHeight;
                }

                rowSize[i] = sumHeight + rowWeightSoFar * heightLeft / totalRowWeight - rowStart[i];
            }

            // Width candidate for the table: set to the current width by each row with spare
            // width, raised by max for rows without.
            int rowBound = 0;
            for (int i = 0; i < this.rowCount; i++) {
                if (this.weights[i] == null)
                    continue;

                int totalColWeight = 0;
                int fixedWidth = 0;
                int availableWidth = 0;
                int containerWidth = this.bounds.width;

                for (int j = 0; j < this.weights[i].length; j++) {
                    if (this.weights[i][j] >= 0)
                        totalColWeight += this.weights[i][j];
                    else
                        fixedWidth += this.children[i][j].bounds.width;
                }

                // Same fallback as for rows: weighted cells get zero width and a weight total of 1
                // avoids dividing by zero.
                if (containerWidth - fixedWidth == 0 || totalColWeight == 0) {
                    availableWidth = 0;
                    rowBound = com.dorbeno.j2me.lib.sys.FixedPoint.max(rowBound, fixedWidth);
                    totalColWeight = 1;
                } else {
                    availableWidth = containerWidth - fixedWidth;
                    rowBound = this.bounds.width;
                }

                try {
                    int colStart = 0, colWeightSoFar = 0;
                    for (int j = 0; j < this.weights[i].length; j++) {
                        Widget child = this.children[i][j];
                        if (child != null) {
                            // Column edges telescope like row edges. Example: width 120 and
                            // weights 1 and 2 give cells at 0 with width 40 and at 40 with width
                            // 80.
                            int x1 = colStart + colWeightSoFar * availableWidth / totalColWeight,
                                y1 = rowStart[i],
                                colWidth;

                            if (this.weights[i][j] >= 0)
                                colWeightSoFar += this.weights[i][j];
                            else
                                colStart += child.bounds.width;

                            colWidth = colStart + colWeightSoFar * availableWidth / totalColWeight - x1;

                            int rowHeight = rowSize[i];
                            // Vertical centring applies only when the child is shorter than the
                            // row; otherwise it is cut to the row height.
                            if ((this.cellFlags[i][j] & 2) != 0) {
                                if (rowHeight - child.bounds.height > 0)
                                    child.bounds.posY = (short)(y1 + (rowHeight - child.bounds.height) / 2);
                                else {
                                    child.bounds.posY = (short)y1;
                                    child.bounds.height = (short)rowHeight;
                                }
                            } else {
                                child.bounds.posY = (short)y1;
                                child.bounds.height = (short)rowHeight;
                            }

                            // A horizontally centred child wider than its cell keeps its width and
                            // starts at the cell's left edge.
                            if ((this.cellFlags[i][j] & 1) != 0) {
                                if (colWidth - child.bounds.width > 0)
                                    child.bounds.posX = (short)(x1 + (colWidth - child.bounds.width) / 2);
                                else {
                                    child.bounds.posX = (short)x1;
                                }
                            } else {
                                child.bounds.posX = (short)x1;
                                child.bounds.width = (short)colWidth;
                            }
                            // Nested Scenes lay out their own children once their bounds are set.
                            if (child instanceof Scene) {
                                ((Scene)child).onLayout();
                            }
                        } else
                            colWeightSoFar += this.weights[i][j];
                    }
                } catch (Exception e) {}
            }

            // Width stays unchanged when no row produced a candidate.
            if (rowBound != 0)
                this.bounds.width = (short)rowBound;

        } catch (Exception e) {}
    }

    public final void paint(Graphics g)
    {
        for (int i = 0; i < this.rowCount; i++) {
            // Rows with weight 0 are never painted, even if they hold children.
            if (this.children[i] == null ||
                this.rowWeights[i] == 0)
                continue;

            for (int j = 0; j < this.children[i].length; j++) {
                Widget w = this.children[i][j];
                try {
                    if (w == null)
                        continue;

                    // before attempting to call paint on children, fix the clipping rect
                    savedBounds = w.bounds;
                    // Child bounds are relative to the table, so the table origin is added and the
                    // size is cut at the table's right and bottom edges. Example: a table at x 10
                    // with width 100 and a child at 80 with width 50 give clip x 90 and width
                    // min(140, 110) - 90 = 20.
                    this.clipRect.posX = (short)(this.bounds.posX + w.bounds.posX);
                    this.clipRect.posY = (short)(this.bounds.posY + w.bounds.posY);
                    this.clipRect.width =
                        (short)(com.dorbeno.j2me.lib.sys.FixedPoint.min(this.clipRect.posX + w.bounds.width, this.bounds.posX + this.bounds.width)
                            - this.clipRect.posX);
                    this.clipRect.height =
                        (short)(com.dorbeno.j2me.lib.sys.FixedPoint.min(this.clipRect.posY + w.bounds.height, this.bounds.posY + this.bounds.height)
                            - this.clipRect.posY);

                    // Children lying wholly past those edges are not painted.
                    if (this.clipRect.width <= 0 || this.clipRect.height <= 0) {
                        w.bounds = savedBounds;
                        continue;
                    }

                    // The child paints with the clipped absolute rectangle as its bounds, then
                    // gets its own bounds back, also when painting throws.
                    w.bounds = this.clipRect;
                    w.paint(g);
                    w.bounds = savedBounds;
                } catch (Exception e) {
                    w.bounds = savedBounds;
                    e.printStackTrace();
                }
            }
        }

    }

    public void onFrame()
    {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.children[i] == null)
                continue;

            for (int j = 0; j < this.children[i].length; j++) {
                Widget child = this.children[i][j];
                if (child != null) {
                    // Only Scene children receive per-frame calls.
                    if (child instanceof Scene) {
                        ((Scene)child).onFrame();
                    }
                }
            }
        }
    }

}
