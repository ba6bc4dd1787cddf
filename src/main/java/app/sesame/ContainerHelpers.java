package app.sesame;

/**
 * Array sizing and search for the sparse maps.
 */
final class ContainerHelpers {
    private ContainerHelpers() {
    }

    /** The smallest power of two, less 12 bytes of array header, that holds the given bytes. */
    static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    /** Binary search over the first size keys: the index found, or ~insertion point. */
    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
