/*
 * Builds arrays of CloseRegion runs, each a first index plus a length, either by reading counts
 * and values from a BitStack or by grouping the set bits of an integer mask into runs of adjacent
 * positions. Both paths return an empty array rather than null when there are no regions.
 */
package com.telsafen.android.solitaires;

public final class CloseRegion
{
    final int first, length;

    private CloseRegion(int first, int length)
    {
        this.first = first;
        this.length = length;
    }

    static CloseRegion[] load(BitStack stack)
    {
        int size = stack.getIntF(3, 8);

        if(size > 0) {
            CloseRegion[] result = new CloseRegion[size];
            for(int i = 0; i < size; i++) {
                int first = stack.getInt(4, 8);
                // The stored length is one less than the real one, so a region is never zero long.
                int length = stack.getInt(4, 8) + 1;
                result[i] = new CloseRegion(first, length);
            }

            return result;
        }

        return new CloseRegion[0];
    }

    public static CloseRegion[] fromMask(int mask)
    {
        int[] first = new int[32 - 1];
        int[] length = new int[32 - 1];
        int size = 0;

        // Only bits 0 to 30 are scanned, so bit 31 of the mask never makes a region.
        for(int i = 0, m = 1; i < 32 - 1; i++, m <<= 1) {
            if((mask & m) != 0) {
                // A set bit extends the last run only when it sits right after it; for example,
                // mask 0b1101 gives regions (0,1) and (2,2).
                if((size == 0) || (first[size - 1] + length[size - 1] != i)) {
                    first[size] = i;
                    length[size++] = 1;
                } else
                    length[size - 1]++;
            }
        }

        if(size > 0) {
            CloseRegion[] result = new CloseRegion[size];
            for(int i = 0; i < size; i++)
                result[i] = new CloseRegion(first[i], length[i]);

            return result;
        }

        return new CloseRegion[0];
    }
}
