/*
 * Holds a set of frames, each a rectangle cut from one of several images, with a pivot to draw it
 * by. init sizes every per-frame array, addName records image paths in order, setFrame fills a
 * frame's rectangle and pivot, and initAll loads each named image into the slot of the same index.
 * drawFrame then draws a frame through a clip so only its rectangle shows. releaseAll empties the
 * image slots, and drawing does nothing until initAll runs again; load does the whole sequence for
 * a one-frame set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame set of a SpriteBank: frames cut from one or more images.
 */
public final class IconFont
{

    /** set when a draw changed the clip */
    public static boolean clipDirty = false;

    public int frameCount;
    public int style;
    public Vector names;
    public Image[] images;
    /**
     * Gives, per frame, the slot of images the frame is cut from; all zero after init, so every
     * frame uses image 0 until set.
     */
    public byte[] frameIndices;

    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;
    private short[] pivotX;
    private short[] pivotY;

    public final void init(byte flags, int frames, short cellSize)
    {
        style = flags;
        frameCount = frames;
        names = new Vector();
        images = new Image[frames];
        frameIndices = new byte[frames];
        frameX = new short[frames];
        frameY = new short[frames];
        frameW = new short[frames];
        frameH = new short[frames];
        pivotX = new short[frames];
        pivotY = new short[frames];
    }

    /**
     * Duplicates are skipped so each path keeps one index, which initAll uses as its image slot.
     */
    public final void addName(String path)
    {
        if (!names.contains(path))
            names.addElement(path);
    }

    public final int indexOf(String path)
    {
        return names.indexOf(path);
    }

    public final void setFrame(int j, int x, int y, int w, int h, int pvtX, int bboxX, int pvtY, int bboxY)
    {
        frameX[j] = (short)x;
        frameY[j] = (short)y;
        frameW[j] = (short)w;
        frameH[j] = (short)h;
        pivotX[j] = (short)pvtX;
        pivotY[j] = (short)pvtY;
    }

    public final short frameWidth(int i)
    {
        return frameW[i];
    }

    public final short frameHeight(int i)
    {
        return frameH[i];
    }

    /**
     * Draws frame i with its top left (less the pivot) at (x, y); nothing
     * while the images are released.
     */
    public final void drawFrame(Graphics g, int i, int x, int y)
    {
        Image image = images[frameIndices[i]];
        if (image == null)
            return;

        x -= pivotX[i];
        y -= pivotY[i];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Example: a 16x16 frame at (32, 0) in the image with pivot (8, 8), drawn at (100, 50):
        // the clip is (92, 42, 16, 16) and the image goes at (60, 42), so its pixel (32, 0) lands
        // on (92, 42).
        g.setClip(x, y, frameW[i], frameH[i]);
        g.drawImage(image, x - frameX[i], y - frameY[i], Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so later draws are not cut to this frame.
        g.setClip(cx, cy, cw, ch);
    }

    public final void initAll()
    {
        for (int i = 0; i < names.size(); i++) {
            // Only empty slots are loaded, so a repeated call keeps loaded images; slot i comes
            // from name i, so there can be no more names than the frame count given to init.
            if (images[i] == null)
                images[i] = SpriteBank.getImage("/" + names.elementAt(i));
        }
    }

    public final void releaseAll()
    {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }

    /**
     * A set of one frame: the whole image. The set exists even where the
     * image is missing.
     */
    public static IconFont load(String png)
    {
        IconFont set = new IconFont();
        set.init((byte)0, 1, (short)1);
        // The path's first character is dropped here, and initAll puts "/" back in front.
        set.addName(png.substring(1));
        set.initAll();
        Image image = set.images[0];
        if (image != null)
            set.setFrame(0, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 0, 0);
        return set;
    }

}
