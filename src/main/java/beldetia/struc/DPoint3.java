package beldetia.struc;

/**
 * A point in three dimensions.
 */
public class DPoint3 {
    /** The x coordinate. */
    public double x;
    /** The y coordinate. */
    public double y;
    /** The z coordinate. */
    public double z;
}
