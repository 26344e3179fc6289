package unnamed;

public final class RandomSource {
    private int[] state;
    private int[] output;
    private int pos;
    private int accum;
    private int last;
    private int counter;

    public RandomSource() {
        state = new int[256];
        output = new int[256];
        initState(false);
    }

    public final void reseed(int seed) {
        int j = 0;
        while (j < 256) {
            output[j] = seed * j ^ seed;
            j++;
        }
        initState(true);
    }

    private void mix() {
        last += ++counter;
        int i = 0;
        int j = 128;
        while (i < 128) {
            int v = state[i];
            accum ^= accum << 13;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 6;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum << 2;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 16;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;
        }

        j = 0;
        while (j < 128) {
            int v = state[i];
            accum ^= accum << 13;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 6;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum << 2;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 16;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[((last = state[i]) >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;
        }
    }

    private void initState(boolean mixExisting) {
        int g = -1640531527;
        int h = -1640531527;
        int i = -1640531527;
        int j = -1640531527;
        int k = -1640531527;
        int l = -1640531527;
        int m = -1640531527;
        int n = -1640531527;

        // Scramble the golden-ratio constants before filling the state
        int res = 0;
        while (res < 4) {
            g ^= h << 11; j += g; h += i;
            h ^= i >>> 2; k += h; i += j;
            i ^= j << 8; l += i; j += k;
            j ^= k >>> 16; m += j; k += l;
            k ^= l << 10; n += k; l += m;
            l ^= m >>> 4; g += l; m += n;
            m ^= n << 8; h += m; n += g;
            n ^= g >>> 9; i += n; g += h;
            res++;
        }

        int j2 = 0;
        while (j2 < 256) {
            if (mixExisting) {
                g += output[j2 + 0]; h += output[j2 + 1]; i += output[j2 + 2]; j += output[j2 + 3];
                k += output[j2 + 4]; l += output[j2 + 5]; m += output[j2 + 6]; n += output[j2 + 7];
            }

            g ^= h << 11; j += g; h += i;
            h ^= i >>> 2; k += h; i += j;
            i ^= j << 8; l += i; j += k;
            j ^= k >>> 16; m += j; k += l;
            k ^= l << 10; n += k; l += m;
            l ^= m >>> 4; g += l; m += n;
            m ^= n << 8; h += m; n += g;
            n ^= g >>> 9; i += n; g += h;

            state[j2++] = g; state[j2++] = h; state[j2++] = i; state[j2++] = j;
            state[j2++] = k; state[j2++] = l; state[j2++] = m; state[j2++] = n;
        }

        if (mixExisting) {
            // Second pass folds the freshly filled state back in
            j2 = 0;
            while (j2 < 256) {
                g += state[j2 + 0]; h += state[j2 + 1]; i += state[j2 + 2]; j += state[j2 + 3];
                k += state[j2 + 4]; l += state[j2 + 5]; m += state[j2 + 6]; n += state[j2 + 7];

                g ^= h << 11; j += g; h += i;
                h ^= i >>> 2; k += h; i += j;
                i ^= j << 8; l += i; j += k;
                j ^= k >>> 16; m += j; k += l;
                k ^= l << 10; n += k; l += m;
                l ^= m >>> 4; g += l; m += n;
                m ^= n << 8; h += m; n += g;
                n ^= g >>> 9; i += n; g += h;

                state[j2++] = g; state[j2++] = h; state[j2++] = i; state[j2++] = j;
                state[j2++] = k; state[j2++] = l; state[j2++] = m; state[j2++] = n;
            }
        }

        mix();
        pos = 256;
    }

    public final int next() {
        if (0 == pos--) { mix(); pos = 255; }
        return output[pos];
    }
}
