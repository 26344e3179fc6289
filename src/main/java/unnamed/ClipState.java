package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: screen size and scaling (the layout was made for
 * 240x320), the keys as bits, and the clip that widgets draw in.
 */
public abstract class ClipState extends Canvas
{

    public static int screenWidth;
    public static int screenHeight;
    public static Rect screenRect;

    /** screen width over 240, 16.16 */
    public static int scale;

    public static boolean fullVersion = false;
    public static boolean debugMode = false;
    public static boolean keyLock = false;

    /** the clip that widgets draw in */
    static Rect clip;

    private static ClipState current;

    // keys held now, and pressed and released since the last frame
    private static int keysDown;
    private static int newPresses;
    private static int newReleases;

    // the keys as the frame sees them
    private static int held;
    private static int pressed;
    private static int released;

    static
    {
        // the screen size is needed before the first widget is made
        Canvas probe = new Canvas() {
            protected void paint(Graphics g)
            {
            }
        };
        probe.setFullScreenMode(true);
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        screenRect = new Rect(0, 0, screenWidth, screenHeight);
        scale = (screenWidth << 16) / 240;
        clip = screenRect;
    }

    public ClipState()
    {
        setFullScreenMode(true);
        current = this;
    }

    public static int scaleX(int v)
    {
        return (int)((long)v * screenWidth / 240);
    }

    public static int scaleY(int v)
    {
        return (int)((long)v * screenHeight / 320);
    }

    /**
     * The bit of a key: up/2 = 1, left/4 = 2, right/6 = 4, down/8 = 8,
     * fire/5 = 16, the soft keys 32768 and 65536, the other keys bits
     * between them.
     */
    private int keyBit(int keyCode)
    {
        switch (keyCode) {
          case KEY_NUM2: return 1;
          case KEY_NUM4: return 2;
          case KEY_NUM6: return 4;
          case KEY_NUM8: return 8;
          case KEY_NUM5: return 16;
          case KEY_NUM0: return 32;
          case KEY_NUM1: return 64;
          case KEY_NUM3: return 128;
          case KEY_NUM7: return 256;
          case KEY_NUM9: return 512;
          case KEY_STAR: return 1024;
          case KEY_POUND: return 2048;
          case -6: return 32768;
          case -7: return 65536;
        }

        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }

        switch (action) {
          case UP: return 1;
          case LEFT: return 2;
          case RIGHT: return 4;
          case DOWN: return 8;
          case FIRE: return 16;
        }
        return 4096;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        newPresses |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysDown &= ~bit;
        newReleases |= bit;
    }

    /**
     * Starts a frame: takes the presses and releases since the last one.
     * A key pressed and released between two frames counts as held for
     * this one.
     */
    public void tick()
    {
        pressed = newPresses;
        released = newReleases;
        held = keysDown | newPresses;
        newPresses = 0;
        newReleases = 0;
    }

    public static boolean isKeyHeld(int key)
    {
        return (held & key) != 0;
    }

    public static boolean isKeyPressed(int key)
    {
        return (pressed & key) != 0;
    }

    public static boolean wasKeyReleased(int key)
    {
        return (released & key) != 0;
    }

    public static boolean anyKeyPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    /**
     * Forgets every key: a key must be pressed again to count.
     */
    public static void clearKeys()
    {
        keysDown = newPresses = newReleases = 0;
        held = pressed = released = 0;
    }

    public static void set(Rect r)
    {
        clip = r;
    }

    public static void reset()
    {
        clip = screenRect;
    }

    public static void refresh()
    {
        if (current != null)
            current.repaint();
    }

}
