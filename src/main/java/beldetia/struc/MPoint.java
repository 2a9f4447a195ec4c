package beldetia.struc;

import java.util.Map;

/**
 * A point of a graphical object, at fixed coordinates. Subclasses compute their location
 * from what they are attached to.
 */
public class MPoint {
    private final double x;
    private final double y;
    private final double z;

    /**
     * Creates a point in the plane.
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public MPoint(double x, double y) {
        // A plane point lies at z = 0.
        this(x, y, 0);
    }

    /**
     * Creates a point in space.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     */
    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the location of the point.
     * @return a new point holding the coordinates
     */
    public DPoint3 getLocation() {
        // location builds a new DPoint3 on each call, so a caller can change the result without
        // moving this point.
        return location(x, y, z);
    }

    /**
     * Makes a location from coordinates.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the location
     */
    protected static DPoint3 location(double x, double y, double z) {
        DPoint3 p = new DPoint3();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    /**
     * Returns the point that takes this one's place when the atoms and objects that are keys
     * of map are replaced by their values (used when a document is copied).
     * @param map atoms and objects to their replacements
     * @return a new point if this one refers to a key of map, else this point
     */
    protected MPoint mapFor(Map<Object, Object> map) {
        // A fixed point refers to nothing, so it is its own image. refersToAny tests identity, so
        // an overriding point returns this when nothing of its changes.
        return this;
    }
}
