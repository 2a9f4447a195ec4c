package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.util.Map;

/**
 * A point of a rectangle object (any object with points, e.g. a polyline of the four corners),
 * at the rectangle's point pos. A plain one is written at its location; a {@link Sticky} one is
 * written as a link to the rectangle.
 */
public class MRectanglePoint extends MPoint {
    private final MObject rect;
    private final int pos;

    /**
     * Creates a point of a rectangle.
     * @param rect the rectangle object
     * @param pos the index of the rectangle's point
     */
    public MRectanglePoint(MObject rect, int pos) {
        // The base coordinates stay 0,0. The location always comes from the rectangle's point.
        super(0, 0);
        this.rect = rect;
        this.pos = pos;
    }

    /**
     * Returns the index of the rectangle's point.
     * @return the position in the rectangle
     */
    public int getPositionInRect() {
        return pos;
    }

    /**
     * Returns the rectangle.
     * @return the rectangle object
     */
    public MObject getParentRect() {
        return rect;
    }

    /**
     * Returns the location of the rectangle's point.
     * @return the location
     */
    @Override
    public DPoint3 getLocation() {
        // Read on each call, so it follows the rectangle's current point. pos must be a valid
        // index into rect's points.
        return rect.getPoint(pos).getLocation();
    }

    /**
     * Rebinds to the rectangle's copy, keeping pos and whether the point is Sticky. With no copy
     * it returns this. The map's value must be an MObject or the cast fails.
     */
    @Override
    protected MPoint mapFor(Map<Object, Object> map) {
        MObject r = (MObject) map.get(rect);
        if (r == null) {
            return this;
        }
        return this instanceof Sticky ? new Sticky(r, pos) : new MRectanglePoint(r, pos);
    }

    /**
     * A rectangle point that stays linked to its rectangle when written.
     */
    public static class Sticky extends MRectanglePoint {
        /**
         * Creates the linked point of a rectangle.
         * @param rect the rectangle object
         * @param pos the index of the rectangle's point
         */
        public Sticky(MObject rect, int pos) {
            super(rect, pos);
        }
    }
}
