package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of ints.
 */
public class IntVector {
    private int[] data = new int[8];
    private int size = 0;

    /** Creates an empty vector. */
    public IntVector() {
    }

    /**
     * Appends a value.
     * @param v the value
     */
    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * size);
        }
        data[size++] = v;
    }

    /**
     * Returns the values in order.
     * @return a new array of the values
     */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
