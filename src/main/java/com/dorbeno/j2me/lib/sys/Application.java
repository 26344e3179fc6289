package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's life cycle and the frame loop: each frame is timed, the
 * canvas ticked and repainted.
 */
public abstract class Application extends MIDlet implements Runnable
{

    /** the running MIDlet */
    public static Application instance;

    public static boolean paused;

    /** milliseconds of the last frame */
    public static int frameTime;

    /** the last frame in seconds, 16.16 */
    public static int frameDeltaFixed;

    /** a frame is never counted longer than this, so a stall doesn't jump the game */
    private static final int MAX_FRAME = 100;
    private static final int FRAME = 33;

    private static long lastFrame;
    private static Player player;

    private Canvas canvas;
    private Thread loop;
    private boolean running;

    protected Application()
    {
        instance = this;
    }

    /**
     * Builds the game and returns the canvas to show.
     */
    protected abstract Canvas start();

    /**
     * Advances the game by one frame.
     */
    protected abstract void tick();

    protected void startApp()
    {
        paused = false;
        if (loop == null) {
            canvas = start();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            loop = new Thread(this);
            loop.start();
        }
        resetTimer();
    }

    protected void pauseApp()
    {
        paused = true;
        stopSound();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        stopSound();
    }

    public void run()
    {
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int)Math.min(Math.max(now - lastFrame, 0), MAX_FRAME);
            lastFrame = now;
            frameDeltaFixed = (frameTime << 16) / 1000;

            tick();
            canvas.repaint();
            canvas.serviceRepaints();

            long rest = FRAME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void collectGarbage()
    {
        System.gc();
    }

    /**
     * A loading step: lets the phone breathe and keeps the time it took
     * out of the next frame.
     */
    public static void updateLoading()
    {
        Thread.yield();
        resetTimer();
    }

    /**
     * Frees what is held only for speed (the sound's buffers) before a
     * large load.
     */
    public static void freeCaches()
    {
        stopSound();
        collectGarbage();
    }

    /**
     * The next frame starts timing from now.
     */
    public static void resetTimer()
    {
        lastFrame = System.currentTimeMillis();
    }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void reportError(int code)
    {
        System.out.println("Error " + code);
    }

    /**
     * Stops and frees the sound that plays, if any.
     */
    public static void stopSound()
    {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }

    /**
     * The value in at least the given number of digits, padded on the left.
     */
    public static String padNumber(int value, int digits, char padChar)
    {
        StringBuffer text = new StringBuffer(String.valueOf(value));
        while (text.length() < digits)
            text.insert(0, padChar);
        return text.toString();
    }

}
