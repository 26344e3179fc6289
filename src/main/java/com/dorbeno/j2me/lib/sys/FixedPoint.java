/*
 * Fixed-point helpers: decimal parsing, 16.16 multiply and divide with 64-bit intermediates, min,
 * max, clamp, lerp, square root, a sine whose angles take 2^24 per turn, and an arcsine built by
 * bisecting that sine.
 */
package com.dorbeno.j2me.lib.sys;

/**
 * 16.16 fixed point arithmetic. Angles take 2^24 for a full turn.
 */
public final class FixedPoint
{

    private static final double TURN = 16777216.0;

    /**
     * Parses decimal text such as "-1.25" into 16.16 fixed point.
     */
    public static int parse(String s)
    {
        boolean negative = s.startsWith("-");
        if (negative)
            s = s.substring(1);

        int dot = s.indexOf('.');
        String whole = dot == -1 ? s : s.substring(0, dot);
        String fraction = dot == -1 ? "" : s.substring(dot + 1);

        long value = whole.length() == 0 ? 0 : Long.parseLong(whole) << 16;
        long scale = 1;
        long digits = 0;
        // At most 9 fraction digits are read, which keeps digits and scale within a long.
        for (int i = 0; i < fraction.length() && i < 9; i++) {
            digits = digits * 10 + (fraction.charAt(i) - '0');
            scale *= 10;
        }
        // Rounded to nearest: "0.5" gives (5 << 16 + 5) / 10 = 32768.
        value += ((digits << 16) + (scale >> 1)) / scale;

        // The sign applies to the whole value: "-1.25" gives -81920.
        return (int)(negative ? -value : value);
    }

    public static int mul(int a, int b)
    {
        return (int)(((long)a * b) >> 16);
    }

    public static int div(int a, int b)
    {
        // A zero b throws ArithmeticException.
        return (int)(((long)a << 16) / b);
    }

    public static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * a + t(b - a)
     */
    public static int lerp(int t, int a, int b)
    {
        return a + mul(t, b - a);
    }

    public static int sqrt(int v)
    {
        if (v <= 0)
            return 0;
        // The root of v * 2^16 is the 16.16 root of v.
        return (int)Math.sqrt((long)v << 16);
    }

    public static int sin(int angle)
    {
        // Masking to 24 bits folds any angle into one turn.
        double radians = (angle & 0xFFFFFF) * (2 * Math.PI / TURN);
        return (int)Math.floor(Math.sin(radians) * 65536.0 + 0.5);
    }

    /**
     * The angle in -2^22..2^22 whose sine is x, found by halving the
     * interval (CLDC has no Math.asin).
     */
    public static int asin(int x)
    {
        x = clamp(x, -65536, 65536);
        int lo = -4194304;
        int hi = 4194304;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (sin(mid) < x)
                lo = mid;
            else
                hi = mid;
        }
        // After about 23 halvings, hi is the smallest angle whose sine is at least x.
        return hi;
    }

}
