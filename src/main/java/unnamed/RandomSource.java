/*
 * Generates a repeatable stream of 32-bit integers from a 256-word internal state. The constructor
 * and reseed both fill that state through initState, which ends with one call to mix. Each mix
 * call regenerates all 256 output words at once, and next hands them out one at a time, calling
 * mix again when the buffer runs out. The code is fully deterministic, so a given seed, or the
 * default constructor, always gives the same sequence.
 */
package unnamed;

public final class RandomSource {
    /**
     * Mixing state; mix indexes it only with values masked into 0..255.
     */
    private int[] state;
    /**
     * Buffer of results, read from the top down by next; reseed also uses it to hold seed words
     * for initState before mix overwrites them.
     */
    private int[] output;
    /**
     * Count of unread words left in output; next reads output[pos - 1].
     */
    private int pos;
    /**
     * accum, last and counter carry over between mix calls; counter grows on every call and is
     * added into last, so consecutive batches start differently.
     */
    private int accum;
    private int last;
    private int counter;

    public RandomSource() {
        state = new int[256];
        output = new int[256];
        // With false, output (all zeros here) is never read, so every instance built this way
        // starts from the same fixed state.
        initState(false);
    }

    /**
     * Fills output with seed words and rebuilds state from them. Example with seed 3: output[0] =
     * 0*3 ^ 3 = 3, output[1] = 3 ^ 3 = 0, output[2] = 6 ^ 3 = 5.
     */
    public final void reseed(int seed) {
        int j = 0;
        while (j < 256) {
            output[j] = seed * j ^ seed;
            j++;
        }
        initState(true);
    }

    /**
     * The first loop updates slots 0..127 while drawing from 128..255, and the second updates
     * 128..255 while drawing from 0..127. Each step shifts accum by the next amount in a cycle of
     * four (left 13, right 6, left 2, right 16). It looks up state by bits 2..9 of the old word
     * and then by bits 10..17 of the new word, and writes the result, last, to output at the same
     * position.
     */
    private void mix() {
        last += ++counter;
        int i = 0;
        int j = 128;
        while (i < 128) {
            int v = state[i];
            accum ^= accum << 13;
            accum += state[j++];
            // (v & 0x3FC) >> 2 keeps bits 2..9, giving an index in 0..255, so the lookup stays
            // inside the array.
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 6;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum << 2;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 16;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;
        }

        // i continues from 128 here, so this loop finishes the upper half.
        j = 0;
        while (j < 128) {
            int v = state[i];
            accum ^= accum << 13;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 6;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum << 2;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;

            v = state[i];
            accum ^= accum >>> 16;
            accum += state[j++];
            state[i] = state[(v & 0x3FC) >> 2] + accum + last;
            last = state[(state[i] >> 8 & 0x3FC) >> 2] + v;
            output[i++] = last;
        }
    }

    /**
     * Starts eight accumulators from one constant, scrambles them, then writes them into state in
     * blocks of eight words. When mixExisting is true, each block first absorbs eight output
     * words. A second pass then repeats this over state, so seed words taken late in the first
     * pass also reach the early slots.
     */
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
        int round = 0;
        while (round < 4) {
            g ^= h << 11; j += g; h += i;
            h ^= i >>> 2; k += h; i += j;
            i ^= j << 8; l += i; j += k;
            j ^= k >>> 16; m += j; k += l;
            k ^= l << 10; n += k; l += m;
            l ^= m >>> 4; g += l; m += n;
            m ^= n << 8; h += m; n += g;
            n ^= g >>> 9; i += n; g += h;
            round++;
        }

        // slot advances by eight per iteration through the increments on the store lines, so the
        // loop runs 32 times.
        int slot = 0;
        while (slot < 256) {
            if (mixExisting) {
                g += output[slot + 0]; h += output[slot + 1]; i += output[slot + 2]; j += output[slot + 3];
                k += output[slot + 4]; l += output[slot + 5]; m += output[slot + 6]; n += output[slot + 7];
            }

            g ^= h << 11; j += g; h += i;
            h ^= i >>> 2; k += h; i += j;
            i ^= j << 8; l += i; j += k;
            j ^= k >>> 16; m += j; k += l;
            k ^= l << 10; n += k; l += m;
            l ^= m >>> 4; g += l; m += n;
            m ^= n << 8; h += m; n += g;
            n ^= g >>> 9; i += n; g += h;

            state[slot++] = g; state[slot++] = h; state[slot++] = i; state[slot++] = j;
            state[slot++] = k; state[slot++] = l; state[slot++] = m; state[slot++] = n;
        }

        if (mixExisting) {
            // Second pass folds the freshly filled state back in
            slot = 0;
            while (slot < 256) {
                g += state[slot + 0]; h += state[slot + 1]; i += state[slot + 2]; j += state[slot + 3];
                k += state[slot + 4]; l += state[slot + 5]; m += state[slot + 6]; n += state[slot + 7];

                g ^= h << 11; j += g; h += i;
                h ^= i >>> 2; k += h; i += j;
                i ^= j << 8; l += i; j += k;
                j ^= k >>> 16; m += j; k += l;
                k ^= l << 10; n += k; l += m;
                l ^= m >>> 4; g += l; m += n;
                m ^= n << 8; h += m; n += g;
                n ^= g >>> 9; i += n; g += h;

                state[slot++] = g; state[slot++] = h; state[slot++] = i; state[slot++] = j;
                state[slot++] = k; state[slot++] = l; state[slot++] = m; state[slot++] = n;
            }
        }

        // Produces the first output batch; pos = 256 marks the whole batch as unread.
        mix();
        pos = 256;
    }

    /**
     * Post-decrement: when pos was 0 the batch is used up, so mix refills it and reading restarts
     * at output[255]. Otherwise the call returns output[pos - 1], so each batch yields 256 words,
     * from index 255 down to 0.
     */
    public final int next() {
        if (0 == pos--) { mix(); pos = 255; }
        return output[pos];
    }
}
