package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteBank
{

    /**
     * Hashtable: contains sprite frame sets
     */
    private Hashtable entries = new Hashtable();

    private static Image cachedImage = null;
    private static String cachedPath;

    /**
     * Bitmask of flags common to all frames in the index.
     */
    private byte flags;

    /**
     * List of all banks; Vector<SpriteBank>
     */
    private static Vector instances = new Vector();

    public static String characters;

    /**
     * Creates a new sprite bank
     *
     * @param baseFile the base file name of the index; the index file must
     *                 have extension .idx, and images must be .png.
     * @param preload  whether the images of all frames are loaded right away
     */
    public SpriteBank(String baseFile, boolean preload)
    {
        characters = "";
        InputStream stream = getClass().getResourceAsStream(baseFile + ".idx");

        if (stream != null)
            load(baseFile, stream, preload);

        instances.addElement(this);

        Application.updateLoading();
    }

    private void load(String baseFile, InputStream stream, boolean preload)
    {
        DataInputStream in = new DataInputStream(stream);

        Application.collectGarbage();
        String fileNoExt = baseFile.substring(1, baseFile.indexOf(".") < 0 ? baseFile.length() : baseFile.indexOf("."));

        try {
            // read the header
            in.readShort(); // unused header field
            flags = in.readByte();
            short cellSize = in.readShort();

            // read the frame sets; the counter advances once per frame
            short totalFrames = in.readShort();
            for (int i = 0; i < totalFrames; /* i incremented in loop */) {
                // read the frame set header
                short numFrames = in.readShort();
                String setName = in.readUTF();

                // create a hash entry for this frame set
                entries.put(setName, new IconFont());
                IconFont currFrameSet = (IconFont)entries.get(setName);

                // allocate the frame set
                currFrameSet.init(flags, numFrames, cellSize);

                // unpack all the frames
                for (int j = 0; j < numFrames; j++) {
                    // read the control vector
                    byte enables = in.readByte();
                    byte  imageNumber;
                    short frameX1, frameY1, frameWidth, frameHeight;
                    short pvtX, pvtY;
                    short bboxX, bboxY;
                    short ch;

                    // register the image file of this frame
                    imageNumber = in.readByte();
                    String imagePath;

                    if (imageNumber > 9)
                        imagePath = fileNoExt + "_" + imageNumber + ".png";
                    else
                        imagePath = fileNoExt + "_0" + imageNumber + ".png";

                    currFrameSet.addName(imagePath);
                    if (currFrameSet.frameIndices != null)
                        currFrameSet.frameIndices[j] = (byte)currFrameSet.indexOf(imagePath);

                    // read the vector
                    frameX1 = 0;
                    frameY1 = 0;
                    if ((enables & 0x4) != 0) {
                        // compact form: the size is stored as bytes and the
                        // three shorts after it are skipped
                        frameWidth = in.readByte();
                        frameHeight = in.readByte();

                        for (int skip = 0; skip < 3; skip++)
                            in.readShort();
                    } else {
                        // otherwise read shorts like normal
                        frameX1 = in.readShort();
                        frameY1 = in.readShort();
                        frameWidth = in.readShort();
                        frameHeight = in.readShort();
                    }

                    pvtX = pvtY = 0;
                    bboxX = bboxY = 0;

                    if ((enables & 1) != 0) {
                        pvtX = in.readShort();
                        pvtY = in.readShort();
                    }

                    if ((enables & 2) != 0) {
                        bboxX = in.readShort();
                        bboxY = in.readShort();
                    }

                    ch = -1;
                    if ((flags & 1) != 0)
                        ch = in.readShort();

                    // insert the frame using the coords we read
                    currFrameSet.setFrame(
                        j, frameX1, frameY1, frameWidth, frameHeight,
                        pvtX, bboxX, pvtY, bboxY);

                    if (preload) {
                        byte imageIndex = currFrameSet.frameIndices != null
                            ? currFrameSet.frameIndices[j] : 0;

                        if (currFrameSet.images[imageIndex] == null) {
                            String addImagePath = (String)currFrameSet.names.elementAt(imageIndex);

                            // reuse the last loaded image if it belongs to the same file
                            if (cachedImage == null || cachedPath.compareTo(addImagePath) != 0) {
                                cachedImage = null;
                                cachedImage = SpriteBank.getImage("/" + addImagePath);
                                cachedPath = addImagePath;
                            }
                            currFrameSet.images[imageIndex] = cachedImage;
                        }
                    }

                    if ((flags & 1) != 0)
                        characters += (char)ch;

                    i++;
                }
            }

            // additional frame sets holding plain frames only
            if ((flags & 4) != 0) {
                // read all the frames from this section
                short numFrames = in.readShort();

                for (int i = 0; i < numFrames; /* i incremented in loop */) {
                    // read the frame set header
                    short frameCount = in.readShort();
                    String setName = in.readUTF();

                    // create a hash entry for this frame set
                    entries.put(setName, new IconFont());
                    IconFont currFrameSet = (IconFont)entries.get(setName);

                    // allocate the frame set
                    currFrameSet.init((byte)0, frameCount, (short)1);

                    // unpack all the frames
                    for (int j = 0; j < frameCount; j++) {
                        // read the vector
                        short frameX1 = in.readShort();
                        short frameY1 = in.readShort();
                        short frameWidth = in.readShort();
                        short frameHeight = in.readShort();

                        // insert the frame using the coords we read
                        currFrameSet.setFrame(j, frameX1, frameY1, frameWidth, frameHeight, 0, 0, 0, 0);
                        i++;
                    }

                }
            }

            in.close();
        } catch (IOException e) {}

        Application.collectGarbage();
    }

    public static Image getImage(String fileName)
    {

        int sbIt = 0;
        Image img = null;

        while (sbIt < instances.size()) {

            SpriteBank bank = (SpriteBank)instances.elementAt(sbIt++);

            for (Enumeration e = bank.entries.elements(); e.hasMoreElements();) {
                IconFont frameSet = (IconFont)e.nextElement();
                int imgIt = 0;
                while (imgIt < frameSet.names.size()) {
                    String imgPath = "/" + frameSet.names.elementAt(imgIt);
                    if (frameSet.images[imgIt] != null && fileName.equals(imgPath)) {
                        img = frameSet.images[imgIt];
                        break;
                    }
                    imgIt++;
                }

                if (img != null)
                    break;
            }

            if (img != null)
                return img;
        }

        // the image is not in any of the memory frame sets, so load it
        Application.updateLoading();
        Application.collectGarbage();
        try {
            System.out.println("Loading PNG " + fileName);
            img = Image.createImage(fileName);
            Application.collectGarbage();
        } catch (Exception e) {
            System.out.println("null image");
            System.out.println("** Failed loading PNG " + fileName + " **");
            return null;
        }

        return img;
    }

    public final IconFont getFrameSet(String setName)
    {
        return (IconFont)entries.get(setName);
    }

    public final void releaseAll()
    {
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            ((IconFont)e.nextElement()).releaseAll();
        }
    }

    public final void initAll()
    {
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            ((IconFont)e.nextElement()).initAll();
        }
    }

}
