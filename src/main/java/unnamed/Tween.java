/*
 * Slides a widget by (dx, dy) over a time after a delay, then removes itself from the scene
 * manager's effects; also small 3-vector helpers.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * Moves a widget by (dx, dy) over a time, after a delay; also 3-vector
 * helpers on 16.16 ints.
 */
public final class Tween
{

    private int delay;
    private int duration;
    private Widget widget;
    private int dx;
    private int dy;
    private int elapsed;
    private int movedX;
    private int movedY;

    public Tween(int delayMs, int durationMs, Widget widget, int unused, int dx, int dy)
    {
        this.delay = delayMs;
        this.duration = durationMs;
        this.widget = widget;
        this.dx = dx;
        this.dy = dy;
    }

    public final void update()
    {
        elapsed += Application.frameTime;
        int t = elapsed - delay;
        if (t < 0)
            return;
        if (t > duration)
            t = duration;

        // Offset due at time t, in whole units; with no duration the whole move is due at once.
        int x = duration > 0 ? dx * t / duration : dx;
        int y = duration > 0 ? dy * t / duration : dy;
        // Only the change since the last frame is added, so rounding never builds up: dx 100 over
        // 300 ms at 100 ms frames moves 33, 33, then 34.
        widget.bounds.posX += x - movedX;
        widget.bounds.posY += y - movedY;
        movedX = x;
        movedY = y;

        if (t == duration)
            SceneManager.removeEffect(this);
    }

    public static void copy(int[] dst, int[] src)
    {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static int dot(int[] a, int[] b)
    {
        // Each product goes through FixedPoint.mul so the 16.16 scale is kept.
        return FixedPoint.mul(a[0], b[0]) + FixedPoint.mul(a[1], b[1]) + FixedPoint.mul(a[2], b[2]);
    }

    public static void add(int[] dst, int[] a, int[] b)
    {
        dst[0] = a[0] + b[0];
        dst[1] = a[1] + b[1];
        dst[2] = a[2] + b[2];
    }

    public static void subtract(int[] dst, int[] a, int[] b)
    {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
        dst[2] = a[2] - b[2];
    }

}
